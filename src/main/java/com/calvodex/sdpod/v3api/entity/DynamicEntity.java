/*
 * Entity subtype that Entity.getEntities creates for every definition with "sub_module_id"; it
 * only adds that id and reports itself as dynamic.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity of a custom module. "sub_module_id" in its definition names the module whose
 * dynamic fields (with those of its parent modules) it carries.
 */
public class DynamicEntity extends Entity {

    private final Long subModuleId;

    public DynamicEntity(JSONObject definition) {
        super(definition);
        // getLong throws when the value cannot be read as a number.
        this.subModuleId = definition.has("sub_module_id") ? definition.getLong("sub_module_id") : null;
    }

    @Override
    public boolean isDynamicEntity() {
        return true;
    }

    public Long getSubModuleId() {
        return subModuleId;
    }
}
