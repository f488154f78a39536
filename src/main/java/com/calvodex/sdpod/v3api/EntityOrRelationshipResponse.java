/*
 * Builds the JSON body of one entity response. Data, messages and allowed values are collected
 * through setters and add methods, and getResultJSON then assembles them. Sections that were never
 * filled are left out, and response_status is always added from the messages. Subclasses can add
 * keys through addExtra before the status is written.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import org.json.JSONObject;

/**
 * The v3 body of one entity (or relationship): {"<name>": data, "response_status": {...}} plus
 * the allowed values gathered for its fields.
 */
public class EntityOrRelationshipResponse {

    protected final String name;
    protected Object data;
    protected EntityMessages messages = new EntityMessages();
    private JSONObject allowedValues;
    private JSONObject allowedValuesListInfo;

    public EntityOrRelationshipResponse(String name) {
        this.name = name;
    }

    public Object getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void addMessages(EntityMessages messages) {
        // Replaces the held messages object instead of merging into it.
        this.messages = messages;
    }

    public EntityMessages getMessages() {
        return messages;
    }

    /** holder: the UDF holder the field belongs to, or null. */
    public void addAllowedValues(String fieldName, AllowedValues values, String holder) {
        if (allowedValues == null) {
            allowedValues = new JSONObject();
        }
        JSONObject target = allowedValues;
        // With a holder the field sits one level down: field f under holder h gives {"h": {"f":
        // {"values": [...]}}}, and without a holder {"f": {"values": [...]}}. A second call for
        // the same field and holder replaces the first.
        if (holder != null) {
            target = allowedValues.optJSONObject(holder);
            if (target == null) {
                target = new JSONObject();
                allowedValues.put(holder, target);
            }
        }
        JSONObject entry = new JSONObject().put("values", values.getValues());
        if (values.getImageToken() != null) {
            entry.put("image_token", values.getImageToken());
        }
        target.put(fieldName, entry);
    }

    public void addListInfoForAllowedValues(String fieldName, ListInfo info) {
        if (allowedValuesListInfo == null) {
            allowedValuesListInfo = new JSONObject();
        }
        // Keyed by field name like the allowed values, but always flat, with no holder level.
        allowedValuesListInfo.put(fieldName, info.getListInfo());
    }

    public MessageType getFinalStatus() {
        // Any failure among the messages makes the whole response FAILED.
        return messages.hasFailures() ? MessageType.FAILED : MessageType.SUCCESS;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = new JSONObject();
        if (data != null) {
            result.put(name, data);
        }
        if (allowedValues != null) {
            result.put("allowed_values", allowedValues);
        }
        if (allowedValuesListInfo != null) {
            result.put("allowed_values_list_info", allowedValuesListInfo);
        }
        addExtra(result);
        // response_status is written after addExtra, so a subclass that puts the same key has it
        // overwritten.
        result.put("response_status", messages.getResponseStatus());
        return result;
    }

    /**
     * Does nothing here; subclasses override it to add keys to the result.
     */
    protected void addExtra(JSONObject result) {
    }
}
