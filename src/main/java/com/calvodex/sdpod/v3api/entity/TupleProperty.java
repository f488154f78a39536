/*
 * Holds a collection field's entry limit, read once from its definition. A definition without
 * "maximum_limit" gives 50.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A limit on the number of entries of a collection field ("tuple_properties" of its definition).
 */
public class TupleProperty {

    private final long maximumLimit;

    public TupleProperty(JSONObject definition) {
        this.maximumLimit = definition.optLong("maximum_limit", 50);
    }

    public long getMaximumLimit() {
        return maximumLimit;
    }
}
