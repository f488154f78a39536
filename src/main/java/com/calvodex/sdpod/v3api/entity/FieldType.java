/*
 * Maps the free-text type of a field definition to a value kind and never returns null.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * Value kinds of entity fields, read from a field definition's "type" (case-insensitive).
 */
public enum FieldType {
    STRING, LONG, INT, DOUBLE, BOOLEAN, DATE, DATETIME, HTML, PASSWORD, REFERED_FIELD, MULTI_SELECT;

    /** Unknown or missing types are STRING; "date_time" is DATETIME. */
    public static FieldType of(String type) {
        if (type == null) {
            return STRING;
        }
        // Example: " date_time " trims and uppercases to DATE_TIME and becomes DATETIME. A name
        // that matches no constant, such as "text", falls through to STRING.
        String name = type.trim().toUpperCase().replace("DATE_TIME", "DATETIME");
        for (FieldType t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return STRING;
    }
}
