package com.calvodex.servicedesk.sdpapi.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** The request with extra parameters laid over its own; everything else reaches the wrapped request. */
public class SDPAPIServletRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, String[]> parameters;

    public SDPAPIServletRequestWrapper(HttpServletRequest request, Map<String, String[]> extraParameters) {
        super(request);
        Map<String, String[]> all = new HashMap<>(request.getParameterMap());
        all.putAll(extraParameters);
        parameters = Collections.unmodifiableMap(all);
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameters;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }
}
