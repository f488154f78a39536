/*
 * Holds four separate per-thread values for the request in progress, each set and read through
 * static accessors. Nothing ties them together, so a caller can set the user without a request or
 * the other way round. The serving thread has to call clear when it finishes, because the values
 * otherwise stay on that thread.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Per-thread information about the v3 request being served: the request, the logged-in user,
 * the client address and agent. The servlet fills it and clears it after each request.
 */
public class APIContext {

    private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<Long> USER = new ThreadLocal<>();
    private static final ThreadLocal<String> CLIENT_IP = new ThreadLocal<>();
    private static final ThreadLocal<String> USER_AGENT = new ThreadLocal<>();

    public static APIRequest getAPIRequest() {
        return REQUEST.get();
    }

    public static void setAPIRequest(APIRequest apiRequest) {
        REQUEST.set(apiRequest);
    }

    public static Long getLoggedInUserId() {
        return USER.get();
    }

    public static void setLoggedInUserId(Long userId) {
        USER.set(userId);
    }

    public static String getClientIP() {
        return CLIENT_IP.get();
    }

    public static void setClientIP(String ip) {
        CLIENT_IP.set(ip);
    }

    public static String getUserAgent() {
        return USER_AGENT.get();
    }

    public static void setUserAgent(String agent) {
        USER_AGENT.set(agent);
    }

    public static NavigationInfo getNavigationInfo() {
        APIRequest request = REQUEST.get();
        // Navigation info is read from the stored request, so it is null until setAPIRequest has
        // been called on this thread.
        return request == null ? null : request.navigationInfo;
    }

    public static void clear() {
        // remove drops the thread's entries instead of leaving null values, so a thread reused for
        // another request starts with all four empty.
        REQUEST.remove();
        USER.remove();
        CLIENT_IP.remove();
        USER_AGENT.remove();
    }
}
