package com.calvodex.sdpod.v3api.listener;

/**
 * An entity life-cycle event handed to the post-operation hooks of the handlers.
 */
public class EntityEvent {
}
