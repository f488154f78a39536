/*
 * Leads from a user to his API keys in two steps: getLoginID finds the user's login id, and the
 * caller passes it to getTechnicianKeyInfo to read the key rows for that login. Both are
 * single-column lookups through DataAccessUtil.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The API keys (TechnicianKeyDefinition rows) of logins. */
public class TechnicianKeyUtil {

    private static final TechnicianKeyUtil INSTANCE = new TechnicianKeyUtil();

    public static TechnicianKeyUtil getInstance() {
        return INSTANCE;
    }

    /** The login of the user, or null when he has none. */
    public Long getLoginID(Long userId) throws Exception {
        // The AaaLogin row found for the user supplies LOGIN_ID, the column that
        // TechnicianKeyDefinition rows are matched on below.
        Row login = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)).getRow("AaaLogin");
        return login == null ? null : login.getLong("LOGIN_ID");
    }

    /** The login's technician key row; empty when no key was generated for it. */
    public DataObject getTechnicianKeyInfo(Long loginId) throws Exception {
        // The whole DataObject is returned, so callers can read every column of the key row.
        return DataAccessUtil.getInstance().get("TechnicianKeyDefinition", new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, 0));
    }
}
