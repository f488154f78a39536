/*
 * Base of the v3 handlers. The license check keys on the request entity's name, so
 * apiRequest.entity must be set before the dispatcher asks it.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Serves v3 calls; handleAPICall leaves the outcome in apiRequest.result.
 */
public abstract class APIHandler {

    public abstract void handleAPICall(APIRequest apiRequest) throws Exception;

    /** Asked by the dispatcher before handleAPICall. */
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        return SDPAPIUtil.validateLicenseForEntity(apiRequest.entity.getName());
    }
}
