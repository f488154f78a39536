/*
 * Wraps what a handler produced. Each constructor sets one field and leaves the other null, so a
 * reader tells the two kinds apart by which one is non-null.
 */
package com.calvodex.sdpod.v3api;

/**
 * What a handler returns: a v3 response body, or a file.
 */
public class APIResult {

    public EntityOrRelationshipResponse er;
    public FileResponse fileResponse;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    public APIResult(FileResponse fileResponse) {
        this.fileResponse = fileResponse;
    }
}
