/*
 * The enum has no list constant, so a list is told apart from a single GET by a missing id.
 */
package com.calvodex.sdpod.v3api;

/**
 * The CRUD operations of the v3 API. A GET without an id is the list operation.
 */
public enum EntityOperation {
    ADD, GET, UPDATE, DELETE
}
