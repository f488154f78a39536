/*
 * Supports login and account recovery for the service desk API. It reports which login methods and
 * login-form options are switched on, reading global configuration and the cached PAM module list,
 * and it lists the domains a login name may belong to. authenticateUser runs a JSON login request
 * through PAM, and populateKeyAndRoles returns an auth token plus a role hash. Results and
 * failures are wrapped by getV3JsonAndStatus into a v3 response body with an HTTP status, which
 * writeResponse sends. Password reset tokens live in PasswordResetLink rows that assignUuid
 * creates and isUuidValid checks and expires.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIServletRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. The shared mutable state is the public modules map, plus the cached
 * lists reached through CacheUtil.
 */
public class AuthenticationUtil {

    /**
     * Key under which the error text is placed in the JSON attached to most SDPAPIException
     * instances thrown here.
     */
    public static final String ERROR_MESSAGE_STRING = "message";
    /**
     * Key used only by logAndThrow, so those failures carry their text under 'error' rather than
     * 'message'.
     */
    public static final String ERROR_STRING = "error";
    private static Logger logger = Logger.getLogger(AuthenticationUtil.class.getName());

    /**
     * Lists the DOMAINNAME of AaaLogin rows whose NAME matches username, sorted by domain name.
     * With AD authentication on, SDUser is linked to DomainInfo, and criteria on the login's
     * domain name and DomainInfo.ISPUBLIC are added. Otherwise SDUser is linked to LDAPAdapter and
     * filtered on ISIMPORTED. Any exception is printed and swallowed, so callers receive whatever
     * was collected, possibly an empty list, instead of an error.
     */
    public static ArrayList<String> searchDomain(String username) {

        ArrayList<String> domains = new ArrayList<String>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));

            // The column names differ between the tables (USER_ID against USERID); this join gives
            // the domain join below an SDUser row to link from.
            Join idJoin = new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
            query.addJoin(idJoin);
            Criteria finalCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), username, 0, false);

            Join domainJoin;

            if (ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()) {
                domainJoin = new Join("SDUser", "DomainInfo", new String[]{"DOMAIN_ID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN);
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), Column.getColumn("DomainInfo", "DOMAINNAME"), 2));
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), "true", 2));
            } else {
                domainJoin = new Join("SDUser", "LDAPAdapter", new String[]{"LDAP_ID"}, new String[]{"LDAP_ID"}, Join.LEFT_JOIN);
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("LDAPAdapter", "ISIMPORTED"), "true", 0));
            }

            query.addJoin(domainJoin);
            query.setCriteria(finalCriteria);
            SortColumn sortColumn = new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true);
            query.addSortColumn(sortColumn);

            logger.log(Level.FINE, "Query to fetch domain name for given loginname {0} ", RelationalAPI.getInstance().getSelectSQL(query));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator it = dataObject.getRows("AaaLogin");

            while (it.hasNext()) {
                Row row = (Row) it.next();
                String domain = (String) row.get("DOMAINNAME");
                // A '-' domain name is reported as 'Not in Domain'; for example, rows with '-' and
                // 'CORP' give 'Not in Domain' and 'CORP'.
                if ("-".equals(domain)) {
                    domain = "Not in Domain";
                }
                domains.add(domain);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domains;
    }

    /**
     * Overload with no account filter, so the MSP account joins are never added.
     */
    public static ArrayList<String> searchLocalAuthDomain(String username) {
        return searchLocalAuthDomain(username, null);
    }

    /**
     * Lists the domain names of logins named username for local authentication. In asset builds
     * the query starts from PortalTechnicians and reaches AaaLogin through PortalUsers and SDUser,
     * so only logins linked to portal technicians can appear. When an MSP license is active and
     * accountId is given, inner joins through UserDepartment, DepartmentDefinition and
     * AccountSiteMapping keep only logins whose department's site maps to that account. Errors are
     * printed and the partial list is returned.
     */
    public static ArrayList<String> searchLocalAuthDomain(String username, String accountId) {

        ArrayList<String> domains = new ArrayList<String>();

        try {
            SelectQueryImpl query;

            if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
                query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            } else {
                query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
                query.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
                    query.addJoin(new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
                Join join = new Join("SDUser", "AaaLogin", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
                query.addJoin(join);
            }
            // Every AaaLogin column is selected in both query shapes, so the row reading below
            // works the same whichever base table was used.
            query.addSelectColumn(new Column("AaaLogin", "*"));

            Criteria finalCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), username, 0, false);

            if (ServiceDeskUtil.isMSPLicense() && accountId != null) {
                Join userDept = new Join("AaaLogin", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN);
                query.addJoin(userDept);
                Join deptSite = new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN);
                query.addJoin(deptSite);
                Join siteAccount = new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
                query.addJoin(siteAccount);
                finalCriteria = finalCriteria.and(new Criteria(new Column("AccountSiteMapping", "ACCOUNTID"), accountId, 0));
            }
            query.setCriteria(finalCriteria);

            SortColumn sortColumn = new SortColumn(new Column("AaaLogin", "DOMAINNAME"), true);
            query.addSortColumn(sortColumn);

            logger.log(Level.FINE, "Query to fetch local auth domain name for given loginname {0} ", RelationalAPI.getInstance().getSelectSQL(query));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator iterator = dataObject.getRows("AaaLogin");

            // A null domain name is added as null and also causes one extra 'Not in Domain' at the
            // end. For example, raw names null and '-' yield null, then 'Not in Domain' for the
            // '-' row, then a trailing 'Not in Domain'.
            boolean bolNotInDomain = false;
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String domain = (String) row.get("DOMAINNAME");
                domain = ("-".equals(domain)) ? "Not in Domain" : domain;

                if (domain == null) {
                    bolNotInDomain = true;
                }
                domains.add(domain);
            }
            if (bolNotInDomain) {
                domains.add("Not in Domain");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domains;
    }

    /**
     * Returns the names of all domains, or only those with ISPUBLIC true. DomainInfo is read once
     * and the list is then served from the cache under PUBLIC_DOMAIN_NAMES or ALL_DOMAIN_NAMES,
     * registered with the DomainInfo table name. Unlike the search methods above, a database error
     * propagates to the caller.
     */
    public static ArrayList<String> getAllDomainForLogin(boolean onlyPublic) throws Exception {

        String key = onlyPublic ? "PUBLIC_DOMAIN_NAMES" : "ALL_DOMAIN_NAMES";
        ArrayList<String> domains = (ArrayList<String>) CacheUtil.getFromCache(key);

        if (domains == null) {
            domains = new ArrayList<String>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));

            sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
            sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));

            if (onlyPublic) {
                sq.setCriteria(new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), Boolean.TRUE, 0));
            }
            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            Iterator iterator = dObject.getRows("DomainInfo");

            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String domainName = (String) row.get("DOMAINNAME");
                domains.add(domainName);
            }

            CacheUtil.addToCache(key, domains, Collections.singletonList("DomainInfo"));
        }

        // ArrayList.clone makes a shallow copy, so callers can add or remove entries without
        // changing the cached list.
        return (ArrayList) domains.clone();
    }

    /*
    To check if 'Enable Domain Dropdown' is enabled.
     */
    public static boolean isDomainDropdownEnabled() {
        // If the stored value is null, equalsIgnoreCase throws a NullPointerException. That
        // exception is swallowed without a stack trace and the method returns false. Other
        // exceptions are printed and also give false.
        try {
            return (GlobalConfigUtil.getInstance().getGlobalConfigValue("enableDomainDropdown", "LoginInfo").equalsIgnoreCase("true"));
        } catch (Exception ex) {
            if (!(ex instanceof NullPointerException)) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /*
    To check if the filtered domain list is enabled.
    */
    public static boolean isDomainFilteringEnabled() {
        // Same pattern for ShowFilteredDomainList under LoginInfo: only 'true' in any letter case
        // enables it, and a missing value or failure gives false.
        try {
            return (GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowFilteredDomainList", "LoginInfo").equalsIgnoreCase("true"));
        } catch (Exception ex) {
            if (!(ex instanceof NullPointerException)) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True only when ALLOW_MOBILEAPPS_FOR_REQUESTERS under RequesterFeatures is 'true' in any
     * letter case. A null value or a failed lookup gives false.
     */
    public static boolean isApiAllowedForRequester() {
        try {
            return (GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_MOBILEAPPS_FOR_REQUESTERS", "RequesterFeatures").equalsIgnoreCase("true"));
        } catch (Exception ex) {
            if (!(ex instanceof NullPointerException)) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Unlike the other flag readers here, a null value or a failed lookup yields true. Local
     * authentication therefore counts as enabled unless Enable_LocalAuthentication_Login holds a
     * stored value other than 'true', such as 'false'.
     */
    public static boolean isLocalAuthEnabled() {
        try {
            return (GlobalConfigUtil.getInstance().getGlobalConfigValue("Enable_LocalAuthentication_Login", "User_Login").equalsIgnoreCase("true"));
        } catch (Exception ex) {
            if (!(ex instanceof NullPointerException)) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * AD authentication counts as enabled when the cached PAM list contains
     * SDRelationalLoginModule, the same name modules maps ad_auth to. A failure reading the list
     * gives false.
     */
    public static boolean isAdAuthEnabled() {
        try {
            return getSdPamList().contains("SDRelationalLoginModule");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same check for LDAPLoginModule, the name modules maps ldap_auth to.
     */
    public static boolean isLdapAuthEnabled() {
        try {
            return getSdPamList().contains("LDAPLoginModule");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * True only when none of local, AD, LDAP or SAML login is on. Because local auth defaults to
     * enabled, this needs an explicit non-true stored value for the local setting.
     */
    public static boolean isNoAuthEnabled() throws Exception {
        return !isLocalAuthEnabled() && !isAdAuthEnabled() && !isLdapAuthEnabled() && !SamlUtil.isSamlEnabled();
    }

    /**
     * Looks only at the existing session; a SamlError attribute with any value counts as an error.
     */
    public static boolean hasSamlError(HttpServletRequest request) {
        return request.getSession(false).getAttribute("SamlError") != null;
    }

    /**
     * True when SAML is the only login method. It uses the same local, AD and LDAP checks as
     * isNoAuthEnabled but requires SAML to be on.
     */
    public static boolean isOnlySamlEnabled() throws Exception {
        return !isLocalAuthEnabled() && !isAdAuthEnabled() && !isLdapAuthEnabled() && SamlUtil.isSamlEnabled();
    }

    /**
     * Boolean.parseBoolean returns false for null or anything other than 'true' in any case, so an
     * unset COLLAPSE_LOGIN_FORM leaves the form expanded.
     */
    public static boolean canCollapseLoginForm() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("COLLAPSE_LOGIN_FORM", "LOGIN_FORM"));
    }

    /**
     * Stored as the string 'true' or 'false', which canCollapseLoginForm parses back.
     */
    public static void setCollapseLoginForm(boolean value) throws Exception {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("COLLAPSE_LOGIN_FORM", "LOGIN_FORM", String.valueOf(value));
    }

    /**
     * Same parse rule: only a stored 'true' allows local login after a SAML error.
     */
    public static boolean canAllowLocalAuthOnSamlError() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_LOCAL_AUTH_ON_SAML_ERROR", "AUTHENTICATION"));
    }

    /**
     * Logs msg at SEVERE and returns, but does not throw, an SDPAPIException with code 4001
     * holding msg under 'error'. Callers must throw the returned value themselves.
     */
    public static Exception logAndThrow(String msg) {
        logger.log(Level.SEVERE, msg);
        return new SDPAPIException(4001, new JSONObject().put(ERROR_STRING, msg));
    }

    /**
     * Validates a JSON login request and runs it through PAM. The steps run in order: auth_type,
     * username and password must be present non-empty strings, and domain is optional. Next, the
     * password is RSA-decrypted when encrypted passwords are on. Then auth_type is lower-cased and
     * checked against modules and its enabled flag. Finally PAM.login runs with a request wrapper
     * carrying the rule name, domain and captcha text. Returns true on success; every failure
     * leaves as an SDPAPIException.
     */
    public static boolean authenticateUser(JSONObject inputJson, HttpServletRequest request) throws Exception {

        String authType = ensureAndGetString(inputJson, "auth_type");
        String username = ensureAndGetString(inputJson, "username");
        // Null when domain is absent or empty, and always null for ldap_auth without an MSP
        // license.
        String domain = getDomainFromInputJson(inputJson);
        String password = ensureAndGetString(inputJson, "password");

        // Decryption has to happen before PAM.login, which receives the plain password. A
        // decryption failure is reported with code 4510, not as a wrong-credentials error.
        if(new LoginUtil().isPasswordEncryptEnabled()){
            try{
                password = SecurityUtil.getInstance().decryptDataWithRSA(password);
            }catch (Exception e){
                e.printStackTrace();
                logger.log(Level.INFO,"Unable to decrypt the given password.");
                throw new SDPAPIException(4510, new JSONObject().put(ERROR_MESSAGE_STRING,"Unable to decrypt the given password."));
            }
        }

        // Lower-casing lets 'LOCAL_AUTH' or 'Local_Auth' match the lower-case keys in modules.
        authType = authType.toLowerCase();

        // modules is filled by the static block at the end of the class, which runs when the class
        // loads, so it is populated before this check.
        if (!modules.containsKey(authType)) {
            logger.log(Level.INFO, "Unknown auth_type provided: " + authType);
            throw new SDPAPIException(4001, new JSONObject().put(ERROR_MESSAGE_STRING, "Unknown auth_type provided"));
        }

        // A known auth_type is still rejected when its login method is switched off.
        if ("local_auth".equals(authType) && !isLocalAuthEnabled()) {
            logger.log(Level.INFO, "Local Authentication is not enabled");
            throw new SDPAPIException(4510, new JSONObject().put(ERROR_MESSAGE_STRING, "Local Authentication is not enabled"));
        }

        if ("ad_auth".equals(authType) && !isAdAuthEnabled()) {
            logger.log(Level.INFO, "AD Authentication is not enabled");
            throw new SDPAPIException(4510, new JSONObject().put(ERROR_MESSAGE_STRING, "AD Authentication is not enabled"));
        }

        if ("ldap_auth".equals(authType) && !isLdapAuthEnabled()) {
            logger.log(Level.INFO, "LDAP Authentication is not enabled");
            throw new SDPAPIException(4510, new JSONObject().put(ERROR_MESSAGE_STRING, "LDAP Authentication is not enabled"));
        }

        // AUTHRULE_NAME carries the PAM rule name taken from modules; for example, ad_auth becomes
        // SDRelationalLoginModule.
        Map<String, String[]> parameterMap = new TreeMap<String, String[]>();
        parameterMap.put("AUTHRULE_NAME", new String[]{modules.getProperty(authType)});

        if (domain != null) {
            parameterMap.put("DOMAIN_NAME", new String[]{domain});
        }

        if (inputJson.has("captcha_text")) {
            parameterMap.put("captcha_text", new String[]{inputJson.getString("captcha_text")});
        }

        // Looked up before login only so that failure logs can name the user. It is not checked
        // for null, so an unknown user is still passed to PAM and fails there.
        Long userID = SDPAPIUtil.getInstance().getUserIdForUserDomainNames(username, domain);
        SDPAPIServletRequestWrapper req = new SDPAPIServletRequestWrapper(request, parameterMap);
        try {
            String service = null;
            try {
                // A failing lookup is ignored and, like a null result, falls back to the 'System'
                // service name.
                service = AuthDBUtil.getServiceNameForContext(request.getContextPath());
            } catch (Exception e) {
            }
            service = service == null ? "System" : service;
            // PAM.login signals failure with a LoginException. The catch below reads attributes on
            // the original request to pick the message: captcha first, then account lock, then
            // concurrent login, then a generic wrong-credentials text.
            PAM.login(username, password, service, req);
        } catch (LoginException le) {

            le.printStackTrace();

            // When a captcha image attribute is present, the image goes back with the error so the
            // client can show it. invalid_captcha then decides between the captcha message and the
            // credentials message.
            if (request.getAttribute("captcha_image") != null) {

                JSONObject responseObj = new JSONObject();
                responseObj.put("captcha_image", request.getAttribute("captcha_image"));

                if (request.getAttribute("invalid_captcha") != null) {
                    logger.log(Level.SEVERE, "Invalid Captcha for " + userID);
                    responseObj.put(ERROR_MESSAGE_STRING, "Incorrect CAPTCHA provided.");
                } else {
                    responseObj.put(ERROR_MESSAGE_STRING, "Login Failed. Username and/or password provided is wrong");
                }
                throw new SDPAPIException(4002, responseObj);
            }

            if (request.getAttribute("account_locked") != null) {
                logger.log(Level.SEVERE, "Account is locked for " + userID);
                // The lock message is read from SECURITY_SETTINGS, with the given text passed as
                // the fallback.
                String lockedMsg = GlobalConfigUtil.getInstance().getGlobalConfigValue("ACCOUNT_LOCKED_INFO_MESSAGE", "SECURITY_SETTINGS", "Your Account has been locked. Please contact your administrator or try later");
                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, lockedMsg));
            }

            if (request.getAttribute("error_message_for_concurrent_login") != null) {
                logger.log(Level.SEVERE, "User already logged in with user id " + userID);
                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "There is an active session for this user. Close all active sessions and log in again."));
            }

            logger.log(Level.SEVERE, "Exception while logging in as " + userID);
            throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "Login Failed. Username and/or password provided is wrong"));
        }
        return true;
    }

    /**
     * Returns the names of configured PAM modules by joining SDPamConf to AaaPamModule, with the
     * query sorted by EXECORDER ascending. The list is cached under SD_PAM_LIST with both table
     * names. A shallow copy is returned so callers such as isAdAuthEnabled cannot change the
     * cached entry.
     */
    public static ArrayList<String> getSdPamList() throws Exception {

        ArrayList<String> sdPamList = (ArrayList<String>) CacheUtil.getFromCache("SD_PAM_LIST");

        if (sdPamList == null) {

            sdPamList = new ArrayList<String>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("SDPamConf"));

            query.addSelectColumn(Column.getColumn("SDPamConf", "PAMMODULE_ID"));
            query.addSelectColumn(Column.getColumn("AaaPamModule", "PAMMODULE_ID"));
            query.addSelectColumn(Column.getColumn("AaaPamModule", "NAME"));

            Join aaaPamModuleJoin = new Join("SDPamConf", "AaaPamModule", new String[]{"PAMMODULE_ID"},
                    new String[]{"PAMMODULE_ID"}, Join.INNER_JOIN);

            query.addJoin(aaaPamModuleJoin);

            SortColumn execColAsc = new SortColumn(Column.getColumn("SDPamConf", "EXECORDER"), true);
            query.addSortColumn(execColAsc);

            DataObject dO = DataAccessUtil.getInstance().get(query);
            Iterator iterator = dO.getRows("AaaPamModule");

            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                sdPamList.add(row.getString("NAME"));
            }

            CacheUtil.addToCache("SD_PAM_LIST", sdPamList, Arrays.asList("SDPamConf", "AaaPamModule"));
        }
        return (ArrayList<String>) sdPamList.clone();
    }

    /**
     * Builds {user_info: {auth_token, role_code}} for a user identified by login name and domain.
     * It resolves the user id, rejects requesters barred from the mobile app and picks the user's
     * default helpdesk. The token lookup then runs with that helpdesk set in MDHThreadLocal.
     * Mobile callers get a per-device key from MobileAuthKeyUtil; other callers get the stored
     * technician key, which must already exist.
     */
    public static JSONObject populateKeyAndRoles(String username, String domainName, boolean callFromMobileApp, HttpServletRequest request) throws Exception {

        JSONObject resultJson = new JSONObject();

        Long userId = SDPAPIUtil.getInstance().getUserIdForUserDomainNames(username, domainName);

        if (userId == null) {
            logger.log(Level.SEVERE, "userID is null. Couldn't load technician key for the user : '" + username + "' Domain : '" + domainName + "'");
            throw new SDPAPIException(4004);
        }

        // The SDPAPIException thrown inside this try also reaches the catch below and is rethrown
        // unchanged. Only an exception whose message is exactly 'You don't have access to any
        // instance.' is translated.
        try {
            Boolean hasAccess = SDPAPIUtil.getInstance().canRequesterAccessMobileApp(userId);
            // Only an explicit FALSE blocks the login; a null answer lets it continue.
            if (Boolean.FALSE.equals(hasAccess)) {
                String message = "Requesters are not allowed to use mobile application";
                logger.log(Level.SEVERE, message + "Username: '" + username + "' Domain : '" + domainName + "'");
                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, message));
            }
        } catch (Exception e) {
            if ("You don't have access to any instance.".equals(e.getMessage())) {
                String message = "User doesn't have access to any instance.";
                logger.log(Level.SEVERE, message + "Username: '" + username + "' Domain : '" + domainName + "'");
                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, message));
            }
            throw e;
        }
        Long portalId = MDHSettings.getInstance().getUserDefaultHelpdesk(userId, request);

        if (portalId == null) {
            logger.log(Level.SEVERE, "User doesn't have access to any instance or API not allowed for requester. Username: '" + username + "' Domain : '" + domainName + "'");
            throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "User doesn't have access to any instance or API not allowed for requester"));
        }

        // The caller's helpdesk is saved so the finally block can restore it even when the key
        // lookup throws. Without the restore, the thread would keep portalId for whatever it runs
        // next.
        Long threadPortalId = MDHThreadLocal.getHelpdesk();

        try {
            MDHThreadLocal.setHelpdeskId(portalId);
            Long loginID = TechnicianKeyUtil.getInstance().getLoginID(userId);
            String authToken;

            if (callFromMobileApp) {
                String deviceUid = getDeviceUid(request);
                // deviceUid can be null when no header or session attribute supplies it; it is
                // passed on as is.
                DataObject dataObject = MobileAuthKeyUtil.addOrUpdateMobileAppKey(loginID, deviceUid);
                authToken = (String) dataObject.getFirstValue("MobileAuthKey", "MOBILE_AUTH_KEY");
            } else {

                DataObject technicianKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);

                // No key is generated here, so a user without a TechnicianKeyDefinition row cannot
                // log in through this path.
                if (technicianKeyDO == null || technicianKeyDO.isEmpty()) {
                    logger.log(Level.INFO, "Failed to get the TechKey");
                    throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "Login Failed. Technician Key not generated for the user"));
                }

                authToken = (String) technicianKeyDO.getFirstValue("TechnicianKeyDefinition", "TECHNICIANKEY");
            }

            JSONObject userInfoJson = new JSONObject();
            userInfoJson.put("auth_token", authToken);

            // role_code is derived from the role list's hashCode, so it changes when the roles or
            // their order change. This lets a client notice a role change without receiving the
            // list. For example, an empty list hashes to 1, giving role_code 1.
            List<String> userRoles = ServiceDeskUtil.getInstance().getUserRolesForApi(userId);
            //Keep role_code non-negative
            int roleCode = Math.abs(userRoles.hashCode());
            userInfoJson.put("role_code", roleCode);
            resultJson.put("user_info", userInfoJson);

            return resultJson;

        } catch (Exception e) {
            // Only the message is logged; the original exception is rethrown to the caller.
            logger.log(Level.SEVERE, e.getMessage());
            throw e;
        } finally {
            MDHThreadLocal.setHelpdeskId(threadPortalId);
        }
    }

    /**
     * Returns the v3 response body for the user already logged in on this request, using that
     * user's login name and domain. When no user id is present, it reports a concurrent-login
     * error first, then a SAML error code, then a generic error. Success and failure both come
     * back as the response_json part only; the HTTP status built by getV3JsonAndStatus is dropped.
     */
    public static JSONObject getV3KeyAndRolesForMobile(HttpServletRequest request) {

        JSONObject resultJson;

        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            if (userId == null) {
                // Read before the concurrent-login check but used only after it, so the
                // concurrent-login message wins when both attributes are set.
                Object samlErrorCode = request.getSession(false).getAttribute("SAML_errorCode");
                if(request.getSession().getAttribute("error_message_for_concurrent_login") != null){
                    logger.log(Level.SEVERE, "User already logged in");
                    throw new SDPAPIException(4002,new JSONObject().put(ERROR_MESSAGE_STRING, "SAML authentication failed as there is an active session for this user. Close all active sessions and log in again."));
                }
                if (samlErrorCode != null) {
                    String message = "SAML authentication failed with error code " + samlErrorCode;
                    logger.log(Level.SEVERE, message);
                    throw new SDPAPIException(4002,new JSONObject().put(ERROR_MESSAGE_STRING, message));
                }
                String message = "Unknown error occurred!";
                throw new SDPAPIException(4004,new JSONObject().put(ERROR_MESSAGE_STRING, message));
            }
            String username = ServiceDeskUtil.getInstance().getLoginName();
            String domain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
            resultJson = getV3JsonAndStatus(populateKeyAndRoles(username, domain, true,request));

        } catch (Exception e) {
            // Every exception becomes the response body; anything other than an SDPAPIException is
            // turned into code 4004 by getV3JsonAndStatus.
            resultJson = getV3JsonAndStatus(e);
        }
        return resultJson.getJSONObject("response_json");
    }

    /**
     * Wraps a result JSONObject, one SDPAPIException, or an array of them into a v3 'result'
     * response and pairs it with an HTTP status. Any other input, null included, is logged and
     * replaced by an SDPAPIException with code 4004. The result has two keys, response_json and
     * http_status.
     */
    public static JSONObject getV3JsonAndStatus(Object errorsOrResultJson) {

        boolean isFailure = (errorsOrResultJson instanceof SDPAPIException || errorsOrResultJson instanceof SDPAPIException[]);
        boolean isSuccess = errorsOrResultJson instanceof JSONObject;

        if (!isSuccess && !isFailure) {
            logger.log(Level.SEVERE, "writeResponse supports writing only SDPAPIException, SDPAPIException[] or JSONObject. Provided " + ((errorsOrResultJson == null) ? "null" : errorsOrResultJson.getClass()));
            errorsOrResultJson = new SDPAPIException(4004);
            isFailure = true;
        }

        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("result");
        EntityMessages em = new EntityMessages();
        er.addMessages(em);

        // Read only on the failure path, where it is filled from the input.
        SDPAPIException er_arr[] = new SDPAPIException[0];

        if (isSuccess) {
            er.setData((JSONObject) errorsOrResultJson);
        } else {

            er_arr = (errorsOrResultJson instanceof SDPAPIException[] ? (SDPAPIException[]) errorsOrResultJson : new SDPAPIException[]{(SDPAPIException) errorsOrResultJson});

            for (SDPAPIException se : er_arr) {
                em.addFailure(se);
            }
        }

        // A JSONObject gives 200. For failures, only the first exception's code decides the
        // status; for example, an array whose first exception carries 4002 gets the status
        // APIFrameworkUtil maps 4002 to.
        int httpStatus = isFailure ? APIFrameworkUtil.getHttpStatusCode(er_arr[0].getErrorCode()) : 200;

        return new JSONObject().put("response_json", er.getResultJSON(EntityOperation.GET)).put("http_status", httpStatus);
    }

    /**
     * Sends the body and status from getV3JsonAndStatus as application/json through
     * APIFrameworkUtil.
     */
    public static void writeResponse(HttpServletResponse response, Object errorsOrResultJson) {

        JSONObject v3Json = getV3JsonAndStatus(errorsOrResultJson);

        APIFrameworkUtil.writeResponse(response, v3Json.getJSONObject("response_json").toString(), "application/json", v3Json.getInt("http_status"));
    }

    /**
     * Returns the last path segment of the request URI; for example, '/api/v3/login' gives
     * 'login'. String.split drops trailing empty strings, so '/api/v3/login/' also gives 'login'.
     * A null URI or '/' gives null.
     */
    public static String getOperationName(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        if (requestURI != null && !requestURI.equals("/")) {
            String[] tokens = requestURI.split("/");
            return tokens[tokens.length - 1];
        }

        return null;
    }

    /**
     * Looks for the device id in the device-uid header, then the device_id header, then the
     * session attribute deviceUid. Blank or whitespace-only headers count as missing. getSession()
     * creates a session if none exists, and the session value is returned without a blank check.
     */
    public static String getDeviceUid(HttpServletRequest request) {
        String deviceUid = request.getHeader("device-uid");
        if (deviceUid == null || deviceUid.trim().isEmpty()) {
            deviceUid = request.getHeader("device_id");
        }
        if (deviceUid == null || deviceUid.trim().isEmpty()) {
            deviceUid = (String) request.getSession().getAttribute("deviceUid");
        }

        return deviceUid;
    }

    /**
     * Parses a request parameter as a JSON object. A missing parameter throws code 4012, and text
     * that is not a JSON object throws 4001; both errors name the property.
     */
    public static JSONObject ensureAndGetJson(HttpServletRequest request, String property) throws SDPAPIException {
        String jsonString = request.getParameter(property);

        if (jsonString == null) {
            logger.log(Level.SEVERE, "Invalid Input. Parameter '" + property + "' not provided");
            throw new SDPAPIException(4012, property, new JSONObject().put(ERROR_MESSAGE_STRING,"Invalid Input. Property '"+property+"' not found in the request"));
        }

        try {
            return new JSONObject(jsonString);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new SDPAPIException(4001, property, new JSONObject().put(ERROR_MESSAGE_STRING, "'"+property +"' is not a valid Json String"));
        }

    }

    /**
     * Returns a property that must be present, non-empty and a String. A missing property or empty
     * string gives 4012. Any other type, such as a number or nested object, gives 4001 with the
     * actual class in the message. Whitespace-only strings pass.
     */
    public static String ensureAndGetString(JSONObject jsonObject, String property) throws SDPAPIException{

        Object value = ensureAndGetProperty(jsonObject, property);

        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            logger.log(Level.SEVERE,"Invalid Input. Property "+property +" can't be empty");
            throw new SDPAPIException(4012, property, new JSONObject().put(ERROR_MESSAGE_STRING, "Invalid Input. Property '"+property+"' can't be empty") );
        }

        if (! (value instanceof  String)) {

            String message = "Invalid Input. Expected Property '"+property+"' as String, got " + value.getClass();

            logger.log(Level.SEVERE, message);
            throw new SDPAPIException(4001, property, new JSONObject().put(ERROR_MESSAGE_STRING, message));
        }

        return (String) value;
    }

    /**
     * Checks presence only; the stored value is returned whatever its type.
     */
    public static Object ensureAndGetProperty(JSONObject jsonObject, String property) throws SDPAPIException {
        if (!jsonObject.has(property)) {
            logger.log(Level.SEVERE, "Invalid Input. Missing "+property);
            throw new SDPAPIException(4012, property, new JSONObject().put(ERROR_MESSAGE_STRING,"Invalid Input. Missing '"+property+"'"));
        }
        return jsonObject.get(property);
    }

    /**
     * Also requires auth_type and fails with 4012 when it is missing. An empty domain becomes
     * null. For ldap_auth without an MSP license the domain is always dropped, so PAM then gets no
     * DOMAIN_NAME. A non-string domain value makes getString throw a JSONException.
     */
    public static String getDomainFromInputJson(JSONObject inputJson) throws SDPAPIException {

        String authType = ensureAndGetString(inputJson, "auth_type");
        String domain = inputJson.has("domain") ? inputJson.getString("domain") : null;

        if((domain != null && domain.isEmpty())
                || ("ldap_auth".equalsIgnoreCase(authType) && !ServiceDeskUtil.isMSPLicense())) {
            domain = null;
        }
        return domain;
    }

    /**
     * Passes 'true' as the fallback value, so the feature counts as on while
     * FORGOT_PASSWORD_ENABLED is unset.
     */
    public static boolean isForgotPasswordEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("FORGOT_PASSWORD_ENABLED", "SECURITY_SETTINGS", "true"));
    }

    /**
     * Stores 'true' or 'false', matching the parse in isForgotPasswordEnabled.
     */
    public static void setForgotPasswordEnabled(boolean enable) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FORGOT_PASSWORD_ENABLED", "SECURITY_SETTINGS", Boolean.toString(enable));
    }

    /**
     * Forgot-password is offered only when its flag is on, local auth is on or no login method is
     * configured, and the build is not a demo build.
     */
    public static boolean canAllowForgotPassword() throws Exception {
        return isForgotPasswordEnabled() && (isLocalAuthEnabled() || isNoAuthEnabled()) && !SDDataManager.getInstance().isDemoBuild();
    }

    /**
     * Link validity in minutes, as used with TimeUnit.MINUTES in isUuidValid, with '15' passed as
     * the fallback. A non-numeric stored value makes Long.parseLong throw NumberFormatException.
     */
    public static long getForgotPasswordLinkValidity() throws Exception {
        return Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("FORGOT_PASSWORD_LINK_VALIDITY", "SECURITY_SETTINGS", "15"));
    }

    /**
     * Formats the validity as hours and leftover minutes. For example, 90 gives '1 <hrs> 30
     * <mins>' and 120 gives '2 <hrs> ' with a trailing space and no minutes part. 45 gives '45
     * <mins>', and 0 gives an empty string. The unit words come from the resource bundle.
     */
    public static String getForgotPasswordLinkValidity(SDResourceBundle bnd) throws Exception {
        long validMin = getForgotPasswordLinkValidity();
        return (validMin >= 60 ? validMin / 60 + " " + bnd.getString("common.hrs") + " " : "") + ((validMin % 60 != 0) ? validMin % 60 + " " + bnd.getString("common.mins") : "");
    }

    /**
     * Maps a reset token to its user id, or returns null when no PasswordResetLink row holds that
     * UUID. Expiry is not checked here; isUuidValid does that.
     */
    public static Long getUserId(String uuid) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PasswordResetLink", "UUID"), uuid, 0);
        DataObject dataObject = DataAccessUtil.getInstance().get("PasswordResetLink", criteria);
        Row row = dataObject.getRow("PasswordResetLink");
        return row != null ? row.getLong("USERID") : null;
    }

    /**
     * A token is valid when its row exists, it is younger than the configured validity, and the
     * user still has a login name. Expired tokens and tokens of users without a login name are
     * deleted as a side effect. For example, with 15 minutes a token created at time T is accepted
     * until T + 900000 ms and removed on the first check after that.
     */
    public static boolean isUuidValid(String uuid) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PasswordResetLink", "UUID"), uuid, 0);
        DataObject serverDO = DataAccessUtil.getInstance().get("PasswordResetLink", criteria);
        Row row = serverDO.getRow("PasswordResetLink");

        if (row == null) {
            logger.log(Level.SEVERE, "Forgot Password Link invalid");
            return false;
        }

        long createdTime = row.getLong("CREATEDTIME");
        if (System.currentTimeMillis() > createdTime + TimeUnit.MINUTES.toMillis(getForgotPasswordLinkValidity())) {
            logger.log(Level.SEVERE, "Forgot Password Link has expired");
            removeUuid(uuid);
            return false;
        }

        long userId = row.getLong("USERID");
        if (ServiceDeskUtil.getInstance().getLoginNameFor(userId) == null) {
            logger.log(Level.SEVERE, "User may have been deleted");
            removeUuid(uuid);
            return false;
        }
        return true;
    }

    /**
     * Joins two random UUIDs and strips the dashes, giving a 64-character hex token.
     */
    public static String generateUuid() {
        return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
    }

    /**
     * Deletes PasswordResetLink rows for the user before inserting the new one, so a new token
     * replaces any earlier one. CREATEDTIME is the current time in milliseconds, the base for the
     * expiry check in isUuidValid.
     */
    public static void assignUuid(Long userId, String uuid) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PasswordResetLink", "USERID"), userId, 0);
        DataAccessUtil.getInstance().delete(criteria);

        Long createdTime = System.currentTimeMillis();
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("PasswordResetLink");
        row.set("USERID", userId);
        row.set("CREATEDTIME", createdTime);
        row.set("UUID", uuid);

        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }

    /**
     * Uses the server's web URL with protocol; the token is appended without URL encoding, and the
     * hex output of generateUuid needs none.
     */
    public static String getPasswordResetLink(String uuid) throws Exception {
        return getPasswordResetLink(ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol(), uuid);
    }

    public static String getPasswordResetLink(String serverUrl, String uuid) throws Exception {
        return serverUrl + "/ResetPassword?token=" + uuid;
    }

    /**
     * Deletes by token; isUuidValid calls this for expired or orphaned tokens.
     */
    public static void removeUuid(String uuid) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PasswordResetLink", "UUID"), uuid, 0);
        DataAccessUtil.getInstance().delete(criteria);
    }

    /**
     * Finds active users whose ADUserProps user principal name matches upn, selecting all joined
     * columns. Under an SCP license the query runs across all helpdesks through MDHSettings;
     * otherwise it goes through DataAccessUtil. Errors are printed and null is returned, so
     * callers see null as well as possibly empty results.
     */
    public static DataObject getAccountDOForUpn(String upn) {
        DataObject dataObject = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            query.addJoin(new Join("SDUser", "ADUserProps", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            Criteria activeCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            Criteria primaryCriteria = new Criteria(Column.getColumn("ADUserProps", "USERPRINCIPALNAME"), upn, 0, false);
            query.setCriteria(activeCriteria.and(primaryCriteria));
            logger.log(Level.FINE, "Query for checking the users from the upn address" + RelationalAPI.getInstance().getSelectSQL(query));
            if (ServiceDeskUtil.getInstance().isSCPLicense()) {
                dataObject = MDHSettings.getInstance().getAllHelpdeskData(query);
            } else {
                dataObject = DataAccessUtil.getInstance().get(query);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataObject;
    }

    /**
     * Same lookup keyed by email. An active user matches when either the AaaContactInfo email or a
     * RequesterEMailIDs email matches the address. RequesterEMailIDs is left-joined so users
     * without extra emails can still match on the contact email.
     */
    public static DataObject getAccountDOForEmail(String email) {
        DataObject dataObject = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            query.addJoin(new Join("SDUser", "RequesterEMailIDs", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            Criteria primaryCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 0, false);
            Criteria secondaryCriteria = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), email, 0, false);
            Criteria activeCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            query.setCriteria(activeCriteria.and((primaryCriteria.or(secondaryCriteria))));
            logger.log(Level.FINE, "Query for checking the users from the email address" + RelationalAPI.getInstance().getSelectSQL(query));
            if (ServiceDeskUtil.getInstance().isSCPLicense()) {
                dataObject = MDHSettings.getInstance().getAllHelpdeskData(query);
            } else {
                dataObject = DataAccessUtil.getInstance().get(query);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataObject;
    }

    /**
     * Treats the request as coming from the mobile app when the client header is sdp_mobile or
     * sdpmobilenative in any letter case. requestFrom is read only when APICLIENT is absent, not
     * when APICLIENT holds another value.
     */
    public static boolean isRequestFromMobileApp(HttpServletRequest request) {
        String apiClient = request.getHeader("APICLIENT");
        if (apiClient == null) {
            apiClient = request.getHeader("requestFrom");
        }
        return "sdp_mobile".equalsIgnoreCase(apiClient) || "sdpmobilenative".equalsIgnoreCase(apiClient);
    }

    /**
     * Maps each accepted auth_type to the PAM rule name sent as AUTHRULE_NAME. It is public and
     * mutable, so any change to it changes which types authenticateUser accepts.
     */
    public static Properties modules = new Properties();

    static {
        modules.setProperty("local_auth", "RememberMeLoginModule");
        modules.setProperty("ad_auth", "SDRelationalLoginModule");
        modules.setProperty("ldap_auth", "LDAPLoginModule");
    }
}
