/*
 * Wraps another OkHttp call factory so that each new call gets a fresh RequestContext from the
 * shared holder, tagged with the context's id as a request header. It records the URL and the
 * configured destination on that context before delegating to the wrapped factory.
 */
package com.syratec.service.client.interceptor.context;

import com.syratec.service.client.config.RequestDestination;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Call;
import okhttp3.Request;

@Slf4j
@RequiredArgsConstructor
public class RequestContextCallFactory implements Call.Factory {

    /**
     * Lowercased once at class load, so the id header is always sent in lower case.
     */
    public static final String REQUEST_ID_HEADER = "Five9-Request-ID".toLowerCase();

    @NonNull
    private final Call.Factory callFactory;
    @NonNull
    private final RequestContextHolder requestContextHolder;

    @NonNull
    private final RequestDestination requestDestination;

    @Override
    public Call newCall(Request request) {
        // Each call registers a new context in the holder, and nothing in this class removes it
        // again.
        RequestContext requestContext = requestContextHolder.create();

        Request modifiedRequest = request.newBuilder()
                .addHeader(REQUEST_ID_HEADER, requestContext.getId())
                .build();
        log.trace("{} of the request: {}", REQUEST_ID_HEADER, requestContext.getId());

        requestContext.setUrl(request.url().url().toString());
        requestContext.setRequestDestination(requestDestination);

        // This subclass hook receives the original request, not the copy carrying the id header,
        // and runs after the url and destination are set.
        modifyRequest(request, requestContext);

        return callFactory.newCall(modifiedRequest);
    }

    protected void modifyRequest(Request request, RequestContext requestContext) {
        //default empty impl
    }
}
