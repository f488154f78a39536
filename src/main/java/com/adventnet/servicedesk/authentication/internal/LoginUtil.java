/*
 * Reads the AUTHENTICATION setting ENCRYPT_LOGIN_PASSWORD from global configuration; only "true",
 * in any letter case, turns encrypted login passwords on.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class LoginUtil {

    /**
     * When true, login clients send the password RSA-encrypted with the server's public key
     * (SecurityUtil). Setting ENCRYPT_LOGIN_PASSWORD, category AUTHENTICATION, default false.
     */
    public boolean isPasswordEncryptEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENCRYPT_LOGIN_PASSWORD", "AUTHENTICATION", "false"));
    }
}
