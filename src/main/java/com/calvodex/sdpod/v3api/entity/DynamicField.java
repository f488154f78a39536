/*
 * Builds a user-defined field from its definition and attaches it to its holder field's entity.
 * The category name and the allowed-values rule are derived once in the constructor and are only
 * read afterwards. The rule is either parsed from the stored "criteria" text or built here for
 * option-based selectables. Anything other than a JSON object or array is rejected.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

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
    private final Object criteria;
    private final String category;

    public DynamicField(Field udfHolder, JSONObject definition, Long id) {
        super(udfHolder.getEntity(), definition);
        this.udfHolder = udfHolder;
        JSONObject info = definition.optJSONObject("additional_info");
        JSONObject cat = info == null ? null : info.optJSONObject("category");
        // Null unless additional_info.category.name is present.
        this.category = cat == null ? null : cat.optString("name", null);
        String rule = definition.optString("criteria", null);
        if (rule == null || rule.isBlank()) {
            // Option-based selectables, with no entity or the option entity, offer the options of
            // this field (or of the field it reuses).
            boolean options = isSelectable() && (getRefEntityName() == null || getRefEntity() == ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(this));
            // A field with id 7 and no refer_field_id gets
            // {"field":"udf_field","condition":"is","value":7}. When refer_field_id is present,
            // its value takes the place of 7.
            this.criteria = options ? new JSONObject().put("field", "udf_field").put("condition", "is").put("value", definition.optLong("refer_field_id", id)) : null;
        } else {
            // JSONTokener accepts any JSON value, so a bare number or word parses too; the check
            // below turns those into an IllegalArgumentException.
            this.criteria = new JSONTokener(rule).nextValue();
        }
        if (criteria != null && !(criteria instanceof JSONObject) && !(criteria instanceof JSONArray)) {
            throw new IllegalArgumentException("criteria of " + definition.optString("name") + " is no rule");
        }
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }

    public Field getUdfHolder() {
        return udfHolder;
    }

    /**
     * The rule narrowing the allowed values: the stored one, for option-based selectables the
     * field's options, else null. A JSONObject, JSONArray or null.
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
