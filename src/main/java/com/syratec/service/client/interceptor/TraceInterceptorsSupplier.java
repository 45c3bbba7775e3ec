/*
 * Builds the trace request and response interceptors through TraceInterceptor's factories, each
 * given empty params and the definition, and appends each one only when its factory returns it.
 * The factories decide from the definition whether it gets tracing; a null result adds nothing.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import io.opencensus.trace.Tracer;

import java.util.Collections;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Adds the interceptors that send B3 trace headers and end the request's span, where the
 * definition's destination allows them.
 */
@RequiredArgsConstructor
public class TraceInterceptorsSupplier {

    @NonNull
    private final Tracer tracer;

    public void supply(List<RequestInterceptor> requestInterceptors, List<ResponseInterceptor> responseInterceptors, ServiceClientDefinition serviceClientDefinition) {
        // Params are empty because the tracer and the definition are the only inputs; a new
        // factory is made on each call.
        RequestInterceptor requestInterceptor = new TraceInterceptor.RequestFactory(tracer)
            .create(Collections.emptyMap(), serviceClientDefinition);
        // Null means the factory declined this definition, so the list keeps only what earlier
        // steps put in it.
        if (requestInterceptor != null) {
            requestInterceptors.add(requestInterceptor);
        }
        ResponseInterceptor responseInterceptor = new TraceInterceptor.ResponseFactory(tracer)
            .create(Collections.emptyMap(), serviceClientDefinition);
        if (responseInterceptor != null) {
            responseInterceptors.add(responseInterceptor);
        }
    }
}
