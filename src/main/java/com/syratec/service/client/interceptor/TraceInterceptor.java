/*
 * Propagates OpenCensus trace context on outgoing requests as B3 headers and wraps each exchange
 * in a client span. `processRequest` first exports the current span's context, once per request
 * context. It then starts a child span, injects that span's context and stores the span in the
 * context map. `processResponse` retrieves the span from the map and ends it. The same export
 * logic doubles as a `ThreadContextPropagator`, and the two factories create instances only for
 * CLASSIC and CLOUD destinations.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.context.RequestContext;
import com.syratec.service.client.interceptor.context.ThreadContextPropagator;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.request.RequestInterceptorFactory;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptorFactory;

import io.opencensus.common.Scope;
import io.opencensus.trace.Span;
import io.opencensus.trace.SpanContext;
import io.opencensus.trace.Tracer;
import io.opencensus.trace.Tracing;
import io.opencensus.trace.propagation.TextFormat;

import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MultiValuedMap;

@RequiredArgsConstructor
@Slf4j
public class TraceInterceptor implements RequestInterceptor, ResponseInterceptor, ThreadContextPropagatorProvider {
    /**
     * Context-map flag that makes the current span's context export at most once per request
     * context, whether by the propagator or by `processRequest`.
     */
    private static final String IS_TRACE_CONTEXT_SET = "is-trace-context-set";
    private static final String REQUEST_SPAN = "SPAN";

    private static final TextFormat TRACE_CONTEXT_B3_FORMAT = Tracing.getPropagationComponent().getB3Format();

    /**
     * First-put wins per key: when `exportTraceContext` has already injected, the child span's
     * later inject adds nothing under keys already present.
     */
    private static final TextFormat.Setter<MultiValuedMap<String, String>> SETTER =
        new TextFormat.Setter<MultiValuedMap<String, String>>() {
            @Override
            public void put(MultiValuedMap<String, String> carrier, String key, String value) {
                // keep the first value, so the request carries one trace context
                if (!carrier.containsKey(key)) {
                    carrier.put(key, value);
                }
            }
        };

    @NotNull
    private final Tracer tracer;

    @Override
    public void processRequest(RequestContext requestContext) {
        // `Boolean.TRUE.equals` also treats a missing flag as not set.
        if (!Boolean.TRUE.equals(requestContext.getContext().get(IS_TRACE_CONTEXT_SET))) {
            exportTraceContext(requestContext);
        }

        // The child span's parent is whatever span is current on the thread running the
        // interceptor.
        final Span span = tracer.spanBuilderWithExplicitParent("sending-receiving", tracer.getCurrentSpan()).setSpanKind(Span.Kind.CLIENT).startSpan();

        // add only on valid traces
        SpanContext spanContext = span.getContext();
        // An invalid context, e.g. from a tracer that does not record, adds no headers, but the
        // span is still stored so `processResponse` can end it.
        if (!spanContext.equals(SpanContext.INVALID)) {
            TRACE_CONTEXT_B3_FORMAT.inject(span.getContext(), requestContext.getAdditionalRequestHeaders(), SETTER);
        }
        requestContext.getContext().put(REQUEST_SPAN, span);
    }

    /**
     * Reads the tracer's current span at call time, so as a propagator it captures the span of the
     * thread that invokes it.
     */
    private void exportTraceContext(RequestContext requestContext) {
        TRACE_CONTEXT_B3_FORMAT.inject(tracer.getCurrentSpan().getContext(), requestContext.getAdditionalRequestHeaders(), SETTER);
        requestContext.getContext().put(IS_TRACE_CONTEXT_SET, true);
    }

    @Nullable
    @Override
    public ThreadContextPropagator getContextPropagator() {
        // The propagator is this instance's `exportTraceContext`, setting the same once-only flag.
        return this::exportTraceContext;
    }

    @Override
    public void processResponse(RequestContext requestContext) {
        // The span is the one `processRequest` stored under `REQUEST_SPAN`. It is made current
        // only for the trace log, and the scope is closed before the span ends.
        final Span span = (Span) requestContext.getContext().get(REQUEST_SPAN);
        final Scope scope = tracer.withSpan(span);
        log.trace("handleResponse with span {}", span.getContext().getTraceId().toLowerBase16() + " " + span.getContext().getSpanId().toLowerBase16() + " " + (span.getContext().getTraceOptions().isSampled() ? "sampled" : "not sampled"));

        scope.close();
        span.end();
    }

    @RequiredArgsConstructor
    public static class RequestFactory implements RequestInterceptorFactory {
        /**
         * Name under which this factory is presumably referenced in interceptor configuration.
         */
        public static final String INTERCEPTOR_NAME = "tracePropagator";
        @NonNull
        private final Tracer tracer;

        @Override
        public RequestInterceptor create(Map<String, String> param, ServiceClientDefinition serviceClientDefinition) {
            RequestDestination destination = serviceClientDefinition.getDestination();
            // Other destinations get null, which `InterceptorAdapterFactory` filters out, so no
            // tracing interceptor is added for them.
            if (destination == RequestDestination.CLASSIC || destination == RequestDestination.CLOUD) {
                return new TraceInterceptor(tracer);
            }
            return null;
        }
    }

    @RequiredArgsConstructor
    public static class ResponseFactory implements ResponseInterceptorFactory {
        /**
         * Name of the response-side factory; it creates a separate instance from the request-side
         * one.
         */
        public static final String INTERCEPTOR_NAME = "traceRestorer";
        @NonNull
        private final Tracer tracer;

        @Override
        public ResponseInterceptor create(Map<String, String> param, ServiceClientDefinition serviceClientDefinition) {
            RequestDestination destination = serviceClientDefinition.getDestination();
            if (destination == RequestDestination.CLASSIC || destination == RequestDestination.CLOUD) {
                return new TraceInterceptor(tracer);
            }
            return null;
        }
    }
}
