/*
 * Installs an OkHttp-backed call factory on a Retrofit builder. `apply` builds an `OkHttpClient`
 * with the definition's timeouts, the interceptor adapter and an optional logging interceptor. It
 * then wraps the client in a `ContextPropagationDecorator` that carries the adapter's context
 * holder, the destination and the adapter's thread-context propagators. A static table maps the
 * library's log levels to OkHttp logging levels.
 */
package com.syratec.service.client.http;

import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.ContextPropagationDecorator;
import com.syratec.service.client.interceptor.InterceptorAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

@Slf4j
public class OkHttpCreationStrategy implements HttpClientCreationStrategy {
    /**
     * Built once in the static block and wrapped unmodifiable, so the shared table cannot change
     * after class load; it holds the four levels put there.
     */
    private static final Map<RequestLogLevel, HttpLoggingInterceptor.Level> conversions;

    static {
        Map<RequestLogLevel, HttpLoggingInterceptor.Level> source = new HashMap<>();
        source.put(RequestLogLevel.NONE, HttpLoggingInterceptor.Level.NONE);
        source.put(RequestLogLevel.BASIC, HttpLoggingInterceptor.Level.BASIC);
        source.put(RequestLogLevel.HEADERS, HttpLoggingInterceptor.Level.HEADERS);
        source.put(RequestLogLevel.BODY, HttpLoggingInterceptor.Level.BODY);

        conversions = Collections.unmodifiableMap(source);
    }

    @Override
    public void apply(Retrofit.Builder builder, ServiceClientDefinition serviceClientDefinition, InterceptorAdapter interceptorAdapter) {
        OkHttpClient client = buildOkHttpClient(serviceClientDefinition.getHttpClientConfig(), interceptorAdapter, serviceClientDefinition.getLogLevel());
        // The propagators come from the adapter's interceptors, so context captured on the calling
        // thread reaches the same request contexts the adapter later reads.
        ContextPropagationDecorator contextPropagationDecorator = new ContextPropagationDecorator(client,
            interceptorAdapter.getRequestContextHolder(), serviceClientDefinition.getDestination(),
            interceptorAdapter.getRequestContextPropagators());
        builder.callFactory(contextPropagationDecorator);
    }

    private OkHttpClient buildOkHttpClient(HttpClientConfig httpClientConfig, InterceptorAdapter interceptorAdapter, RequestLogLevel requestLogLevel) {
        log.info("build OkHttpClient httpClientConfig: {}, interceptorAdapter: {}, requestLogLevel: {}",
            httpClientConfig, interceptorAdapter, requestLogLevel);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // OkHttp takes the unit explicitly, so the seconds values are passed unconverted.
        builder.readTimeout(httpClientConfig.getReadTimeOutInSeconds(), TimeUnit.SECONDS);
        builder.connectTimeout(httpClientConfig.getConnectionTimeOutInSeconds(), TimeUnit.SECONDS);
        // The adapter is added before the logging interceptor, so logging runs further down the
        // chain and sees the headers the adapter's request interceptors added.
        if (interceptorAdapter != null) {
            builder.addInterceptor(interceptorAdapter);
        }
        // Both null and NONE leave logging out entirely rather than adding an interceptor at level
        // NONE.
        if (requestLogLevel != null && requestLogLevel != RequestLogLevel.NONE) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(conversions.get(requestLogLevel));
            builder.addInterceptor(logging);
        }
        return builder.build();
    }
}
