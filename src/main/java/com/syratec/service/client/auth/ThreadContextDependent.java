package com.syratec.service.client.auth;

/**
 * Marks a token provider whose token depends on the thread that makes the call.
 */
public interface ThreadContextDependent {

    boolean isDependent();
}
