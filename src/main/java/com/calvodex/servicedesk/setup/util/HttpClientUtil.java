/*
 * Reads the outgoing proxy from GlobalConfig. fetchProxyDetails returns a map only when a host is
 * stored and adds the other keys one by one. Any read or parse failure is logged and turned into
 * null, so callers only ever see a map or null.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Outgoing HTTP connection settings.
 */
public class HttpClientUtil {

    private static final Logger LOGGER = Logger.getLogger(HttpClientUtil.class.getName());

    private static final String PROXY_CATEGORY = "PROXY_SETTINGS";

    /**
     * The stored proxy (GlobalConfig, category PROXY_SETTINGS: PROXY_HOST, PROXY_PORT,
     * PROXY_USERNAME, PROXY_PASSWORD) as keys proxyHost, proxyPort (Integer), proxyUsername,
     * proxyPassword, each key present only when its setting is (the caller copies the map with
     * Collectors.toMap, which refuses null values); null when no proxy host is stored or the
     * settings cannot be read.
     */
    public static HashMap<String, Object> fetchProxyDetails() {
        try {
            GlobalConfigUtil config = GlobalConfigUtil.getInstance();
            String host = config.getGlobalConfigValue("PROXY_HOST", PROXY_CATEGORY);
            // A blank host means there is no proxy, and the port and credentials are not read at
            // all.
            if (host == null || host.trim().isEmpty()) {
                return null;
            }
            HashMap<String, Object> proxy = new HashMap<>();
            proxy.put("proxyHost", host.trim());
            String port = config.getGlobalConfigValue("PROXY_PORT", PROXY_CATEGORY);
            if (port != null && !port.trim().isEmpty()) {
                // A non-numeric port such as "80a" makes Integer.valueOf throw, and the catch
                // below then returns null for the whole proxy, not just for its port.
                proxy.put("proxyPort", Integer.valueOf(port.trim()));
            }
            // Unlike the host and the port, the username and password are stored untrimmed.
            putIfSet(proxy, "proxyUsername", config.getGlobalConfigValue("PROXY_USERNAME", PROXY_CATEGORY));
            putIfSet(proxy, "proxyPassword", config.getGlobalConfigValue("PROXY_PASSWORD", PROXY_CATEGORY));
            return proxy;
        } catch (Exception ex) {
            // The exception is logged at warning level only; callers cannot tell an unreadable
            // setting from a missing proxy.
            LOGGER.log(Level.WARNING, "Cannot read the proxy settings", ex);
            return null;
        }
    }

    private static void putIfSet(HashMap<String, Object> proxy, String key, String value) {
        // A null or empty value leaves the key out entirely rather than mapping it to null or "".
        if (value != null && !value.isEmpty()) {
            proxy.put(key, value);
        }
    }
}
