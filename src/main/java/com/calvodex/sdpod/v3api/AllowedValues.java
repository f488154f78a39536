/*
 * Pairs the JSON array of allowed values, fixed at construction, with an optional image token that
 * can be set later. EntityOrRelationshipResponse copies both into its allowed_values output and
 * adds image_token only when the token is not null.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;

/**
 * The values a reference field may take, as partial records of the referenced entity.
 */
public class AllowedValues {

    private final JSONArray values;
    private String imageToken;

    public AllowedValues(JSONArray values) {
        this.values = values;
    }

    public JSONArray getValues() {
        return values;
    }

    public void setImageToken(String imageToken) {
        this.imageToken = imageToken;
    }

    public String getImageToken() {
        return imageToken;
    }
}
