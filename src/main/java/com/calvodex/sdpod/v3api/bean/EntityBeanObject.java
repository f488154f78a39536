/*
 * A JSONObject with accessors that take a Field. These resolve the field through holderOf, so a
 * field with a group is read and written inside that group's nested object when the object exists,
 * and at the top level otherwise. getEntityBeanObject upgrades nested plain objects to beans in
 * place, so later lookups return the same instance.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * The JSON form of one record: field names (lower case) to values; references are objects with
 * "id" and the referenced record's partial fields, collections are arrays.
 */
public class EntityBeanObject extends JSONObject {

    public EntityBeanObject() {
        super();
    }

    public EntityBeanObject(String json) {
        super(json);
    }

    public Long getId() {
        // Null when "id" is missing or JSON null; a value that optLong cannot parse gives 0.
        return has("id") && !isNull("id") ? optLong("id") : null;
    }

    /** The value of the field, under its UDF holder's object for dynamic fields. */
    public Object get(Field field) {
        return holderOf(field).opt(field.getName());
    }

    public boolean isNull(Field field) {
        return holderOf(field).isNull(field.getName());
    }

    public String optString(Field field) {
        return holderOf(field).optString(field.getName());
    }

    public EntityBeanObject put(Field field, Object value) {
        // A Java null is stored as JSONObject.NULL, so the key stays present and isNull reports
        // true.
        holderOf(field).put(field.getName(), value == null ? JSONObject.NULL : value);
        return this;
    }

    /** The nested object under key as a bean (replacing a plain JSONObject), or null. */
    public EntityBeanObject getEntityBeanObject(String key) {
        Object value = opt(key);
        if (value instanceof EntityBeanObject) {
            return (EntityBeanObject) value;
        }
        if (value instanceof JSONObject) {
            // The copy is made through the JSON text and replaces the original, so edits made
            // through the returned bean show up in this object.
            EntityBeanObject bean = new EntityBeanObject(value.toString());
            put(key, bean);
            return bean;
        }
        return null;
    }

    private JSONObject holderOf(Field field) {
        String holder = field.getGroup();
        // When the group's object is missing, the field falls back to the top level, and a put
        // then writes it there.
        if (holder != null && optJSONObject(holder) != null) {
            return getJSONObject(holder);
        }
        return this;
    }
}
