/*
 * Stand-in for the authentication platform's PAM login. The directory servers behind ad_auth
 * (SDRelationalLoginModule) and ldap_auth (LDAPLoginModule) are not rebuilt: every module checks
 * the password stored for the login in AaaPassword (salted SHA-256), for users whose SDUser
 * STATUS is ACTIVE. Kept from the platform: an account marked locked (AaaAccount.LOCKED) is
 * refused, and is marked after LOCKOUT_AFTER_FAILED_LOGINS failures when that setting is above 0;
 * a captcha is asked after CAPTCHA_AFTER_FAILED_LOGINS failures (0 = never); a second live session
 * is refused when ALLOW_CONCURRENT_LOGIN is false (settings of category SECURITY_SETTINGS). Why a
 * login failed is told through the request attributes account_locked, captcha_image
 * (+ invalid_captcha) and error_message_for_concurrent_login. Captchas and sessions are kept in
 * memory.
 */
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * login turns every failure of checkLogin into a LoginException, keeping any other exception as
 * its cause. checkLogin runs its checks in a fixed order (module name, login row, active user,
 * account, lock, captcha, password, concurrent session), so a locked account is refused before any
 * captcha or password is looked at. CAPTCHAS holds one pending text per account, and each attempt
 * past the threshold removes it, so every try needs a fresh image. The failure count is saved only
 * on a wrong password and reset to 0 on success; a failed captcha does not raise it.
 */
public class PAM {

    private static final Map<Long, String> CAPTCHAS = new ConcurrentHashMap<>();
    private static final Map<Long, HttpSession> SESSIONS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void login(String username, String password, String service, HttpServletRequest request) throws LoginException {
        try {
            checkLogin(username, password, request);
        } catch (LoginException le) {
            throw le;
        } catch (Exception e) {
            LoginException le = new LoginException("Login failed: " + e.getMessage());
            le.initCause(e);
            throw le;
        }
    }

    private static void checkLogin(String username, String password, HttpServletRequest request) throws Exception {
        String module = request.getParameter("AUTHRULE_NAME");
        if (module != null && DataAccessUtil.getInstance().get("AaaPamModule", new Criteria(Column.getColumn("AaaPamModule", "NAME"), module, 0)).isEmpty()) {
            throw new LoginException("Unknown login module " + module);
        }
        Row login = AuthDBUtil.getLoginRow(username, request.getParameter("DOMAIN_NAME"));
        if (login == null) {
            throw new LoginException("No such login");
        }
        Row user = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), login.getLong("USER_ID"), 0)).getRow("SDUser");
        if (user == null || !"ACTIVE".equals(user.getString("STATUS"))) {
            throw new LoginException("The user is not active");
        }
        DataObject accountDO = DataAccessUtil.getInstance().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), login.getLong("LOGIN_ID"), 0));
        Row account = accountDO.getRow("AaaAccount");
        if (account == null) {
            throw new LoginException("No account for the login");
        }
        Long accountId = account.getLong("ACCOUNT_ID");
        if (Boolean.TRUE.equals(account.getBoolean("LOCKED"))) {
            request.setAttribute("account_locked", Boolean.TRUE);
            throw new LoginException("Account locked");
        }
        int failures = account.get("BAD_LOGIN_COUNT") == null ? 0 : ((Number) account.get("BAD_LOGIN_COUNT")).intValue();
        int captchaAfter = Integer.parseInt(setting("CAPTCHA_AFTER_FAILED_LOGINS", "0"));
        if (captchaAfter > 0 && failures >= captchaAfter) {
            String expected = CAPTCHAS.remove(accountId);
            String given = request.getParameter("captcha_text");
            if (expected == null || !expected.equalsIgnoreCase(given)) {
                if (given != null) {
                    request.setAttribute("invalid_captcha", Boolean.TRUE);
                }
                request.setAttribute("captcha_image", newCaptcha(accountId));
                throw new LoginException("Captcha required");
            }
        }
        Row pwd = DataAccessUtil.getInstance().get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "ACCOUNT_ID"), accountId, 0)).getRow("AaaPassword");
        if (pwd == null || password == null || !MessageDigest.isEqual(pwd.getString("PASSWORD").getBytes(StandardCharsets.UTF_8),
                AuthDBUtil.hashPassword(password, pwd.getString("SALT")).getBytes(StandardCharsets.UTF_8))) {
            failures++;
            account.set("BAD_LOGIN_COUNT", failures);
            int lockAfter = Integer.parseInt(setting("LOCKOUT_AFTER_FAILED_LOGINS", "0"));
            if (lockAfter > 0 && failures >= lockAfter) {
                account.set("LOCKED", Boolean.TRUE);
                request.setAttribute("account_locked", Boolean.TRUE);
            } else if (captchaAfter > 0 && failures >= captchaAfter) {
                request.setAttribute("captcha_image", newCaptcha(accountId));
            }
            save(accountDO, account);
            throw new LoginException("Wrong password");
        }
        HttpSession session = request.getSession();
        HttpSession other = SESSIONS.get(accountId);
        if (!Boolean.parseBoolean(setting("ALLOW_CONCURRENT_LOGIN", "true")) && other != null && !other.getId().equals(session.getId()) && isLive(other)) {
            request.setAttribute("error_message_for_concurrent_login", "There is an active session for this user.");
            throw new LoginException("Concurrent login");
        }
        SESSIONS.put(accountId, session);
        account.set("BAD_LOGIN_COUNT", 0);
        account.set("LAST_LOGIN_TIME", System.currentTimeMillis());
        save(accountDO, account);
    }

    private static String setting(String name, String defaultValue) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "SECURITY_SETTINGS", defaultValue);
    }

    private static void save(DataObject dobj, Row account) throws Exception {
        dobj.updateRow(account);
        DataAccessUtil.getInstance().update(dobj);
    }

    private static boolean isLive(HttpSession session) {
        try {
            int max = session.getMaxInactiveInterval();
            return max <= 0 || System.currentTimeMillis() - session.getLastAccessedTime() < max * 1000L;
        } catch (IllegalStateException invalidated) {
            return false;
        }
    }

    /** A new six-character captcha for the account, returned as an SVG data URI. */
    private static String newCaptcha(Long accountId) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        CAPTCHAS.put(accountId, text.toString());
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='140' height='40'><text x='12' y='28' font-size='24' font-family='monospace' transform='rotate(-4 70 20)'>" + text + "</text></svg>";
        return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
    }
}
