/*
 * Immutable holder for the id of one module row; the constructor does not check the id, so it may
 * be null.
 */
package com.calvodex.common.util;

/**
 * One row of SDModule: a module named after its entity.
 */
public class SDModuleDetail {

    private final Long id;

    public SDModuleDetail(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
