/*
 * Turns a ServiceClientDefinition into a Retrofit proxy for the API interface it names.
 * createClient loads the interface by class name. constructRetrofitBuilder then fills a Retrofit
 * builder with converters, call adapters, base URL and the HTTP client strategy for the
 * definition's client type. Finally the built Retrofit creates the proxy.
 */
package com.syratec.service.client;

import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.http.HttpClientCreationStrategy;
import com.syratec.service.client.interceptor.InterceptorAdapter;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;

@Slf4j
public class RetrofitClientFactory {

  /**
   * Built once per factory from the HttpClientType values whose isAvailable is true, so a type
   * that is not available gets no entry.
   */
  @NonNull
  private final Map<HttpClientType, HttpClientCreationStrategy> creationStrategies =
      Stream.of(HttpClientType.values())
          .filter(HttpClientType::isAvailable)
          .collect(
              Collectors.toMap(
                  Function.identity(),
                  HttpClientType::getStrategy
              )
          );

  public Object createClient(
      @NonNull ServiceClientDefinition serviceClientDefinition,
      @Nullable InterceptorAdapter interceptorAdapter
  ) {
    log.info(
        "Create a service client base on definition: {}, interceptorAdapter: {}",
        serviceClientDefinition,
        interceptorAdapter
    );

    try {
      // Loaded with this class's own class loader, so the name must be fully qualified and visible
      // to that loader.
      var clazz = getClass().getClassLoader().loadClass(serviceClientDefinition.getApiClass());
      var builder = constructRetrofitBuilder(serviceClientDefinition, interceptorAdapter);
      return builder.build().create(clazz);
    } catch (ClassNotFoundException e) {
      throw new ServiceClientRuntimeException("API class not found", e);
    }
  }

  private Retrofit.Builder constructRetrofitBuilder(
      ServiceClientDefinition serviceClientDefinition,
      InterceptorAdapter interceptorAdapter
  ) {
    // With eager validation Retrofit checks every interface method inside create, so a bad
    // declaration fails here rather than on its first call.
    final var builder = new Retrofit.Builder()
        .validateEagerly(true);

    var converters = serviceClientDefinition.getConverters() != null
        ? serviceClientDefinition.getConverters()
        : Collections.<Converter.Factory>emptyList();
    // Retrofit uses the first factory, in the order added, that can handle a type, so list order
    // sets precedence; the same holds for the call adapters below.
    converters.stream().forEach(
        converter -> builder.addConverterFactory(converter)
    );

    var callAdapters = serviceClientDefinition.getCallAdapters() != null
        ? serviceClientDefinition.getCallAdapters()
        : Collections.<CallAdapter.Factory>emptyList();
    callAdapters.stream().forEach(
        callAdapter -> builder.addCallAdapterFactory(callAdapter)
    );

    final var url = serviceClientDefinition.getUrl();
    if (url != null) {
      builder.baseUrl(url);
    }

    log.info("Create a http client: {}", serviceClientDefinition.getClientType());
    creationStrategies.get(serviceClientDefinition.getClientType())
        .apply(builder, serviceClientDefinition, interceptorAdapter);

    return builder;
  }
}
