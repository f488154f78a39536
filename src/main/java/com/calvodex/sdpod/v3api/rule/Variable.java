/*
 * Holds the name of the field a rule condition tests; the name is fixed at construction and read
 * back through getName.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * The field a condition tests, by its API name; "owner.name" names a field of a referenced entity.
 */
public class Variable {

    private final String name;

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
