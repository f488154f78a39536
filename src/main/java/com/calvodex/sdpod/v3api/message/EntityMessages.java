/*
 * Collects the failures of one entity or list as JSON messages and turns them into the
 * response_status object. addFailure is called once per failure, and getResponseStatus and
 * getFirstErrorCode read the result afterwards.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The failures collected while serving one entity or list; they become the "messages" of
 * response_status.
 */
public class EntityMessages {

    private final JSONArray failures = new JSONArray();
    /**
     * Stays 0 until the first failure, then keeps that failure's code even as later ones are
     * added.
     */
    private int firstErrorCode;

    public void addFailure(Exception e) {
        JSONObject message = new JSONObject();
        // Exceptions other than SDPAPIException are reported with the generic code 4000.
        int code = 4000;
        if (e instanceof SDPAPIException) {
            SDPAPIException se = (SDPAPIException) e;
            code = se.getErrorCode();
            if (se.getField() != null) {
                message.put("field", se.getField());
            }
            if (se.getDetails() != null) {
                for (String key : se.getDetails().keySet()) {
                    // A detail never replaces "field", and the status_code, type and message put
                    // below always overwrite any detail of the same name.
                    if (!message.has(key)) {
                        message.put(key, se.getDetails().get(key));
                    }
                }
            }
        }
        message.put("status_code", code);
        message.put("type", MessageType.FAILED.getStatus());
        // Only API failures carry their own text; other failures keep their details in the log.
        message.put("message", e instanceof SDPAPIException && e.getMessage() != null ? e.getMessage() : SDPAPIUtil.getI18NString("sdp.api.errorcode.4000"));
        if (failures.isEmpty()) {
            firstErrorCode = code;
        }
        failures.put(message);
    }

    public boolean hasFailures() {
        return !failures.isEmpty();
    }

    /** Code of the first failure, 0 when there is none. */
    public int getFirstErrorCode() {
        return firstErrorCode;
    }

    /** {"status_code", "status", "messages"}: 2000/success or 4000/failed with the failures. */
    public JSONObject getResponseStatus() {
        JSONObject status = new JSONObject();
        boolean failed = hasFailures();
        status.put("status_code", failed ? 4000 : 2000);
        status.put("status", (failed ? MessageType.FAILED : MessageType.SUCCESS).getStatus());
        if (failed) {
            // The messages are a copy parsed from the collected text, so changing the returned
            // object leaves the collected failures as they were.
            status.put("messages", new JSONArray(failures.toString()));
        }
        return status;
    }
}
