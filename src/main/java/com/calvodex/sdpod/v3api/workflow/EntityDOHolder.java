package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The entity a rule is evaluated for, with its record's DataObject and id when there is one.
 */
public class EntityDOHolder {

    private final Entity entity;
    private final DataObject dataObject;
    private final Long entityId;

    public EntityDOHolder(Entity entity, DataObject dataObject, Long entityId) {
        this.entity = entity;
        this.dataObject = dataObject;
        this.entityId = entityId;
    }

    public Entity getEntity() {
        return entity;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public Long getEntityId() {
        return entityId;
    }
}
