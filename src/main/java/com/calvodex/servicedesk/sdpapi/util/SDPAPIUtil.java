/*
 * Looks up API users and decides whether a requester may use the mobile apps and the API.
 * getUserIdForUserDomainNames turns a login name and domain into a user id through the login row.
 * canRequesterAccessMobileApp takes that id, first requires a PortalUsers row, and then lets only
 * requesters be restricted.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

public class SDPAPIUtil {

    /**
     * Eagerly created single instance; the class holds no state, so all callers share it.
     */
    private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();

    public static SDPAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The user of the login with this name in this domain (see AuthDBUtil.getLoginRow), or null. */
    public Long getUserIdForUserDomainNames(String loginName, String domainName) throws Exception {
        Row login = AuthDBUtil.getLoginRow(loginName, domainName);
        // A login row without a USER_ID value also yields null here.
        return login == null ? null : login.getLong("USER_ID");
    }

    /**
     * Null for technicians (no restriction); for requesters, whether the mobile apps and the API are
     * allowed to them. A user of no helpdesk gets an exception "You don't have access to any instance.".
     */
    public Boolean canRequesterAccessMobileApp(Long userId) throws Exception {
        // The PortalUsers check runs before the technician check, so a user without any
        // PortalUsers row gets the exception even when they are a technician.
        if (DataAccessUtil.getInstance().get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0)).isEmpty()) {
            throw new Exception("You don't have access to any instance.");
        }
        // Tri-state result: null means no restriction, while TRUE or FALSE is the global requester
        // setting and does not depend on this user.
        return ServiceDeskUtil.getInstance().isTechnician(userId) ? null : AuthenticationUtil.isApiAllowedForRequester();
    }
}
