/*
 * Plain holder with public fields; both start null and stay null unless a handler assigns them.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * What is being authorized. Only the fields the handler sets for updates are kept: the bean
 * before the change and the original operation.
 */
public class AuthInfo {

    public EntityBeanObject oldBean;
    public EntityOperation originalEntityOperation;
}
