/*
 * Carries what one call needs: the target entity, an optional record id, the parsed input JSON,
 * the other request parameters and the list options. Only the id can change after construction: it
 * can be set once an add has created a record, so that later steps read the new id.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The input of one v3 call: the entity and id it targets, the parsed input_data JSON, the other
 * request parameters and the list_info.
 */
public class InputData {

    private final Entity entity;
    private Long entityId;
    private final JSONObject inputJSON;
    private final Map<String, Object> params;
    private final ListInfo listInfo;

    public InputData(Entity entity, ListInfo listInfo) {
        // Calls without an id or body get a fresh, empty, mutable parameter map, so getParams
        // never returns null for this form.
        this(entity, null, null, new HashMap<>(), listInfo);
    }

    public InputData(Entity entity, Long entityId, JSONObject inputJSON, Map<String, Object> params, ListInfo listInfo) {
        this.entity = entity;
        this.entityId = entityId;
        this.inputJSON = inputJSON;
        this.params = params;
        this.listInfo = listInfo;
    }

    public Entity getEntity() {
        return entity;
    }

    public Long getEntityId() {
        return entityId;
    }

    /** The id of the record being served: the requested one, or the one just added. */
    public Long getCurrentEntityID() {
        // Reads the same field as getEntityId, so after setEntityId both return the new id.
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public ListInfo getListInfo() {
        return listInfo;
    }

    /** The "context" request parameter (e.g. "reports"), or null. */
    public String getContextParam() {
        Object context = params.get("context");
        // Any value type is accepted and turned into text with toString.
        return context == null ? null : context.toString();
    }
}
