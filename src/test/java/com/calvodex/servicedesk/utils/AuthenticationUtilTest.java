/*
 * Tests AuthenticationUtil against a real database. The fixture helpers write users, logins,
 * accounts, hashed passwords and helpdesk membership straight through JDBC, and they build fake
 * servlet requests and sessions as dynamic proxies backed by plain maps. Each test seeds the rows
 * it needs, calls the utility, and then checks either the returned value or the error code of the
 * SDPAPIException it throws. Global settings are switched through the GlobalConfig table with
 * setting and cleared in finally blocks, so a failed assertion does not leave a setting changed
 * for later checks.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.*;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AuthenticationUtilTest {

    // ---- fixtures: rows through JDBC, requests as proxies ----

    static long sql(String sql, Object... args) throws Exception {
        // Each call takes its own connection and statement and closes both on exit.
        // RETURN_GENERATED_KEYS is requested for every statement, so one code path serves SELECT,
        // INSERT, UPDATE and DELETE.
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are 1-based, so args[0] binds the first ?. setObject lets
                // callers pass longs, strings and booleans without a setter per type.
                ps.setObject(i + 1, args[i]);
            }
            // The branch is chosen by the text prefix, so the SQL must start with upper-case
            // SELECT or INSERT. A query returns the first column of its first row as a long, such
            // as a COUNT(*) or an id, and returns -1 when no row comes back.
            if (sql.startsWith("SELECT")) {
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getLong(1) : -1;
            }
            ps.executeUpdate();
            // For writes, the result is the first generated key only when the text starts with
            // INSERT, for example the new USER_ID. UPDATE and DELETE always give -1.
            ResultSet keys = ps.getGeneratedKeys();
            return sql.startsWith("INSERT") && keys.next() ? keys.getLong(1) : -1;
        }
    }

    /** A user with login, account and password; technician of helpdesk 10 (default) when tech. */
    static long user(String name, String domain, String password, String status, boolean tech) throws Exception {
        // Rows are written parent first, and each generated key feeds the next insert: the AaaUser
        // id goes into SDUser and AaaLogin, the login id into AaaAccount, and the account id into
        // AaaPassword.
        long userId = sql("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", name);
        sql("INSERT INTO SDUser (USERID, STATUS) VALUES (?, ?)", userId, status);
        // The domain is stored exactly as given. Callers pass "-" or null for logins outside a
        // domain, and the same name can exist under several domains with one login each.
        long loginId = sql("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?)", userId, name, domain);
        long accountId = sql("INSERT INTO AaaAccount (LOGIN_ID) VALUES (?)", loginId);
        // The salt comes from the name, so each user name gets its own salt. The stored value is
        // AuthDBUtil's hash of password and salt, not the password itself.
        String salt = "salt-" + name;
        sql("INSERT INTO AaaPassword (ACCOUNT_ID, PASSWORD, SALT) VALUES (?, ?, ?)", accountId, AuthDBUtil.hashPassword(password, salt), salt);
        // Every user, requester or technician, becomes a default member of helpdesk 10. The
        // PortalUsers id is kept because the technician row is keyed by it.
        long portalUser = sql("INSERT INTO PortalUsers (USERID, PORTALID, ISDEFAULT) VALUES (?, 10, TRUE)", userId);
        if (tech) {
            // Technician status is a PortalTechnicians row keyed by the PortalUsers id, not by the
            // user id.
            sql("INSERT INTO PortalTechnicians (ID) VALUES (?)", portalUser);
        }
        return userId;
    }

    /**
     * Headers come from the caller's map, while attributes and the session live in fresh maps.
     * Tests can therefore read back what the utility stores, such as a captcha image.
     */
    static HttpServletRequest request(Map<String, String> headers) {
        Map<String, Object> attrs = new HashMap<>();
        Map<String, Object> sessionAttrs = new HashMap<>();
        // A random id keeps the sessions of different fake requests apart.
        String id = UUID.randomUUID().toString();
        // Only the listed methods are answered and every other call returns null. Proxy turns that
        // null into a NullPointerException for primitive return types such as isNew.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[]{HttpSession.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getAttribute": return sessionAttrs.get(a[0]);
                case "setAttribute": sessionAttrs.put((String) a[0], a[1]); return null;
                case "getId": return id;
                // A 1800-second timeout and current timestamps make the session look just created.
                case "getMaxInactiveInterval": return 1800;
                case "getLastAccessedTime": case "getCreationTime": return System.currentTimeMillis();
                default: return null;
            }
        });
        // getHeader looks up the exact header name in the map, so header lookups here are
        // case-sensitive.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getHeader": return headers.get(a[0]);
                case "getAttribute": return attrs.get(a[0]);
                case "setAttribute": attrs.put((String) a[0], a[1]); return null;
                // Each call returns a new empty map, and getParameter falls to the default null.
                // The request therefore carries no parameters unless it is wrapped, as in the
                // DOMAIN_NAME case.
                case "getParameterMap": return new HashMap<String, String[]>();
                case "getSession": return session;
                case "getContextPath": return "";
                default: return null;
            }
        });
    }

    /**
     * Fails the test unless the call throws SDPAPIException, then returns that exception's error
     * code, so checks read as assertEquals(expected, code(...)).
     */
    static int code(Executable call) {
        return assertThrows(SDPAPIException.class, call).getErrorCode();
    }

    /**
     * put returns the same object, so callers can add or overwrite keys such as captcha_text or
     * password on the result.
     */
    static JSONObject input(String authType, String name, String password) {
        return new JSONObject().put("auth_type", authType).put("username", name).put("password", password);
    }

    /**
     * Any existing row with this PARAMETER is deleted first so an old value cannot linger. A null
     * value only deletes, which is how finally blocks restore the default.
     */
    static void setting(String name, String category, String value) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), name, 0));
        if (value != null) {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(name, category, value);
        }
    }

    // ---- request helpers ----

    @Test
    void requestHelpersCheckTheInput() throws Exception {
        // One object holds an empty string, a number, a plain string and JSON null under separate
        // keys; "missing" is the absent case.
        JSONObject in = new JSONObject().put("empty", "").put("num", 5).put("ok", "x").put("nil", JSONObject.NULL);
        // Absent and empty keys give 4012. A non-string value, JSON null included, gives 4001.
        assertEquals(4012, code(() -> AuthenticationUtil.ensureAndGetString(in, "missing")));
        assertEquals(4012, code(() -> AuthenticationUtil.ensureAndGetString(in, "empty")));
        assertEquals(4001, code(() -> AuthenticationUtil.ensureAndGetString(in, "num")));
        assertEquals(4001, code(() -> AuthenticationUtil.ensureAndGetString(in, "nil")));
        assertEquals("x", AuthenticationUtil.ensureAndGetString(in, "ok"));
        // ensureAndGetProperty only checks presence and returns the raw value, so the number 5
        // comes back unchanged.
        assertEquals(4012, code(() -> AuthenticationUtil.ensureAndGetProperty(in, "missing")));
        assertEquals(5, AuthenticationUtil.ensureAndGetProperty(in, "num"));

        // auth_type is required even when domain is set. Absent or empty gives 4012, and a
        // non-string gives 4001.
        assertEquals(4012, code(() -> AuthenticationUtil.getDomainFromInputJson(new JSONObject().put("domain", "D"))));
        assertEquals(4012, code(() -> AuthenticationUtil.getDomainFromInputJson(new JSONObject().put("auth_type", ""))));
        assertEquals(4001, code(() -> AuthenticationUtil.getDomainFromInputJson(new JSONObject().put("auth_type", 1))));
        // A domain comes back for ad_auth with a non-empty domain. An empty domain gives null, and
        // so does any domain with ldap_auth.
        assertNull(AuthenticationUtil.getDomainFromInputJson(new JSONObject().put("auth_type", "ad_auth").put("domain", "")));
        assertNull(AuthenticationUtil.getDomainFromInputJson(new JSONObject().put("auth_type", "ldap_auth").put("domain", "CORP")));
        assertEquals("CORP", AuthenticationUtil.getDomainFromInputJson(new JSONObject().put("auth_type", "ad_auth").put("domain", "CORP")));
    }

    // ---- API login ----

    @Test
    void apiLoginChecksAndReturnsKeys() throws Exception {
        // A technician with domain "-", one technician key and one role. The role is attached to
        // the account by an INSERT ... SELECT, so the test never needs the account id.
        long userId = user("h2tech", "-", "Secret1!", "ACTIVE", true);
        long loginId = sql("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", userId);
        sql("INSERT INTO TechnicianKeyDefinition (LOGIN_ID, TECHNICIANKEY) VALUES (?, 'KEY-H2TECH')", loginId);
        long role = sql("INSERT INTO AaaRole (NAME) VALUES ('H2Technician')");
        // The text starts with INSERT, so sql tries to read a generated key; the result is
        // ignored.
        sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ACCOUNT_ID, ? FROM AaaAccount WHERE LOGIN_ID = ?", role, loginId);
        HttpServletRequest req = request(Map.of());

        // The auth_type and the user name differ in case from the stored values (LOCAL_AUTH and
        // H2Tech against h2tech), so both comparisons ignore case.
        assertTrue(AuthenticationUtil.authenticateUser(input("LOCAL_AUTH", "H2Tech", "Secret1!"), req));
        // With the mobile flag false, the stored technician key comes back as auth_token.
        JSONObject info = AuthenticationUtil.populateKeyAndRoles("h2tech", null, false, req).getJSONObject("user_info");
        assertEquals("KEY-H2TECH", info.getString("auth_token"));
        // role_code is the absolute value of the hash of the role-name list. A change in role
        // names or their order changes the code.
        assertEquals(Math.abs(List.of("H2Technician").hashCode()), info.getInt("role_code"));

        // An empty password fails with 4012 and an unknown auth type with 4001. A wrong password
        // fails with 4002 even when sent as ad_auth. An unknown login name passed to
        // populateKeyAndRoles gives 4004.
        assertEquals(4012, code(() -> AuthenticationUtil.authenticateUser(input("local_auth", "h2tech", "Secret1!").put("password", ""), req)));
        assertEquals(4001, code(() -> AuthenticationUtil.authenticateUser(input("kerberos", "h2tech", "Secret1!"), req)));
        assertEquals(4002, code(() -> AuthenticationUtil.authenticateUser(input("ad_auth", "h2tech", "wrong"), req)));
        assertEquals(4004, code(() -> AuthenticationUtil.populateKeyAndRoles("h2nobody", null, false, req)));

        // a DOMAIN_NAME request parameter does not choose the login whose password is checked
        user("h2twin", "-", "Admin1!", "ACTIVE", true);
        user("h2twin", "H2CORP", "Corp1!", "ACTIVE", false);
        // Both getParameter and getParameterMap are overridden, so the domain shows whichever way
        // the utility reads parameters.
        HttpServletRequest corp = new HttpServletRequestWrapper(req) {
            public String getParameter(String name) {
                return "DOMAIN_NAME".equals(name) ? "H2CORP" : null;
            }
            public Map<String, String[]> getParameterMap() {
                return Map.of("DOMAIN_NAME", new String[]{"H2CORP"});
            }
        };
        // The body has no domain key, and the parameter alone does not let the H2CORP password
        // through.
        assertEquals(4002, code(() -> AuthenticationUtil.authenticateUser(input("local_auth", "h2twin", "Corp1!"), corp)));

        setting("Enable_LocalAuthentication_Login", "User_Login", "false");
        try {
            // With local authentication turned off, even a correct local login is refused with
            // 4510.
            assertEquals(4510, code(() -> AuthenticationUtil.authenticateUser(input("local_auth", "h2tech", "Secret1!"), req)));
        } finally {
            setting("Enable_LocalAuthentication_Login", "User_Login", null);
        }

        // RSA-encrypted password: a bad cipher text gives 4510, a good one logs in
        setting("ENCRYPT_LOGIN_PASSWORD", "AUTHENTICATION", "true");
        try {
            // This value is not a cipher text for the server key, so decryption fails and the code
            // is 4510 rather than 4002.
            assertEquals(4510, code(() -> AuthenticationUtil.authenticateUser(input("local_auth", "h2tech", "bm90IHJzYQ=="), req)));
            // Stripping the BEGIN/END lines and all whitespace leaves the Base64 body of the PEM,
            // which decodes to the DER bytes of an X.509 public key.
            String pem = Files.readString(SecurityUtil.getInstance().getPublicKeyFile().toPath()).replaceAll("-----[A-Z ]+-----|\\s", "");
            // PKCS#1 v1.5 padding with the server's public key. The utility must decrypt with the
            // matching private key and padding for the plain password to match.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
            // The cipher bytes are Base64-encoded because the password travels as a JSON string.
            String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("Secret1!".getBytes(StandardCharsets.UTF_8)));
            assertTrue(AuthenticationUtil.authenticateUser(input("local_auth", "h2tech", encrypted), req));
        } finally {
            setting("ENCRYPT_LOGIN_PASSWORD", "AUTHENTICATION", null);
        }

        // locked account: refused with the locked message
        sql("UPDATE AaaAccount SET LOCKED = TRUE WHERE LOGIN_ID = ?", loginId);
        // A locked account with the right password still gives 4002, and only the message, which
        // must mention "locked", sets it apart from a wrong password.
        SDPAPIException locked = assertThrows(SDPAPIException.class, () -> AuthenticationUtil.authenticateUser(input("local_auth", "h2tech", "Secret1!"), req));
        assertEquals(4002, locked.getErrorCode());
        assertTrue(locked.getMessage().contains("locked"), locked.getMessage());
        // Unlocked again so later calls see the account as it was.
        sql("UPDATE AaaAccount SET LOCKED = FALSE WHERE LOGIN_ID = ?", loginId);

        // mobile app: one key per login and device, renewed on the next login from that device
        String first = AuthenticationUtil.populateKeyAndRoles("h2tech", null, true, request(Map.of("device-uid", "dev-1"))).getJSONObject("user_info").getString("auth_token");
        String second = AuthenticationUtil.populateKeyAndRoles("h2tech", null, true, request(Map.of("device_id", "dev-1"))).getJSONObject("user_info").getString("auth_token");
        AuthenticationUtil.populateKeyAndRoles("h2tech", null, true, request(Map.of("device-uid", "dev-2")));
        assertNotEquals(first, second);
        // The second key replaces the first: exactly one dev-1 row is left, and it holds the newer
        // key.
        assertEquals(1, sql("SELECT COUNT(*) FROM MobileAuthKey WHERE LOGIN_ID = ? AND DEVICE_UID = 'dev-1' AND MOBILE_AUTH_KEY = ?", loginId, second));
        // dev-2 adds its own row, so this login ends with two rows, one per device.
        assertEquals(2, sql("SELECT COUNT(*) FROM MobileAuthKey WHERE LOGIN_ID = ?", loginId));

        // requesters (API not allowed by default) and users of no helpdesk are refused
        user("h2req", null, "pw", "ACTIVE", false);
        // h2req is not a technician, and requester API access is off by default, so the result is
        // 4002.
        assertEquals(4002, code(() -> AuthenticationUtil.populateKeyAndRoles("h2req", null, false, req)));
        long lone = user("h2lone", null, "pw", "ACTIVE", true);
        // With its helpdesk membership deleted, this technician belongs to no helpdesk and is
        // refused with 4002.
        sql("DELETE FROM PortalUsers WHERE USERID = ?", lone);
        assertEquals(4002, code(() -> AuthenticationUtil.populateKeyAndRoles("h2lone", null, false, req)));
    }

    /**
     * With the threshold at 1, a single failed login is enough to require a captcha on the next
     * attempt.
     */
    @Test
    void captchaAfterFailedLogin() throws Exception {
        user("h2cap", null, "pw", "ACTIVE", true);
        setting("CAPTCHA_AFTER_FAILED_LOGINS", "SECURITY_SETTINGS", "1");
        try {
            HttpServletRequest req = request(Map.of());
            assertEquals(4002, code(() -> AuthenticationUtil.authenticateUser(input("local_auth", "h2cap", "bad"), req)));
            // The failed attempt stores a data: URI image as a request attribute, which is read
            // back from the map behind the proxy.
            assertTrue(req.getAttribute("captcha_image").toString().startsWith("data:image/"));
            JSONObject in = input("local_auth", "h2cap", "pw").put("captcha_text", "nope");
            // A fresh request with a new session is still asked for the captcha. The right
            // password with a wrong captcha_text gets this exact message, so the failure count is
            // not held in the request or its session.
            assertEquals("Incorrect CAPTCHA provided.", assertThrows(SDPAPIException.class, () -> AuthenticationUtil.authenticateUser(in, request(Map.of()))).getMessage());
        } finally {
            setting("CAPTCHA_AFTER_FAILED_LOGINS", "SECURITY_SETTINGS", null);
        }
    }

    // ---- mobile key for the logged-in user ----

    @Test
    void mobileKeyForLoggedInUser() throws Exception {
        long userId = user("h2saml", null, "pw", "ACTIVE", true);
        try {
            // APIContext supplies the logged-in user. The key is created for that user and the
            // device-uid header, then looked up by device to confirm the response contains it.
            APIContext.setLoggedInUserId(userId);
            JSONObject resp = AuthenticationUtil.getV3KeyAndRolesForMobile(request(Map.of("device-uid", "saml-dev")));
            String key = DataAccessUtil.getInstance().get("MobileAuthKey", new Criteria(Column.getColumn("MobileAuthKey", "DEVICE_UID"), "saml-dev", 0)).getFirstValue("MobileAuthKey", "MOBILE_AUTH_KEY").toString();
            assertTrue(resp.toString().contains(key), resp.toString());
        } finally {
            // clear runs in finally so the user id does not carry over into the call below or into
            // other tests.
            APIContext.clear();
        }
        // With no logged-in user, the method returns a response containing 4004 instead of
        // throwing.
        assertTrue(AuthenticationUtil.getV3KeyAndRolesForMobile(request(Map.of())).toString().contains("4004"));
    }

    // ---- login-page domains ----

    @Test
    void domainsForLogin() throws Exception {
        // H2ALPHA is public and H2ZETA is not. The sql helper returns each generated id so it can
        // be linked below.
        long alpha = sql("INSERT INTO DomainInfo (DOMAINNAME, ISPUBLIC) VALUES ('H2ALPHA', TRUE)");
        long zeta = sql("INSERT INTO DomainInfo (DOMAINNAME, ISPUBLIC) VALUES ('H2ZETA', FALSE)");
        // DOMAIN_ID ties the SDUser row to its DomainInfo row, and user() returns the user id, so
        // it feeds straight into the update.
        sql("UPDATE SDUser SET DOMAIN_ID = ? WHERE USERID = ?", alpha, user("h2dom", "H2ALPHA", "pw", "ACTIVE", false));
        sql("UPDATE SDUser SET DOMAIN_ID = ? WHERE USERID = ?", zeta, user("h2dom", "H2ZETA", "pw", "ACTIVE", false));
        // Two more h2dom logins, one with domain "-" and one with null, so the name exists four
        // times.
        user("h2dom", "-", "pw", "ACTIVE", false);
        user("h2dom", null, "pw", "ACTIVE", false);

        // The lookup ignores case, and the list is compared in order: null, the "Not in Domain"
        // label, both domains, and the label again. Any change in sorting or labeling breaks it.
        assertEquals(Arrays.asList(null, "Not in Domain", "H2ALPHA", "H2ZETA", "Not in Domain"), AuthenticationUtil.searchLocalAuthDomain("H2DOM"));
        // A second argument, here "7", does not change the result for this user.
        assertEquals(AuthenticationUtil.searchLocalAuthDomain("h2dom"), AuthenticationUtil.searchLocalAuthDomain("h2dom", "7"));
        // Only the public H2ALPHA is returned; the non-public H2ZETA is left out.
        assertEquals(List.of("H2ALPHA"), AuthenticationUtil.searchDomain("h2dom"));

        List<String> all = AuthenticationUtil.getAllDomainForLogin(false);
        assertTrue(all.containsAll(List.of("H2ALPHA", "H2ZETA")));
        // Passing true drops non-public domains such as H2ZETA.
        assertFalse(AuthenticationUtil.getAllDomainForLogin(true).contains("H2ZETA"));
        // The returned list can be changed, yet the next call shows the new H2NEW row and not the
        // caller's H2CALLER, so each call hands out a list of its own.
        all.add("H2CALLER");
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("DomainInfo");
        row.set("DOMAINNAME", "H2NEW");
        row.set("ISPUBLIC", true);
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        List<String> again = AuthenticationUtil.getAllDomainForLogin(false);
        assertTrue(again.contains("H2NEW") && !again.contains("H2CALLER"));

        // The dropdown is off with no setting, and the stored value TRUE in capitals still turns
        // it on.
        assertFalse(AuthenticationUtil.isDomainDropdownEnabled());
        setting("enableDomainDropdown", "LoginInfo", "TRUE");
        setting("ShowFilteredDomainList", "LoginInfo", "true");
        try {
            assertTrue(AuthenticationUtil.isDomainDropdownEnabled());
            assertTrue(AuthenticationUtil.isDomainFilteringEnabled());
        } finally {
            setting("enableDomainDropdown", "LoginInfo", null);
            setting("ShowFilteredDomainList", "LoginInfo", null);
        }
        // Filtering is off again once both settings are removed.
        assertFalse(AuthenticationUtil.isDomainFilteringEnabled());
    }

    // ---- authentication settings ----

    @Test
    void authenticationSettings() throws Exception {
        // The default module order ends with LDAPLoginModule.
        assertEquals(List.of("RememberMeLoginModule", "SDRelationalLoginModule", "LDAPLoginModule"), AuthenticationUtil.getSdPamList());
        Criteria ldap = new Criteria(Column.getColumn("AaaPamModule", "NAME"), "LDAPLoginModule", 0);
        long ldapId = (Long) DataAccessUtil.getInstance().get("AaaPamModule", ldap).getFirstValue("AaaPamModule", "PAMMODULE_ID");
        Criteria conf = new Criteria(Column.getColumn("SDPamConf", "PAMMODULE_ID"), ldapId, 0);
        // Deleting LDAP's SDPamConf row removes it from the list and turns LDAP off, while AD
        // stays on.
        DataAccessUtil.getInstance().delete(conf);
        assertEquals(List.of("RememberMeLoginModule", "SDRelationalLoginModule"), AuthenticationUtil.getSdPamList());
        assertFalse(AuthenticationUtil.isLdapAuthEnabled());
        assertTrue(AuthenticationUtil.isAdAuthEnabled());
        // The list follows EXECORDER. Order 0 puts LDAP at index 0, and order 3 puts it after the
        // other two, at index 2.
        for (int order : new int[]{0, 3}) {
            // The delete runs first so only one conf row exists for LDAP at each step.
            DataAccessUtil.getInstance().delete(conf);
            Row row = new Row("SDPamConf");
            row.set("PAMMODULE_ID", ldapId);
            row.set("EXECORDER", order);
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
            assertEquals(order == 0 ? 0 : 2, AuthenticationUtil.getSdPamList().indexOf("LDAPLoginModule"));
        }

        setting("Enable_LocalAuthentication_Login", "User_Login", null);
        // With the setting absent, local authentication counts as enabled. Set to false, the
        // local, no-auth and SAML-only checks all read false.
        assertTrue(AuthenticationUtil.isLocalAuthEnabled());
        setting("Enable_LocalAuthentication_Login", "User_Login", "false");
        try {
            assertFalse(AuthenticationUtil.isLocalAuthEnabled());
            assertFalse(AuthenticationUtil.isNoAuthEnabled());
            assertFalse(AuthenticationUtil.isOnlySamlEnabled());
        } finally {
            setting("Enable_LocalAuthentication_Login", "User_Login", null);
        }
        // Defaults: requester API access, local fallback on SAML error, and the collapsed form are
        // all off.
        assertFalse(AuthenticationUtil.isApiAllowedForRequester());
        assertFalse(AuthenticationUtil.canAllowLocalAuthOnSamlError());
        assertFalse(AuthenticationUtil.canCollapseLoginForm());
        // The value set is read back by canCollapseLoginForm and then reset to false, restoring
        // the default.
        AuthenticationUtil.setCollapseLoginForm(true);
        assertTrue(AuthenticationUtil.canCollapseLoginForm());
        AuthenticationUtil.setCollapseLoginForm(false);
    }

    // ---- forgot password ----

    @Test
    void forgotPasswordLinks() throws Exception {
        assertTrue(AuthenticationUtil.isForgotPasswordEnabled());
        // canAllowForgotPassword follows setForgotPasswordEnabled, which is restored to true
        // afterwards.
        AuthenticationUtil.setForgotPasswordEnabled(false);
        assertFalse(AuthenticationUtil.canAllowForgotPassword());
        AuthenticationUtil.setForgotPasswordEnabled(true);
        assertTrue(AuthenticationUtil.canAllowForgotPassword());

        SDResourceBundle bundle = new SDResourceBundle();
        // The default is 15 minutes. With 90, the text splits into 90 / 60 = 1 hour and 90 % 60 =
        // 30 minutes.
        assertEquals(15, AuthenticationUtil.getForgotPasswordLinkValidity());
        assertEquals("15 mins", AuthenticationUtil.getForgotPasswordLinkValidity(bundle));
        setting("FORGOT_PASSWORD_LINK_VALIDITY", "SECURITY_SETTINGS", "90");
        assertEquals("1 hrs 30 mins", AuthenticationUtil.getForgotPasswordLinkValidity(bundle));
        setting("FORGOT_PASSWORD_LINK_VALIDITY", "SECURITY_SETTINGS", null);

        long userId = user("h2forgot", null, "pw", "ACTIVE", false);
        String first = AuthenticationUtil.generateUuid();
        String second = AuthenticationUtil.generateUuid();
        // Tokens are 64 lowercase hex characters and differ from call to call.
        assertTrue(first.matches("[0-9a-f]{64}") && !first.equals(second));
        AuthenticationUtil.assignUuid(userId, first);
        assertEquals(userId, AuthenticationUtil.getUserId(first));
        // A second token for the same user replaces the first, which then maps to no user.
        AuthenticationUtil.assignUuid(userId, second);
        assertNull(AuthenticationUtil.getUserId(first));
        assertTrue(AuthenticationUtil.isUuidValid(second));
        assertFalse(AuthenticationUtil.isUuidValid(first));
        // The link is the base URL, then /ResetPassword?token=, then the token.
        assertEquals("http://localhost:8080/ResetPassword?token=" + second, AuthenticationUtil.getPasswordResetLink(second));

        // Backdating CREATEDTIME by 16 minutes, one past the 15-minute default, expires the token:
        // it becomes invalid and maps to no user.
        sql("UPDATE PasswordResetLink SET CREATEDTIME = ? WHERE UUID = ?", System.currentTimeMillis() - 16 * 60000L, second);
        assertFalse(AuthenticationUtil.isUuidValid(second));
        assertNull(AuthenticationUtil.getUserId(second));

        AuthenticationUtil.assignUuid(userId, first);
        // removeUuid deletes the mapping even though the token is still fresh.
        AuthenticationUtil.removeUuid(first);
        assertNull(AuthenticationUtil.getUserId(first));
        AuthenticationUtil.assignUuid(userId, first);
        // Deleting the user's login also invalidates a token that is still fresh.
        sql("DELETE FROM AaaLogin WHERE USER_ID = ?", userId);
        assertFalse(AuthenticationUtil.isUuidValid(first));
        assertNull(AuthenticationUtil.getUserId(first));
    }

    // ---- accounts by UPN or e-mail ----

    static long contactUser(String name, String status, String email, String requesterEmail, String upn) throws Exception {
        // Each user gets a contact e-mail, a second requester address and an AD UPN, so each
        // lookup path can be checked on its own.
        long userId = user(name, null, "pw", status, false);
        long contact = sql("INSERT INTO AaaContactInfo (EMAILID) VALUES (?)", email);
        sql("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", userId, contact);
        sql("INSERT INTO RequesterEMailIDs (USERID, EMAILID) VALUES (?, ?)", userId, requesterEmail);
        sql("INSERT INTO ADUserProps (USERID, USERPRINCIPALNAME) VALUES (?, ?)", userId, upn);
        return userId;
    }

    /**
     * Gathers the USER_ID of every AaaUser row, so tests compare sets and ignore row order.
     */
    static Set<Long> users(DataObject dobj) throws Exception {
        Set<Long> ids = new HashSet<>();
        for (Iterator<?> it = dobj.getRows("AaaUser"); it.hasNext(); ) {
            ids.add(((Row) it.next()).getLong("USER_ID"));
        }
        return ids;
    }

    @Test
    void activeAccountsByUpnOrEmail() throws Exception {
        // UPN and e-mail lookups ignore case and match either address. Inactive users are skipped,
        // and their lookups return no AaaUser rows.
        long active = contactUser("h2act", "ACTIVE", "act.h2@x.test", "act2.h2@x.test", "act@h2.test");
        contactUser("h2old", "INACTIVE", "old.h2@x.test", "old2.h2@x.test", "old@h2.test");
        assertEquals(Set.of(active), users(AuthenticationUtil.getAccountDOForUpn("ACT@h2.test")));
        assertTrue(users(AuthenticationUtil.getAccountDOForUpn("old@h2.test")).isEmpty());
        assertEquals(Set.of(active), users(AuthenticationUtil.getAccountDOForEmail("Act.H2@x.test")));
        assertEquals(Set.of(active), users(AuthenticationUtil.getAccountDOForEmail("act2.h2@x.test")));
        assertTrue(users(AuthenticationUtil.getAccountDOForEmail("old.h2@x.test")).isEmpty());
        assertTrue(users(AuthenticationUtil.getAccountDOForEmail("old2.h2@x.test")).isEmpty());
    }
}
