/*
 * Stand-in for the authentication platform's SAML utility. SAML single sign-on is not rebuilt:
 * whether SAML counts as enabled is read from the setting SAML_ENABLED (category SAML), default false.
 */
package com.adventnet.authentication.saml.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class SamlUtil {

    public static boolean isSamlEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SAML_ENABLED", "SAML", "false"));
    }
}
