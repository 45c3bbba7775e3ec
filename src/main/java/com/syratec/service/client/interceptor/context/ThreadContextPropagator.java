package com.syratec.service.client.interceptor.context;

import java.util.function.Consumer;

/**
 * Copies state of the calling thread into the request context when the call is created.
 */
@FunctionalInterface
public interface ThreadContextPropagator extends Consumer<RequestContext> {
}
