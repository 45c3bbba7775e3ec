/*
 * Installs an AsyncHttpClient-backed call factory on a Retrofit builder. `apply` builds the client
 * from the definition's HTTP settings and attaches the interceptor adapter as request and response
 * filters. It then wraps the client's call factory in a `RequestContextCallFactory` that shares
 * the adapter's context holder and the definition's destination. The builder therefore creates
 * every call through that wrapper.
 */
package com.syratec.service.client.http;

import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.InterceptorAdapter;
import com.syratec.service.client.interceptor.context.RequestContextCallFactory;

import lombok.extern.slf4j.Slf4j;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.extras.retrofit.AsyncHttpClientCallFactory;

import retrofit2.Retrofit;

@Slf4j
public class AsyncHttpCreationStrategy implements HttpClientCreationStrategy {
    @Override
    public void apply(Retrofit.Builder builder, ServiceClientDefinition serviceClientDefinition, InterceptorAdapter interceptorAdapter) {
        AsyncHttpClientCallFactory callFactory = AsyncHttpClientCallFactory.builder()
            .httpClient(createAsyncHttpClient(serviceClientDefinition.getHttpClientConfig(), interceptorAdapter,
                serviceClientDefinition.getLogLevel()))
            .build();
        RequestContextCallFactory requestContextCallFactory = new RequestContextCallFactory(callFactory,
            interceptorAdapter.getRequestContextHolder(), serviceClientDefinition.getDestination());
        // The wrapper, not the raw AsyncHttpClient factory, is handed to Retrofit, so each call
        // passes through the shared request-context holder that the filters later read.
        builder.callFactory(requestContextCallFactory);
    }

    private AsyncHttpClient createAsyncHttpClient(HttpClientConfig httpClientConfig, InterceptorAdapter interceptorAdapter, RequestLogLevel requestLogLevel) {
        log.info("createAsyncHttpClient");

        final DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder();

        // The inner filter classes are bound to this adapter instance, so they share its
        // interceptor lists and context holder.
        if (interceptorAdapter != null) {
            builder.addRequestFilter(interceptorAdapter.new RequestFilter());
            builder.addResponseFilter(interceptorAdapter.new ResponseFilter());
        }

        // No logging is wired for this client; any non-null level only produces this warning.
        if (requestLogLevel != null) {
            log.warn("Logging for AsyncHttpClient hasn't been supported yet.");
        }

        // The config values are in seconds and this client takes milliseconds, hence the int
        // multiplication by 1000, e.g. a 30 second read timeout becomes 30000. Redirects are
        // followed up to 5 hops.
        DefaultAsyncHttpClientConfig config = builder
            .setCompressionEnforced(true)
            .setMaxConnectionsPerHost(httpClientConfig.getMaxConnectionsPerHost())
            .setMaxRequestRetry(httpClientConfig.getMaxRetries())
            .setTcpNoDelay(true)
            .setKeepAlive(true)
            .setPooledConnectionIdleTimeout(httpClientConfig.getPooledConnectionTimeOutInSeconds() * 1000)
            .setReadTimeout(httpClientConfig.getReadTimeOutInSeconds() * 1000)
            .setConnectTimeout(httpClientConfig.getConnectionTimeOutInSeconds() * 1000)
            .setFollowRedirect(true)
            .setMaxRedirects(5)
            .build();
        return new DefaultAsyncHttpClient(config);
    }
}
