package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.ServiceClientDefinition;

import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Creates the request interceptor that appends context headers to the request
 */
@Slf4j
@RequiredArgsConstructor
public class HeadersPropagatorFactory implements RequestInterceptorFactory {

    @Deprecated
    public static final String DEPRECATED_INTERCEPTOR_NAME = "f9HeadersPropagator";
    public static final String INTERCEPTOR_NAME = "headersPropagator";

    /**
     * If set to 'true' append headers also if request destination is outer. Be aware that it can be security risk due to the
     * possibility of information about the used core instance leaking.
     */
    public static final String PROPAGATE_FOR_OUTER_PROP_NAME = "propagateOuter";

    /**
     * If set to 'true' override headers if the invocation request already contain them
     */
    public static final String OVERRIDE_EXISTING_PROP_NAME = "overrideExisting";

    /**
     * If set - only headers with keys that start with that property value will be append to the request. If not set - all headers
     * from context will be added.
     */
    public static final String HEADERS_PREFIX_PROP_NAME = "headersPrefix";

    @NonNull
    private ContextHeadersProvider contextHeadersProvider;

    @Override
    public RequestInterceptor create(Map<String, String> params, ServiceClientDefinition serviceClientDefinition) {
        // params and serviceClientDefinition must not be null; both branches read from them.
        log.trace("Create F9HeadersPropagator with params: {} , request destination: {}", params,
                serviceClientDefinition.getDestination());

        // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" still skip creation
        // for OUTER.
        if (serviceClientDefinition.getDestination() == RequestDestination.OUTER &&
                (params.get(PROPAGATE_FOR_OUTER_PROP_NAME) == null || !Boolean.valueOf(params.get(PROPAGATE_FOR_OUTER_PROP_NAME)))) {
            log.warn("Request destination is OUTER and {} is not set to true, therefore the F9HeadersPropagator interceptor is not created", PROPAGATE_FOR_OUTER_PROP_NAME);
            return null;
        } else {
            String overrideExistingHeadersValue = params.get(OVERRIDE_EXISTING_PROP_NAME);
            // Missing or not "true" keeps headers the request already has.
            boolean overrideExistingHeaders = overrideExistingHeadersValue != null && Boolean.valueOf(overrideExistingHeadersValue);
            // The prefix is passed as given; null when unset, meaning all context headers are
            // added.
            return new F9HeadersPropagator(contextHeadersProvider, overrideExistingHeaders,
                    params.get(HEADERS_PREFIX_PROP_NAME));
        }
    }
}
