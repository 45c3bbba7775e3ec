/*
 * Holds the timeouts, per-host connection cap and retry count that an HTTP client creation
 * strategy is given; createDefault supplies the values a merged definition gets when no
 * DefaultConfig names any.
 */
package com.syratec.service.client.config;

import lombok.Data;

/**
 * Settings of the HTTP client; a negative maxConnectionsPerHost means no limit.
 */
@Data
public class HttpClientConfig {

  private int connectionTimeOutInSeconds;
  private int readTimeOutInSeconds;
  private int pooledConnectionTimeOutInSeconds;
  private int maxConnectionsPerHost;
  private int maxRetries;

  /**
   * A new instance is built on each call, so a caller can change the result without affecting
   * another definition.
   */
  public static HttpClientConfig createDefault() {
    var httpClientConfig = new HttpClientConfig();
    httpClientConfig.setConnectionTimeOutInSeconds(10);
    httpClientConfig.setReadTimeOutInSeconds(60);
    httpClientConfig.setPooledConnectionTimeOutInSeconds(60);
    httpClientConfig.setMaxConnectionsPerHost(-1);
    httpClientConfig.setMaxRetries(5);
    return httpClientConfig;
  }
}
