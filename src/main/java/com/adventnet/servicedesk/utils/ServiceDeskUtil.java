/*
 * Answers questions about the user of the current API call and provides product-wide settings and
 * paths. The current user comes from APIContext and the current helpdesk from MDHThreadLocal, both
 * kept per thread, so results depend on what the request thread set before calling. Login, role,
 * technician and recent-item data go through DataAccessUtil, and settings come from
 * GlobalConfigUtil through setting, each with a default. The system user id is cached in a static
 * field after the first lookup that finds it.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.licensing.LicenseStandIn;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The current user, his roles and recent items, and product-wide settings and paths. */
public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
    /**
     * How many recent items are kept per user; rows beyond this count are deleted after each
     * insert.
     */
    private static final int RECENT_ITEMS_LIMIT = 10;
    /**
     * Shared by all threads; volatile so that once one thread caches the id, the others see it.
     */
    private static volatile Long systemUser;

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isMSPLicense() {
        return LicenseStandIn.isLicensed("MSP");
    }

    public boolean isSCPLicense() {
        return LicenseStandIn.isLicensed("SCP");
    }

    public boolean isAssetBuild() throws Exception {
        return Boolean.parseBoolean(setting("ASSET_BUILD", "PRODUCT", "false"));
    }

    /** The seeded user with login "system" that acts for the server itself. */
    public Long getSystemUser() throws Exception {
        // A null result leaves the cache empty, so the lookup runs again on the next call.
        if (systemUser == null) {
            Row login = AuthDBUtil.getLoginRow("system", null);
            systemUser = login == null ? null : login.getLong("USER_ID");
        }
        return systemUser;
    }

    public Long getUserIdFromAPIContext() {
        return APIContext.getLoggedInUserId();
    }

    /** The current user: the logged-in user of the API call on this thread, or null. */
    public Long getUserId() {
        return APIContext.getLoggedInUserId();
    }

    public String getLoginName() throws Exception {
        Long userId = getUserId();
        // With no user on this thread the answer is null without a database read.
        return userId == null ? null : getLoginNameFor(userId);
    }

    public String getLoginNameFor(long userId) throws Exception {
        Row login = getLogin(userId);
        return login == null ? null : login.getString("NAME");
    }

    public String getDomainNameForUserId(Long userId) throws Exception {
        // A null id gives null here instead of being unboxed into getLogin's long parameter, which
        // would throw NullPointerException.
        Row login = userId == null ? null : getLogin(userId);
        return login == null ? null : login.getString("DOMAINNAME");
    }

    private Row getLogin(long userId) throws Exception {
        return DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)).getRow("AaaLogin");
    }

    public boolean isSystemUserInAPI() throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        // Comparing from the caller's id keeps the result false when there is no API user or no
        // system user is found.
        return userId != null && userId.equals(getSystemUser());
    }

    public boolean isTechnician() throws Exception {
        return isTechnician(APIContext.getLoggedInUserId());
    }

    /** Whether the user is a technician of the current helpdesk, or of any when none is set. */
    public boolean isTechnician(Long userId) throws Exception {
        if (userId == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        // Without a helpdesk on the thread, a technician row in any helpdesk counts; with one, the
        // PortalUsers row must belong to that helpdesk. Because of the inner join, a PortalUsers
        // row alone is not enough.
        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0);
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        if (helpdesk != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "PORTALID"), helpdesk, 0));
        }
        query.setCriteria(criteria);
        // Only whether any row matched matters, not which.
        return !DataAccessUtil.getInstance().get(query).isEmpty();
    }

    /** Names of the roles given to the user's accounts, in name order. */
    public List<String> getUserRolesForApi(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
        query.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "NAME"), true));
        List<String> roles = new ArrayList<>();
        for (Iterator<?> it = DataAccessUtil.getInstance().get(query).getRows("AaaRole"); it.hasNext(); ) {
            roles.add(((Row) it.next()).getString("NAME"));
        }
        return roles;
    }

    /** Puts the item first in the user's recent items; only the latest RECENT_ITEMS_LIMIT stay. */
    public void updateRecentItems2Call(Long entityId, String module, Long userId, String url, String title, String image) throws Exception {
        // With no user nothing is recorded.
        if (userId == null) {
            return;
        }
        Criteria userCrit = new Criteria(Column.getColumn("RecentItems", "USERID"), userId, 0);
        // Deleting the same entity and module first moves a revisited item to the top instead of
        // storing it twice.
        deleteRecentItems(entityId, userId, module);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("RecentItems");
        row.set("USERID", userId);
        row.set("MODULE", module);
        row.set("ENTITYID", entityId);
        row.set("URL", url);
        row.set("TITLE", title);
        row.set("IMAGE", image);
        // Access time in epoch milliseconds is what orders the list below.
        row.set("ACCESSEDTIME", System.currentTimeMillis());
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);

        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentItems"));
        query.addSelectColumn(Column.getColumn("RecentItems", "ITEMID"));
        query.setCriteria(userCrit);
        // Newest first, with ITEMID as a tie-break for items written in the same millisecond, so
        // which rows are kept does not depend on database order.
        query.addSortColumn(new SortColumn(Column.getColumn("RecentItems", "ACCESSEDTIME"), false));
        query.addSortColumn(new SortColumn(Column.getColumn("RecentItems", "ITEMID"), false));
        List<Long> old = new ArrayList<>();
        Iterator<?> it = DataAccessUtil.getInstance().get(query).getRows("RecentItems");
        for (int i = 0; it.hasNext(); i++) {
            Long id = ((Row) it.next()).getLong("ITEMID");
            // The index counts from 0, so indexes 0 to RECENT_ITEMS_LIMIT - 1 stay. For example,
            // with 12 rows after the insert, the two oldest, at indexes 10 and 11, are collected.
            if (i >= RECENT_ITEMS_LIMIT) {
                old.add(id);
            }
        }
        if (!old.isEmpty()) {
            // All surplus rows are removed in one delete, matched by their collected ids.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RecentItems", "ITEMID"), old.toArray(), 8));
        }
    }

    /** Removes the entity from the user's recent items of that module (from everyone's when the user is null). */
    public void deleteRecentItems(Long entityId, Long userId, String module) throws Exception {
        // With a null userId the user criterion is left out, so the entity is removed from every
        // user's list for that module.
        Criteria criteria = new Criteria(Column.getColumn("RecentItems", "ENTITYID"), entityId, 0)
                .and(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, 0));
        if (userId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("RecentItems", "USERID"), userId, 0));
        }
        DataAccessUtil.getInstance().delete(criteria);
    }

    /** Characters an HTML field keeps in the database before the rest moves to an attachment. */
    public long getDescriptionSize() throws Exception {
        // A setting that is not a whole number makes parseLong throw NumberFormatException.
        return Long.parseLong(setting("DESCRIPTION_SIZE", "Request", "65535"));
    }

    /** The active UDF definitions (ColumnAliases rows) of this UDF table and its "_Multi" table, in definition order. */
    public DataObject getUDFDO(String udfTableName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // The array of two names lets rows of either the base UDF table or its _Multi table match;
        // aliases that are not UDFs, or are inactive, are left out.
        query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), new String[]{udfTableName, udfTableName + "_Multi"}, 0, false)
                .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, 0))
                .and(new Criteria(Column.getColumn("ColumnAliases", "INACTIVE"), Boolean.FALSE, 0)));
        query.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), true));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The address users reach the server at: setting SERVER_URL (category SERVER_SETTINGS). */
    public String getSDWebUrlWithProtocol() throws Exception {
        // The default is built from the system property sdp.port on each call and is used only
        // when the setting is missing.
        return setting("SERVER_URL", "SERVER_SETTINGS", "http://localhost:" + System.getProperty("sdp.port", "8080"));
    }

    public String getServerHomeDir() {
        return SDDataManager.getInstance().getRootDir();
    }

    /** Root of the attachment folders: setting ATTACHMENT_PATH (category Attachments), default the server home. */
    public String getAttachmentPath() throws Exception {
        // getServerHomeDir is evaluated before the lookup, even when the setting exists.
        return setting("ATTACHMENT_PATH", "Attachments", getServerHomeDir());
    }

    /** "" outside a helpdesk, otherwise the helpdesk id and a separator, to prefix a folder name. */
    public String getPortalBasedPath() {
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        // For example, helpdesk 5 gives "5" followed by File.separator, ready to have a folder
        // name appended.
        return helpdesk == null ? "" : helpdesk + File.separator;
    }

    /**
     * Shared by the settings getters, so each one only supplies its name, category and default.
     */
    private static String setting(String name, String category, String defaultValue) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, category, defaultValue);
    }
}
