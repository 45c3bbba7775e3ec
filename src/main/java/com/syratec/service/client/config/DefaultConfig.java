/*
 * Holds client-wide settings built with a Lombok builder, plus a map of per-destination BaseConfig
 * entries that carry a narrower set of the same fields. Getters, setters, equals and hashCode come
 * from @Data.
 */
package com.syratec.service.client.config;

import com.syratec.service.client.HttpClientType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import retrofit2.CallAdapter;
import retrofit2.Converter;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DefaultConfig {

  private HttpClientType clientType;
  private RequestDestination destination;
  private DefaultHttpClientConfig httpClientConfigs;
  private InterceptorsConfig interceptors;
  private AuthorizationConfig authz;
  private Boolean enableTrace;
  private BaseCallAdapterConfig callAdapters;
  private List<Converter.Factory> converters;
  private RequestLogLevel logLevel;

  @Builder.Default
  private Map<RequestDestination, BaseConfig> byDestination = new HashMap<>();

  /**
   * Lacks clientType, destination, HTTP client settings and call adapters, so those can only be
   * set at the top level.
   */
  @Data
  public static class BaseConfig {

    private InterceptorsConfig interceptors;
    private AuthorizationConfig authz;
    private Boolean enableTrace;
    private List<Converter.Factory> converters;
    private RequestLogLevel logLevel;

  }

  @Data
  public static class BaseCallAdapterConfig {

    private List<CallAdapter.Factory> base;
    private List<CallAdapter.Factory> okHttp;
    private List<CallAdapter.Factory> asyncHttp;

  }

  @Data
  public static class DefaultHttpClientConfig {

    private HttpClientConfig base;
    private HttpClientConfig okHttp;
    private HttpClientConfig asyncHttp;

  }

}
