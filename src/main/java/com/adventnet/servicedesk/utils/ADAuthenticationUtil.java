/*
 * Tells through a shared instance whether AD login is enabled, passing the question straight to
 * AuthenticationUtil.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.utils.AuthenticationUtil;

public class ADAuthenticationUtil {

    private static final ADAuthenticationUtil INSTANCE = new ADAuthenticationUtil();

    public static ADAuthenticationUtil getInstance() {
        return INSTANCE;
    }

    /** AD authentication is on when its login module is in the configured PAM list. */
    public boolean isADAuthenticationEnabled() {
        return AuthenticationUtil.isAdAuthEnabled();
    }
}
