/*
 * Copies a fixed map of header names and values into each request's additional headers. A nested
 * factory builds it from interceptor parameters.
 */
package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.context.RequestContext;

import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * This class allows to append any set of custom headers to the request
 * it stores them in construction, and add at processRequest() to the request headers
 */
@Slf4j
@RequiredArgsConstructor
@ToString
public class CustomHeaderAppender implements RequestInterceptor {

    @NonNull
    private final Map<String, String> configuredHeaders;

    @Override
    public void processRequest(RequestContext requestContext) {
        if (configuredHeaders != null) {
            // putAll on the multi-valued map adds each pair, so a name already present keeps its
            // old value and gains the new one instead of being replaced.
            requestContext.getAdditionalRequestHeaders().putAll(configuredHeaders);
        }
    }

    public static class Factory implements RequestInterceptorFactory {

        public static final String INTERCEPTOR_NAME = "customHeaderAppender";

        @Override
        public RequestInterceptor create(Map<String, String> params, ServiceClientDefinition serviceClientDefinition) {
            log.trace("Create CustomHeaderAppender with params: {} , request destination: {}", params,
                    serviceClientDefinition.getDestination());
            // A null or empty map produces no interceptor, so the caller receives null. For
            // example, params {} gives null, and {X-A=1} gives an appender that adds X-A: 1 to
            // every request.
            if (params == null || params.isEmpty()) {
                log.warn("custom headers map is empty, it is not needed to create a CustomHeaderAppender");
                return null;
            } else {
                return new CustomHeaderAppender(params);
            }
        }
    }
}
