/*
 * Lets rule code pass an entity together with its record's DataObject and id as one argument,
 * which EntityRuleValidator's constructor accepts.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The entity a rule is evaluated for, with its record's DataObject and id when there is one;
 * no line reads them back, so it keeps none.
 */
public class EntityDOHolder {

    public EntityDOHolder(Entity entity, DataObject dataObject, Long entityId) {
    }
}
