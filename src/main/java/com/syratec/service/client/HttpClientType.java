package com.syratec.service.client;

import com.syratec.service.client.http.AsyncHttpCreationStrategy;
import com.syratec.service.client.http.HttpClientCreationStrategy;
import com.syratec.service.client.http.OkHttpCreationStrategy;

import lombok.RequiredArgsConstructor;

/**
 * The HTTP libraries a client can run on.
 */
@RequiredArgsConstructor
public enum HttpClientType {
  OKHTTP("okhttp3.OkHttpClient"),
  ASYNCHTTP("org.asynchttpclient.extras.retrofit.AsyncHttpClientCallFactory");

  public static final HttpClientType DEFAULT_CLIENT = OKHTTP;

  /**
   * A class of the library this type needs, looked up by name only.
   */
  private final String requiredClassName;

  /**
   * True when the library this type needs is on the class path.
   */
  public boolean isAvailable() {
    try {
      Class.forName(requiredClassName, false, HttpClientType.class.getClassLoader());
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public HttpClientCreationStrategy getStrategy() {
    return this == OKHTTP ? new OkHttpCreationStrategy() : new AsyncHttpCreationStrategy();
  }
}
