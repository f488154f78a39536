/*
 * Overrides only getParameter, so getParameterMap, getParameterValues and getParameterNames still
 * answer from the wrapped request.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** The request with the given parameters in place of its own; everything else reaches the wrapped request. */
public class SDPAPIServletRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, String[]> parameters;

    public SDPAPIServletRequestWrapper(HttpServletRequest request, Map<String, String[]> parameters) {
        super(request);
        this.parameters = parameters;
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        // A name missing from the map, or mapped to an empty array, gives null; several values
        // give the first.
        return values == null || values.length == 0 ? null : values[0];
    }
}
