/*
 * Thin singleton over java.io and java.nio file calls: create, delete and test files and
 * directories by path string.
 */
package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File operations on the local file system.
 */
public class FileAccessAPI {

    private static final FileAccessAPI INSTANCE = new FileAccessAPI();

    private FileAccessAPI() {
    }

    public static FileAccessAPI getInstance() {
        return INSTANCE;
    }

    /** Creates an empty file; an existing file is left as it is. */
    public void createNewFile(String path) throws IOException {
        File file = new File(path);
        // createNewFile returns false when the path already exists; isFile then tells an existing
        // file, which is accepted, from an existing directory, which throws.
        if (!file.createNewFile() && !file.isFile()) {
            throw new IOException("Cannot create file " + path);
        }
    }

    /** Deletes a file; a missing file is no error. */
    public void deleteFile(String path) throws IOException {
        // Files.deleteIfExists still throws DirectoryNotEmptyException for a non-empty directory.
        Files.deleteIfExists(Paths.get(path));
    }

    public boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    /** Creates the directory and its missing parents. */
    public void createDirectory(String path) throws IOException {
        // An existing directory is no error, but an existing regular file at the path makes
        // createDirectories throw FileAlreadyExistsException.
        Files.createDirectories(Paths.get(path));
    }
}
