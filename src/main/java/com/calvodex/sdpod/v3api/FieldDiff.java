/*
 * Immutable record of one field change, fixed at construction and only read back through the
 * getters.
 */
package com.calvodex.sdpod.v3api;

/**
 * One changed field: its name (or column name), the UDF holder for dynamic fields, the old and
 * the new value.
 */
public class FieldDiff {

    private final String fieldOrColName;
    private final String udfHolder;
    private final Object oldValue;
    private final Object newValue;

    /**
     * This form leaves the UDF holder null, which marks a change to a field outside any holder;
     * the four-argument form names the holder of a dynamic field.
     */
    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
        this(fieldOrColName, null, oldValue, newValue);
    }

    public FieldDiff(String fieldOrColName, String udfHolder, Object oldValue, Object newValue) {
        this.fieldOrColName = fieldOrColName;
        this.udfHolder = udfHolder;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldOrColName() {
        return fieldOrColName;
    }

    public String getUdfHolder() {
        return udfHolder;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
