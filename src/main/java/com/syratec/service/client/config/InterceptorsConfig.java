package com.syratec.service.client.config;

import com.syratec.service.client.interceptor.request.RequestInterceptorFactory;
import com.syratec.service.client.interceptor.response.ResponseInterceptorFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * Interceptor factories with the params each is created with, in interceptor order.
 */
@Data
public class InterceptorsConfig {

  private Map<RequestInterceptorFactory, Map<String, String>> requests = new LinkedHashMap<>();
  private Map<ResponseInterceptorFactory, Map<String, String>> responses = new LinkedHashMap<>();

}
