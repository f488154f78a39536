/*
 * Exposes one shared instance of the servicedesk DataAccessUtil subclass, which the v3 helpers
 * call for their get queries.
 */
package com.calvodex.sdpod.v3api.utils;

/** Data access for the v3 API: the same as com.adventnet.servicedesk.utils.DataAccessUtil. */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }
}
