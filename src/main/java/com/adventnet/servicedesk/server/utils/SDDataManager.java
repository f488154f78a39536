/*
 * Answers two server-wide questions: where the server home directory is, taken from a system
 * property and made absolute against the working directory, and whether the demo-build setting is
 * on in global configuration.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.File;

/**
 * Server-wide facts: the server home directory and whether this is a demo build.
 */
public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    private SDDataManager() {
    }

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * The server home: system property {@code sdp.home}, default {@code sdp-home} under the
     * working directory, as an absolute path.
     */
    public String getRootDir() {
        return new File(System.getProperty("sdp.home", "sdp-home")).getAbsolutePath();
    }

    /**
     * A demo build is one whose setting DEMO_BUILD (category SERVER_SETTINGS) is "true".
     */
    public boolean isDemoBuild() throws Exception {
        // Only "true", in any letter case, counts; any other value, or the "false" default, means
        // off.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEMO_BUILD", "SERVER_SETTINGS", "false"));
    }
}
