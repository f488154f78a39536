/*
 * Singleton with a single helper that reads a whole file by path.
 */
package com.calvodex.servicedesk.utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Small file helpers.
 */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The whole file as UTF-8 text.
     */
    public String readFile(String path) throws Exception {
        // The file is read fully into memory, and malformed UTF-8 bytes become replacement
        // characters instead of causing an error.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
