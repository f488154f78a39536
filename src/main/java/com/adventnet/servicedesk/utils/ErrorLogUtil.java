/*
 * Records application events as SystemLog rows through DataAccessUtil.add, stamped with the
 * current API user and time. Callers need not handle errors, because any failure ends in the
 * logger instead of reaching them.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorLogUtil {

    private static final Logger LOGGER = Logger.getLogger(ErrorLogUtil.class.getName());
    private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

    public static ErrorLogUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Writes one SystemLog row, by the user of the current API call. Level and action are the
     * caller's codes (action 1 add, 2 update, 3 delete, 0 other). A failure to write is only logged.
     */
    public void populateSystemLog(String module, String subModule, String message, String cause, int level, int action) {
        try {
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("SystemLog");
            row.set("MODULE", module);
            row.set("SUBMODULE", subModule);
            row.set("MESSAGE", message);
            row.set("CAUSE", cause);
            row.set("LOGLEVEL", level);
            row.set("ACTION", action);
            // The user is taken from the API context of the current call, so callers do not pass
            // it.
            row.set("USERID", APIContext.getLoggedInUserId());
            row.set("CREATEDTIME", System.currentTimeMillis());
            dobj.addRow(row);
            // add inserts this single row in its own transaction and drops the cached SystemLog
            // entries.
            DataAccessUtil.getInstance().add(dobj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not write the system log " + message, e);
        }
    }
}
