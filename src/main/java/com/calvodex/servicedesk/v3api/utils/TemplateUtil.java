/*
 * Maps a template entity to the module id of the entity it templates, via its TemplateHandler and
 * CustomModuleUtil.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

/**
 * Templates and the entities they template.
 */
public class TemplateUtil {

    /**
     * The module id of the entity that a template entity templates; null when the entity is no
     * template or that entity has no module.
     */
    public static Long getTemplatingEntityId(String templateEntityName) throws Exception {
        Entity entity = Entity.getByName(templateEntityName);
        // Only an entity whose handler is a TemplateHandler counts as a template; the handler
        // names the templated entity whose module is looked up.
        if (entity == null || !(entity.getHandlerInstance() instanceof TemplateHandler)) {
            return null;
        }
        SDModuleDetail module = CustomModuleUtil.getModuleDetails(((TemplateHandler) entity.getHandlerInstance()).getEntityNameForTemplate());
        return module == null ? null : module.getId();
    }
}
