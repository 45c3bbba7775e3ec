package com.syratec.service.client.config;

import com.syratec.service.client.HttpClientType;

import java.util.List;

import lombok.Data;

import retrofit2.CallAdapter;
import retrofit2.Converter;

/**
 * Describes one remote service: its name, URL, Retrofit API class and how the client calls it. A
 * null field is filled by ServiceClientDefinitionsProvider.
 */
@Data
public class ServiceClientDefinition {

  public static final RequestDestination DEFAULT_REQUEST_DESTINATION = RequestDestination.CLASSIC;
  public static final Boolean DEFAULT_ENABLE_TRACE = Boolean.TRUE;

  private String name;
  private String url;
  private String apiClass;
  private HttpClientType clientType;
  private RequestDestination destination;
  private HttpClientConfig httpClientConfig;
  private InterceptorsConfig interceptors;
  private AuthorizationConfig authz;
  private Boolean enableTrace;
  private List<CallAdapter.Factory> callAdapters;
  private List<Converter.Factory> converters;
  private RequestLogLevel logLevel;

}
