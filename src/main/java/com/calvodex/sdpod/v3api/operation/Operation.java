/*
 * Holds an operation's allowed roles, replacing a null list with an empty one so that getRoles
 * never returns null.
 */
package com.calvodex.sdpod.v3api.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation an entity offers (from the "operations" of its definition) with the roles allowed
 * to call it; no roles means anyone authorized for the entity.
 */
public class Operation {

    private final List<String> roles;

    public Operation(List<String> roles) {
        // A given list is kept as it is, not copied.
        this.roles = roles == null ? new ArrayList<>() : roles;
    }

    public List<String> getRoles() {
        return roles;
    }
}
