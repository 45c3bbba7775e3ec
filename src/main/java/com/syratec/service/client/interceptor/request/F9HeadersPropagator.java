package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.interceptor.context.RequestContext;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.collections4.MultiValuedMap;

/**
 * Sends the headers of the current context, read again on each request. With a prefix, only
 * headers whose names start with it are sent.
 */
@RequiredArgsConstructor
@ToString
public class F9HeadersPropagator implements RequestInterceptor {

    @NonNull
    private final ContextHeadersProvider contextHeadersProvider;
    /**
     * Whether a header of the same name, put by an earlier interceptor, is replaced.
     */
    private final boolean overrideExisting;
    private final String headersPrefix;

    @Override
    public void processRequest(RequestContext requestContext) {
        MultiValuedMap<String, String> requestHeaders = requestContext.getAdditionalRequestHeaders();
        contextHeadersProvider.getHeaders().forEach((name, value) -> {
            if (headersPrefix != null && !name.startsWith(headersPrefix)) {
                return;
            }
            if (requestHeaders.containsKey(name)) {
                if (!overrideExisting) {
                    return;
                }
                requestHeaders.remove(name);
            }
            requestHeaders.put(name, value);
        });
    }
}
