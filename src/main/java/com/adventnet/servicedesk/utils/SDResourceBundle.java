/*
 * Looks up display strings by key in a properties table that is loaded on first use and then
 * shared by all instances; a key with no entry is returned unchanged.
 */
package com.adventnet.servicedesk.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** The application's strings, read once from the classpath resource i18n.properties (UTF-8). */
public class SDResourceBundle {

    /**
     * volatile makes the fully loaded table visible to every thread once load publishes it under
     * the double-checked lock.
     */
    private static volatile Properties strings;

    public String getString(String key) {
        String value = load().getProperty(key);
        return value != null ? value : key;
    }

    private static Properties load() {
        if (strings == null) {
            synchronized (SDResourceBundle.class) {
                if (strings == null) {
                    Properties p = new Properties();
                    try (InputStream in = SDResourceBundle.class.getClassLoader().getResourceAsStream("i18n.properties")) {
                        // A missing resource leaves the table empty, so every lookup returns its
                        // key. An I/O error is rethrown unchecked and strings stays null, so the
                        // next call tries to load again.
                        if (in != null) {
                            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    // Assigned only after loading finishes, so no thread sees a half-filled table.
                    strings = p;
                }
            }
        }
        return strings;
    }
}
