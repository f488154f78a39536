/*
 * Looks up a UDF holder field's dynamic fields through the handler of the entity that owns the
 * field, so callers need no handler of their own.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;

import java.util.Map;

/**
 * Dynamic fields of a UDF holder field, as the holder entity's handler reads them (cached there
 * per entity and holder).
 */
public class UDFValueHandler {

    static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        APIHandler handler = udfHolder.getEntity().getHandlerInstance();
        // If the entity's handler is not a DefaultEntityHandler, a fresh DefaultEntityHandler is
        // built for that entity.
        DefaultEntityHandler entityHandler = handler instanceof DefaultEntityHandler ? (DefaultEntityHandler) handler : new DefaultEntityHandler(udfHolder.getEntity());
        return entityHandler.getDynamicFields(udfHolder);
    }
}
