/*
 * Collects a service client's settings and interceptors through chained setters, then build merges
 * them into a complete definition and hands it to RetrofitClientFactory. build first replaces the
 * definition with one merged against built-in fallbacks. It then lets the auth and trace suppliers
 * add interceptors to this builder's own lists, passing them that merged definition. Last, it
 * wraps both lists in one InterceptorAdapter. Auth and tracing are triggered by the token provider
 * and tracer held here, not by flags in the definition.
 */
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.config.AuthorizationConfig;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.AuthInterceptorsSupplier;
import com.syratec.service.client.interceptor.InterceptorAdapter;
import com.syratec.service.client.interceptor.TraceInterceptorsSupplier;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import io.opencensus.trace.Tracer;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import retrofit2.CallAdapter;
import retrofit2.Converter;

@Slf4j
public class ServiceClientBuilder {

  /**
   * Holds only what the caller set until build, where applyDefault swaps it for a merged copy with
   * the gaps filled.
   */
  private ServiceClientDefinition serviceClientDefinition = new ServiceClientDefinition();
  private List<RequestInterceptor> requestInterceptors = new ArrayList<>();
  private List<ResponseInterceptor> responseInterceptors = new ArrayList<>();
  private AuthType authType;
  private AuthTokenProvider authTokenProvider;
  private Tracer tracer;

  public ServiceClientBuilder(@NonNull String url, @NonNull Class apiClass) {
    // Only the class name is kept; RetrofitClientFactory loads the class again by that name with
    // its own class loader.
    this(url, apiClass.getName());
  }

  public ServiceClientBuilder(@NonNull String url, @NonNull String apiClass) {
    serviceClientDefinition.setUrl(url);
    serviceClientDefinition.setApiClass(apiClass);
  }

  public ServiceClientBuilder setHttpClientType(HttpClientType httpClientType) {
    serviceClientDefinition.setClientType(httpClientType);
    return this;
  }

  public ServiceClientBuilder setRequestDestination(
      RequestDestination requestDestination
  ) {
    serviceClientDefinition.setDestination(requestDestination);
    return this;
  }

  public ServiceClientBuilder setHttpClientConfiguration(
      HttpClientConfig httpClientConfig
  ) {
    serviceClientDefinition.setHttpClientConfig(httpClientConfig);
    return this;
  }

  public ServiceClientBuilder addRequestInterceptor(
      RequestInterceptor requestInterceptor
  ) {
    requestInterceptors.add(requestInterceptor);
    return this;
  }

  public ServiceClientBuilder addRequestInterceptors(
      List<RequestInterceptor> requestInterceptors
  ) {
    this.requestInterceptors.addAll(requestInterceptors);
    return this;
  }

  public ServiceClientBuilder addResponseInterceptor(
      ResponseInterceptor responseInterceptor
  ) {
    responseInterceptors.add(responseInterceptor);
    return this;
  }

  public ServiceClientBuilder addResponseInterceptors(
      List<ResponseInterceptor> responseInterceptors
  ) {
    this.responseInterceptors.addAll(responseInterceptors);
    return this;
  }

  public ServiceClientBuilder setAuthType(
      AuthType authType
  ) {
    this.authType = authType;
    return this;
  }

  public ServiceClientBuilder setAuthTokenProvider(
      AuthTokenProvider authTokenProvider
  ) {
    this.authTokenProvider = authTokenProvider;
    return this;
  }

  public ServiceClientBuilder setTracer(
      Tracer tracer
  ) {
    this.tracer = tracer;
    return this;
  }

  public ServiceClientBuilder setCallAdapters(List<CallAdapter.Factory> callAdapters) {
    serviceClientDefinition.setCallAdapters(callAdapters);
    return this;
  }

  public ServiceClientBuilder addCallAdapters(CallAdapter.Factory callAdapter) {
    // Creates a mutable list on first use; after setCallAdapters, the list passed there is the one
    // that receives the addition.
    if (serviceClientDefinition.getCallAdapters() == null) {
      serviceClientDefinition.setCallAdapters(new ArrayList<>());
    }

    serviceClientDefinition.getCallAdapters().add(callAdapter);
    return this;
  }

  public ServiceClientBuilder setConverters(List<Converter.Factory> converters) {
    serviceClientDefinition.setConverters(converters);
    return this;
  }

  public ServiceClientBuilder addConverter(Converter.Factory converter) {
    // Once any converter is added the merged definition keeps just this list, without the fallback
    // Jackson converter, because fallbacks apply only when the list is null.
    if (serviceClientDefinition.getConverters() == null) {
      serviceClientDefinition.setConverters(new ArrayList<>());
    }

    serviceClientDefinition.getConverters().add(converter);
    return this;
  }

  public ServiceClientBuilder setLogLevel(RequestLogLevel logLevel) {
    serviceClientDefinition.setLogLevel(logLevel);
    return this;
  }

  public <T> T build() {
    // Runs before addAuth and addTrace so their suppliers see the merged definition rather than
    // the caller's partial one.
    applyDefault();

    addAuth();
    addTrace();

    var retrofitClientFactory = new RetrofitClientFactory();
    var interceptorAdapter = new InterceptorAdapter(requestInterceptors, responseInterceptors);

    // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
    // assigns the result.
    return (T) retrofitClientFactory.createClient(serviceClientDefinition, interceptorAdapter);
  }

  private void addTrace() {
    // Only a tracer set on this builder adds trace interceptors; the merged definition's
    // enableTrace flag does not gate this call.
    if (tracer != null) {
      new TraceInterceptorsSupplier(tracer).supply(
          requestInterceptors, responseInterceptors, serviceClientDefinition
      );
    }
  }

  private void addAuth() {
    // An auth type without a token provider is rejected, while a provider without a type falls
    // back to AuthorizationConfig.DEFAULT_AUTH_TYPE via getAuthType; with neither, no auth
    // interceptors are added.
    if (authTokenProvider == null && authType != null) {
      throw new ServiceClientRuntimeException(
          "Invalid configuration: authType and authTokenProvider are inconsistent.");
    }

    if (authTokenProvider != null) {
      new AuthInterceptorsSupplier(getAuthType(), authTokenProvider).supply(
          requestInterceptors, responseInterceptors, serviceClientDefinition
      );
    }
  }

  private void applyDefault() {
    // With a null DefaultConfig, every field not set here comes from the provider's hard-coded
    // fallbacks, and authz has no such fallback.
    var serviceClientDefinitionsProvider = new ServiceClientDefinitionsProvider(null);
    this.serviceClientDefinition = serviceClientDefinitionsProvider.getDefinition(
        serviceClientDefinition);
  }

  private AuthType getAuthType() {
    return authType == null
        ? AuthorizationConfig.DEFAULT_AUTH_TYPE
        : authType;
  }
}
