package com.calvodex.common.util;

/**
 * One row of SDModule: a module named after its entity, with its parent module.
 */
public class SDModuleDetail {

    private final Long id;
    private final String name;
    private final Long parentId;

    public SDModuleDetail(Long id, String name, Long parentId) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getParentId() {
        return parentId;
    }
}
