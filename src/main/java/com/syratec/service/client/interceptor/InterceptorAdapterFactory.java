/*
 * Builds one `InterceptorAdapter` per service client definition. First it creates the request and
 * response interceptors named in the definition through their factories. It then lets the tracing
 * supplier and the auth supplier work on the same lists. Tracing runs only when the definition
 * enables it and a tracer was given. Auth runs only when the definition has an authorization
 * config. The finished lists, whose order is the run order, go to a new adapter.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.config.AuthorizationConfig;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import io.opencensus.trace.Tracer;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@ToString
public class InterceptorAdapterFactory {
    /**
     * Null when no tracer was given, which turns tracing off for every definition this factory
     * handles.
     */
    private final Supplier<Tracer> tracer;

    public InterceptorAdapterFactory(Tracer tracer) {
        this.tracer = tracer != null ? () -> tracer : null;
    }

    /**
     * Configured interceptors are built first, so the tracing and auth suppliers receive lists
     * already holding them; tracing is applied before auth.
     */
    public InterceptorAdapter create(ServiceClientDefinition serviceClientDefinition) {
        List<RequestInterceptor> requestInterceptors = buildRequestInterceptorFromDefinition(serviceClientDefinition);
        List<ResponseInterceptor> responseInterceptors = buildResponseInterceptorFromDefinition(serviceClientDefinition);

        addTracing(requestInterceptors, responseInterceptors, serviceClientDefinition);
        addAuth(requestInterceptors, responseInterceptors, serviceClientDefinition);

        InterceptorAdapter interceptorAdapter = new InterceptorAdapter(requestInterceptors, responseInterceptors);
        log.info("Created InterceptorAdapter: {}", interceptorAdapter);
        return interceptorAdapter;
    }

    private void addAuth(List<RequestInterceptor> requestInterceptors, List<ResponseInterceptor> responseInterceptors, ServiceClientDefinition serviceClientDefinition) {
        AuthorizationConfig authorizationConfig = serviceClientDefinition.getAuthz();
        if (authorizationConfig != null) {
            // A fresh token provider is created from the config's parameters on each `create`
            // call, so clients do not share one.
            AuthTokenProvider authTokenProvider = authorizationConfig.getFactory().create(authorizationConfig.getParams());
            new AuthInterceptorsSupplier(authorizationConfig.getAuthType(), authTokenProvider).supply(requestInterceptors, responseInterceptors, serviceClientDefinition);
        }
    }

    private void addTracing(List<RequestInterceptor> requestInterceptors, List<ResponseInterceptor> responseInterceptors, ServiceClientDefinition serviceClientDefinition) {
        // Both the definition's switch and a present tracer are required; either alone adds
        // nothing.
        if (serviceClientDefinition.getEnableTrace() && tracer != null) {
            new TraceInterceptorsSupplier(tracer.get()).supply(requestInterceptors, responseInterceptors, serviceClientDefinition);
        }
    }

    private List<RequestInterceptor> buildRequestInterceptorFromDefinition(ServiceClientDefinition serviceClientDefinition) {
        // Each entry maps an interceptor factory to its parameters. Factories that return null,
        // such as trace factories for other destinations, are dropped, and the order follows the
        // map's iteration order.
        return serviceClientDefinition.getInterceptors().getRequests().entrySet().stream()
            .map(entry -> entry.getKey().create(entry.getValue(), serviceClientDefinition))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    private List<ResponseInterceptor> buildResponseInterceptorFromDefinition(ServiceClientDefinition serviceClientDefinition) {
        return serviceClientDefinition.getInterceptors().getResponses().entrySet().stream()
            .map(entry -> entry.getKey().create(entry.getValue(), serviceClientDefinition))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }
}
