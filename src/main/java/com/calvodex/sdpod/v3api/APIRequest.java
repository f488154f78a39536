/*
 * Carries one API call as public fields that handlers read and fill in as the call proceeds, from
 * the entity, id and operation, through input and navigation, to the response and result.
 * getInstance builds an in-process request from the input data and from the user in the current
 * thread's API context.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One v3 call: entity, id, operation (with the named convenience operation, if any), input and,
 * once handled, its result.
 */
public class APIRequest {

    /** How the request reached the handler. */
    public static class RequestPolicy {
        public boolean fromClient;
        public boolean skipAuthorization;
    }

    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public String reqPath;
    public Long userId;
    public AuthInfo authInfo;
    public EntityOrRelationshipResponse er;
    public APIResult result;
    /**
     * Created along with the request, so requestPolicy is never null at first; both flags start
     * false until getInstance or another builder sets them.
     */
    public RequestPolicy requestPolicy = new RequestPolicy();
    /** Values that in-process callers attach to a request; never filled from the client. */
    public final Map<String, Object> transientValues = new HashMap<>();

    /**
     * A request built in-process (internalCall true skips the authorization of the caller, who
     * has already been authorized). The user is the one of the current API context.
     */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean internalCall, EntityOperation operation) {
        APIRequest request = new APIRequest();
        request.inputData = inputData;
        // Entity and id are taken from inputData, which therefore must not be null.
        request.entity = inputData.getEntity();
        request.entityId = inputData.getEntityId();
        request.navigationInfo = navigationInfo;
        request.operation = operation;
        // The user is read from APIContext at this moment, so the request has to be built on the
        // thread serving the call; it is null when no user is set there.
        request.userId = APIContext.getLoggedInUserId();
        // Here the two flags are always opposite: an internal call is neither from the client nor
        // authorized again.
        request.requestPolicy.fromClient = !internalCall;
        request.requestPolicy.skipAuthorization = internalCall;
        return request;
    }

    public Object getTransientValue(String key) {
        // Null when the key was never set.
        return transientValues.get(key);
    }

    /** Nothing here builds a bulk request. */
    public boolean isBulkOperation() {
        return false;
    }
}
