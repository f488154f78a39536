/*
 * Strips "_template" from a template entity's name to name the entity it templates, so
 * "request_template" gives "request", and a name without the suffix comes back whole.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of template entities ("<entity>_template"): they carry the fields of the entity they
 * template.
 */
public class TemplateHandler extends DefaultEntityHandler {

    public TemplateHandler(Entity entity) {
        super(entity);
    }

    public String getEntityNameForTemplate() {
        String name = entity.getName();
        return name.endsWith("_template") ? name.substring(0, name.length() - "_template".length()) : name;
    }
}
