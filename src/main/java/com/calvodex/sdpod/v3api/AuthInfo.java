package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What is being authorized: entity, operation (and named operation), navigation and, for updates,
 * the bean before the change.
 */
public class AuthInfo {

    public Entity entity;
    public EntityOperation operation;
    public String operationName;
    public NavigationInfo navigationInfo;
    public boolean fromClient;
    public EntityBeanObject oldBean;
    public EntityOperation originalEntityOperation;

    public AuthInfo(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean fromClient) {
        this.entity = entity;
        this.operation = operation;
        this.navigationInfo = navigationInfo;
        this.operationName = operationName;
        this.fromClient = fromClient;
    }
}
