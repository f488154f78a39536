/*
 * Immutable holder that pairs a file on disk with the name and content type it is sent under; all
 * three values are fixed at construction.
 */
package com.calvodex.sdpod.v3api;

import java.io.File;

/**
 * A file sent back as the response (export and similar operations).
 */
public class FileResponse {

    private final File file;
    private final String fileName;
    private final String contentType;

    public FileResponse(File file, String fileName, String contentType) {
        this.file = file;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }
}
