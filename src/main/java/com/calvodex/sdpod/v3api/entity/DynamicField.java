package com.calvodex.sdpod.v3api.entity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A user-defined field read from ColumnAliases, inside its holder field. The definition has the
 * keys DefaultEntityHandler.getDynamicField writes; "criteria" is the stored rule text that
 * narrows the allowed values of a reference field.
 */
public class DynamicField extends Field {

    private final Field udfHolder;
    private final Long id;
    private final Object criteria;
    private final String category;

    public DynamicField(Field udfHolder, JSONObject definition, Long id) {
        super(udfHolder.getEntity(), definition);
        this.udfHolder = udfHolder;
        this.id = id;
        String rule = definition.optString("criteria", null);
        this.criteria = rule == null || rule.isBlank() ? null : new JSONTokener(rule).nextValue();
        if (criteria != null && !(criteria instanceof JSONObject) && !(criteria instanceof JSONArray)) {
            throw new IllegalArgumentException("criteria of " + definition.optString("name") + " is no rule");
        }
        JSONObject info = definition.optJSONObject("additional_info");
        JSONObject cat = info == null ? null : info.optJSONObject("category");
        this.category = cat == null ? null : cat.optString("name", null);
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }

    public Field getUdfHolder() {
        return udfHolder;
    }

    /**
     * The ColumnAliases id.
     */
    public Long getId() {
        return id;
    }

    /**
     * The stored rule: JSONObject, JSONArray or null.
     */
    public Object getCriteria() {
        return criteria;
    }

    /**
     * Name of the field's additional-field category; null for legacy fields.
     */
    public String getCategory() {
        return category;
    }
}
