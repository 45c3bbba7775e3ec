package com.syratec.service.client.interceptor.response;

import com.syratec.service.client.config.ServiceClientDefinition;

import java.util.Map;

/**
 * Makes a response interceptor from its params for a definition; null means no interceptor.
 */
public interface ResponseInterceptorFactory {

    ResponseInterceptor create(Map<String, String> params, ServiceClientDefinition serviceClientDefinition);
}
