/*
 * Exposes one shared instance of DataAccessUtil's behaviour under its own type, adding nothing to
 * the inherited methods.
 */
package com.adventnet.servicedesk.utils;

/** Data access for the application's resources: the same as DataAccessUtil. */
public class ResourcesUtil extends DataAccessUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }
}
