package com.syratec.service.client.interceptor;

import com.syratec.service.client.interceptor.context.ThreadContextPropagator;

import javax.annotation.Nullable;

/**
 * An interceptor that needs state of the calling thread gives the propagator that copies it into
 * the request context.
 */
public interface ThreadContextPropagatorProvider {

    /**
     * Null means nothing to propagate.
     */
    @Nullable
    ThreadContextPropagator getContextPropagator();
}
