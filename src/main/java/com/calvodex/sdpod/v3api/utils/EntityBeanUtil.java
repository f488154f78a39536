/*
 * Loads a record's current bean by delegating to its entity's handler.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

public class EntityBeanUtil {

    /** The current bean of the record, as its entity's handler reads it. */
    public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
        // The handler must be a PreDefaultEntityHandler; any other type fails the cast with
        // ClassCastException.
        return ((PreDefaultEntityHandler) entity.getHandlerInstance()).get(id);
    }
}
