package com.syratec.service.client.http;

import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.InterceptorAdapter;

import retrofit2.Retrofit;

/**
 * Sets up the HTTP client of one library on a Retrofit builder.
 */
public interface HttpClientCreationStrategy {

    void apply(Retrofit.Builder builder, ServiceClientDefinition serviceClientDefinition, InterceptorAdapter interceptorAdapter);
}
