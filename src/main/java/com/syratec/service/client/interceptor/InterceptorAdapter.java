/*
 * Runs configured request and response interceptors around each HTTP exchange, for OkHttp as an
 * `Interceptor` and for AsyncHttpClient through the inner filter classes. Both paths look up the
 * `RequestContext` in the shared holder by the request-id header. They run the request
 * interceptors, then copy the context's additional headers onto the outgoing request. After the
 * response, they copy its headers into the context, run the response interceptors and drop the
 * context from the holder. The request URL and id sit in the MDC only while interceptors run. The
 * constructor also gathers interceptors that provide thread-context propagators.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.interceptor.context.RequestContext;
import com.syratec.service.client.interceptor.context.RequestContextHolder;
import com.syratec.service.client.interceptor.context.ThreadContextPropagator;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections4.MultiValuedMap;
import org.asynchttpclient.filter.FilterContext;
import org.asynchttpclient.filter.FilterException;
import org.slf4j.MDC;

@Slf4j
@ToString
public class InterceptorAdapter implements Interceptor {

    /**
     * MDC keys, so log lines written by interceptors carry the request's URL and id.
     */
    private static final String REQUEST_URL = "retrofit-url";
    private static final String REQUEST_ID = "retrofit-request-id";

    private final List<RequestInterceptor> requestInterceptors;
    private final List<ResponseInterceptor> responseInterceptors;
    /**
     * Filled once in the constructor, request-list providers first; an instance present in both
     * lists is added twice.
     */
    private final List<ThreadContextPropagatorProvider> propagatorProviders = new ArrayList<>();
    @Getter
    private final RequestContextHolder requestContextHolder = new RequestContextHolder();
    /**
     * Names are matched in lowercase, so "Authorization" in any case is logged by name only,
     * without its value.
     */
    private static final List<String> skipLogHeaders = new ArrayList<>();
    static
    {
        skipLogHeaders.add("authorization");
    }

    public InterceptorAdapter(@NonNull List<RequestInterceptor> requestInterceptors, @NonNull List<ResponseInterceptor> responseInterceptors) {
        this.requestInterceptors = requestInterceptors;
        this.responseInterceptors = responseInterceptors;
        propagatorProviders.addAll(this.requestInterceptors.stream()
            .filter(requestInterceptor -> requestInterceptor instanceof ThreadContextPropagatorProvider)
            .map(item -> (ThreadContextPropagatorProvider) item)
            .collect(Collectors.toList()));
        propagatorProviders.addAll(this.responseInterceptors.stream()
            .filter(responseInterceptor -> responseInterceptor instanceof ThreadContextPropagatorProvider)
            .map(item -> (ThreadContextPropagatorProvider) item)
            .collect(Collectors.toList()));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request id travels as a header; the context registered under it in the holder is
        // reused on both sides of the exchange.
        RequestContext requestContext = requestContextHolder.get(chain.request().header(ContextPropagationDecorator.REQUEST_ID_HEADER));
        // OkHttp requests are immutable, so headers are added on a builder copy that is then sent.
        Request.Builder requestBuilder = chain.request().newBuilder();
        // `addHeader` appends, so a name already on the request keeps its old values alongside the
        // interceptor's.
        beforeRequestSent(requestContext, headersMap -> headersMap.entries().stream().forEach(entry -> {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
            if ( !skipLogHeaders.contains(entry.getKey().toLowerCase())) {
                log.debug("added header {} : {}", entry.getKey(), entry.getValue());
            }
            else
            {
                log.debug("added header {}", entry.getKey());
            }
        }));

        // The MDC was cleared inside `beforeRequestSent`, so the network call itself runs without
        // the request keys.
        Response response = chain.proceed(requestBuilder.build());

        // Each value of a multi-valued header becomes its own entry, e.g. two Set-Cookie values
        // become two entries under one key.
        afterResponseReceived(requestContext, responseHeaders -> response.headers().toMultimap().forEach((key, values) -> values.stream().forEach(value -> responseHeaders.put(key, value))));

        return response;
    }

    /**
     * Headers are copied only after every request interceptor has run in list order, so headers
     * added by later interceptors are included.
     */
    private void beforeRequestSent(RequestContext requestContext, Consumer<MultiValuedMap<String, String>> headersHandler) {
        setContext(requestContext);
        log.info("Request interception is started");
        requestInterceptors.stream().forEachOrdered(requestHandler -> requestHandler.processRequest(requestContext));
        headersHandler.accept(requestContext.getAdditionalRequestHeaders());
        log.info("Request interception is finished");
        clearContext();
    }

    private void afterResponseReceived(RequestContext requestContext, Consumer<MultiValuedMap<String, String>> responseHeadersFiller) {
        // A missing context means the id header found no entry in the holder, and the response
        // cannot be matched to its request.
        if (requestContext == null) {
            throw new ServiceClientRuntimeException("A request context for the request was not found");
        }
        setContext(requestContext);
        responseHeadersFiller.accept(requestContext.getResponseHeaders());
        log.info("Response interception is started");
        responseInterceptors.stream().forEachOrdered(responseHandler -> responseHandler.processResponse(requestContext));
        log.info("Response interception is finished");
        clearContext();
        // Removing the entry after the last response interceptor ends the context's life; the
        // holder would otherwise keep one entry per finished request.
        requestContextHolder.remove(requestContext.getId());
    }

    /**
     * Rebuilt on each call; providers that return no propagator are skipped.
     */
    public List<ThreadContextPropagator> getRequestContextPropagators() {
        return propagatorProviders.stream()
            .map(ThreadContextPropagatorProvider::getContextPropagator)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    private void setContext(RequestContext requestContext) {
        MDC.put(REQUEST_URL, requestContext.getUrl());
        MDC.put(REQUEST_ID, requestContext.getId());
    }

    private void clearContext() {
        MDC.remove(REQUEST_URL);
        MDC.remove(REQUEST_ID);
    }

    /**
     * An inner, non-static class, created via `interceptorAdapter.new`, so it uses the enclosing
     * adapter's holder and response interceptors.
     */
    public class ResponseFilter implements org.asynchttpclient.filter.ResponseFilter {

        @Override
        public <T> FilterContext<T> filter(FilterContext<T> ctx) throws FilterException {
            final RequestContext requestContext = requestContextHolder.get(ctx.getRequest().getHeaders().get(ContextPropagationDecorator.REQUEST_ID_HEADER));
            // AsyncHttpClient exposes the response headers as entries, which are copied one value
            // at a time.
            afterResponseReceived(requestContext, responseHeaders -> ctx.getResponseHeaders().entries().stream().forEach(entry -> {
                responseHeaders.put(entry.getKey(), entry.getValue());
            }));
            return ctx;
        }
    }

    public class RequestFilter implements org.asynchttpclient.filter.RequestFilter {

        @Override
        public <T> FilterContext<T> filter(FilterContext<T> ctx) throws FilterException {
            final RequestContext requestContext = requestContextHolder.get(ctx.getRequest().getHeaders().get(ContextPropagationDecorator.REQUEST_ID_HEADER));
            beforeRequestSent(requestContext, headersMap -> headersMap.entries().stream().forEach(entry -> {
                // Headers are added in place to the request held by the filter context, so no
                // rebuilt request is needed.
                ctx.getRequest().getHeaders().add(entry.getKey(), entry.getValue());
                if ( !skipLogHeaders.contains(entry.getKey().toLowerCase())) {
                    log.debug("added header {} : {}", entry.getKey(), entry.getValue());
                }
                else
                {
                    log.debug("added header {}", entry.getKey());
                }
            }));

            // Returns a new filter context copied from the old one with the same async handler.
            return new FilterContext.FilterContextBuilder<T>(ctx).asyncHandler(ctx.getAsyncHandler()).build();
        }

    }
}
