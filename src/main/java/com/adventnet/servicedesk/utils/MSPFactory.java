/*
 * Gives two shared helper objects through static getters that always return the same instances,
 * one for account lookups and one for desk settings. The account helper joins three tables to find
 * the accounts reachable from a user's departments, and reads the organization account from a
 * setting. The desk helper reads a feature flag. Settings are fetched through GlobalConfigUtil
 * under category MSP.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MSP (managed service provider) helpers. Used only under an MSP licence, which the licensing
 * stand-in never grants.
 */
public class MSPFactory {

    private static final Logger LOGGER = Logger.getLogger(MSPFactory.class.getName());
    private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();
    private static final MSPDeskUtil DESK_UTIL = new MSPDeskUtil();

    public static AccountUtil getAccountUtil() {
        return ACCOUNT_UTIL;
    }

    public static MSPDeskUtil getMSPDeskUtil() {
        return DESK_UTIL;
    }

    public static class AccountUtil {

        /** Ids of the accounts of the sites of the user's departments (a fresh, read-only copy). */
        public Set<Long> getUserAccounts_ReadOnly(Long userId) throws Exception {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The joins go from AccountSiteMapping to DepartmentDefinition by site and then to
            // UserDepartment by department, so only accounts mapped to a site of one of the user's
            // departments come back.
            query.addJoin(new Join("AccountSiteMapping", "DepartmentDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DepartmentDefinition", "UserDepartment", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, 0));
            // The LinkedHashSet keeps an account once even when several departments reach it;
            // Set.copyOf then returns an unmodifiable set, whose iteration order is not guaranteed
            // to follow the order of insertion.
            Set<Long> accounts = new LinkedHashSet<>();
            for (Iterator<?> it = DataAccessUtil.getInstance().get(query).getRows("AccountSiteMapping"); it.hasNext(); ) {
                accounts.add(((Row) it.next()).getLong("ACCOUNTID"));
            }
            return Set.copyOf(accounts);
        }

        /** The account of the MSP's own organization: setting MSP_ORGANIZATION_ACCOUNT (category MSP). */
        public Long getMSPOrganization() throws Exception {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("MSP_ORGANIZATION_ACCOUNT", "MSP");
            // An unset and an empty setting both give null; a value that is not a number makes
            // Long.valueOf throw NumberFormatException.
            return value == null || value.isEmpty() ? null : Long.valueOf(value);
        }
    }

    public static class MSPDeskUtil {

        /** Setting DEFAULT_CAB_FEATURE (category MSP), default false; unreadable gives false. */
        public boolean isDefaultCABFeatureEnabled() {
            try {
                // parseBoolean is true only for "true" in any letter case, so a missing (null)
                // setting or any other text counts as disabled.
                return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_CAB_FEATURE", "MSP"));
            } catch (Exception e) {
                // The failure is logged and read as disabled, so callers get false instead of an
                // exception.
                LOGGER.log(Level.SEVERE, "Could not read DEFAULT_CAB_FEATURE", e);
                return false;
            }
        }
    }
}
