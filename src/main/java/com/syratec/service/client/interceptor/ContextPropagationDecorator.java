/*
 * Wraps a Retrofit call factory. The parent `RequestContextCallFactory` ties each call to a
 * request context. This subclass overrides the parent's `modifyRequest` hook to run the
 * thread-context propagators against that context.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.interceptor.context.RequestContext;
import com.syratec.service.client.interceptor.context.RequestContextCallFactory;
import com.syratec.service.client.interceptor.context.RequestContextHolder;
import com.syratec.service.client.interceptor.context.ThreadContextPropagator;

import java.util.List;

import lombok.NonNull;

import okhttp3.Call;
import okhttp3.Request;

public class ContextPropagationDecorator extends RequestContextCallFactory {

    /**
     * Supplied by the interceptor adapter's `getRequestContextPropagators`.
     */
    @NonNull
    private final List<ThreadContextPropagator> propagators;

    public ContextPropagationDecorator(@NonNull Call.Factory callFactory, @NonNull RequestContextHolder requestContextHolder, @NonNull RequestDestination requestDestination, @NonNull List<ThreadContextPropagator> propagators) {
        super(callFactory, requestContextHolder, requestDestination);
        this.propagators = propagators;
    }

    /**
     * The request itself is left unchanged; the propagators only write into the request context.
     */
    @Override
    protected void modifyRequest(Request request, RequestContext requestContext) {
        requestContext.apply(propagators);
    }
}
