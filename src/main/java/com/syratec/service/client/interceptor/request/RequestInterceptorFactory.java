package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.config.ServiceClientDefinition;

import java.util.Map;

/**
 * Makes a request interceptor from its params for a definition; null means no interceptor.
 */
public interface RequestInterceptorFactory {

    RequestInterceptor create(Map<String, String> params, ServiceClientDefinition serviceClientDefinition);
}
