/*
 * The status text is the lower-cased constant name, so FAILED gives "failed".
 */
package com.calvodex.sdpod.v3api.message;

/**
 * Outcome of an operation as reported in response_status.
 */
public enum MessageType {
    SUCCESS, FAILED;

    public String getStatus() {
        return name().toLowerCase();
    }
}
