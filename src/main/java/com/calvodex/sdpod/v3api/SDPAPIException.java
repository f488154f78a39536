/*
 * Holds an error code plus an optional field name and details object. The Exception message is
 * fixed at construction, either from the details or from a localized text looked up through
 * SDPAPIUtil. The shorter code-based constructors all delegate to the three-argument one.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * A v3 API failure: an error code (4000 generic, 4001 invalid value, 4002 unauthorized, 4004 not
 * found, 4007 invalid url or operation, 4012 mandatory missing, 4018 limit, 4510 method disabled),
 * the field it concerns and extra details (their "message" replaces the default text).
 */
public class SDPAPIException extends Exception {

    private final int errorCode;
    private final String field;
    private final JSONObject details;

    public SDPAPIException(int errorCode) {
        this(errorCode, null, null);
    }

    public SDPAPIException(int errorCode, JSONObject details) {
        this(errorCode, null, details);
    }

    public SDPAPIException(int errorCode, String field) {
        this(errorCode, field, null);
    }

    public SDPAPIException(int errorCode, String field, JSONObject details) {
        // A "message" key in details wins, even when it is empty. Otherwise the lookup key is
        // built from the code: 4012 looks up "sdp.api.errorcode.4012".
        super(details != null && details.has("message") ? details.optString("message") : SDPAPIUtil.getI18NString("sdp.api.errorcode." + errorCode));
        this.errorCode = errorCode;
        this.field = field;
        this.details = details;
    }

    public SDPAPIException(String messageKey, int errorCode) {
        // Here the caller picks the message key directly, and field and details stay null.
        super(SDPAPIUtil.getI18NString(messageKey));
        this.errorCode = errorCode;
        this.field = null;
        this.details = null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getField() {
        return field;
    }

    public JSONObject getDetails() {
        return details;
    }
}
