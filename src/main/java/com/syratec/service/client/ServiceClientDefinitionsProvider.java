/*
 * Merges several ServiceClientDefinition objects into one, field by field. For each field the
 * first non-null value in input order wins, then a value from the optional DefaultConfig, then a
 * hard-coded fallback. The constructor registers one transformation per field, and transformList
 * or transformArray runs each against a fresh stream of the inputs, writing into a new target
 * definition. Registration order matters: client type and destination are resolved before the
 * fields whose defaults are looked up by them. getDefinitions first groups definitions from
 * several layers by name and then merges each group, so earlier layers take precedence.
 */
package com.syratec.service.client;

import com.syratec.service.client.config.DefaultConfig;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.InterceptorsConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.config.ServiceClientDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class ServiceClientDefinitionsProvider {

  /**
   * Each entry reads a stream of source definitions and sets one field on the target; they run in
   * the order added.
   */
  private final List<BiConsumer<Stream<ServiceClientDefinition>, ServiceClientDefinition>> transformations = new ArrayList<>();
  /**
   * May be null, as ServiceClientBuilder passes it; then the collapse helpers return null and only
   * the hard-coded fallbacks supply defaults.
   */
  private DefaultConfig defaultConfig;

  public ServiceClientDefinitionsProvider(
      DefaultConfig defaultConfig
  ) {
    this.defaultConfig = defaultConfig;

    transformations.add(this::setUrl);
    transformations.add(this::setApiClass);
    // Must stay before setHttpClientConfiguration and setCallAdapters, which switch on the
    // target's client type.
    transformations.add(this::setHttpClientType);
    // Must stay before the interceptor, auth, trace, converter and log level steps, which look up
    // per-destination defaults by the target's destination.
    transformations.add(this::setRequestDestination);
    transformations.add(this::setHttpClientConfiguration);
    transformations.add(this::setRequestInterceptorsConfiguration);
    transformations.add(this::setAuthConfig);
    transformations.add(this::setEnableTrace);

    transformations.add(this::setCallAdapters);
    transformations.add(this::setConverters);
    transformations.add(this::setLogLevel);
  }

  public ServiceClientDefinition getDefinition(
      @NonNull ServiceClientDefinition... definitions
  ) {
    // A call with no arguments is rejected up front, since transformArray reads the name from the
    // first element.
    if (definitions.length == 0) {
      throw new ServiceClientRuntimeException("ServiceClientDefinition objects must be provided.");
    }

    return transformArray(definitions);
  }

  public ServiceClientDefinition getDefinitionFromList(
      @NonNull List<ServiceClientDefinition> definitions
  ) {
    if (definitions.size() == 0) {
      throw new ServiceClientRuntimeException("ServiceClientDefinition objects must be provided.");
    }

    return transformList(definitions);
  }

  /**
   * Each argument is a layer, and definitions from all layers are grouped by name in layer order,
   * so an earlier layer wins for every field it sets. Example: layers [{name=x, url=u1}] and
   * [{name=x, url=u2}] merge into one definition named x with url u1.
   */
  public List<ServiceClientDefinition> getDefinitions(List<ServiceClientDefinition>... definitionLists) {
    var preparedDefinitions = new HashMap<String, List<ServiceClientDefinition>>();

    Stream.of(definitionLists).forEach(
        definitionLayer -> handleLayer(preparedDefinitions, definitionLayer)
    );

    return collapseDefinitions(preparedDefinitions);
  }

  public List<ServiceClientDefinition> getDefinitions(List<List<ServiceClientDefinition>> definitionLists) {
    var preparedDefinitions = new HashMap<String, List<ServiceClientDefinition>>();

    definitionLists.stream().forEach(
        definitionLayer -> handleLayer(preparedDefinitions, definitionLayer)
    );

    return collapseDefinitions(preparedDefinitions);
  }

  private List<ServiceClientDefinition> collapseDefinitions(
      Map<String, List<ServiceClientDefinition>> preparedDefinitions
  ) {
    // The result follows HashMap iteration order of the names, not input order; each group holds
    // at least one definition, so getDefinitionFromList does not throw here.
    return preparedDefinitions
        .entrySet().stream()
        .map(
            entry -> getDefinitionFromList(entry.getValue())
        )
        .collect(Collectors.toList());
  }

  private void handleLayer(
      Map<String, List<ServiceClientDefinition>> preparedDefinitions,
      List<ServiceClientDefinition> currentLayer
  ) {
    for (int j = 0; j < currentLayer.size(); j++) {
      var definition = currentLayer.get(j);
      // Names are HashMap keys, so definitions with a null name form one group together; within a
      // group, order is layer order, then position in the layer.
      var definitions = preparedDefinitions.get(definition.getName());
      if (definitions != null) {
        definitions.add(definition);
      } else {
        definitions = new ArrayList<>();
        definitions.add(definition);
        preparedDefinitions.put(definition.getName(), definitions);
      }
    }
  }

  private ServiceClientDefinition transformList(
      List<ServiceClientDefinition> definitions
  ) {
    var serviceClientDefinition = new ServiceClientDefinition();
    // The merged definition takes the name of the first input only; names are not collapsed like
    // the other fields.
    serviceClientDefinition.setName(definitions.get(0).getName());

    // A fresh stream is built for each transformation because a Java stream can be consumed only
    // once; null inputs are skipped.
    transformations.stream().forEach(
        transformation -> transformation.accept(
            definitions.stream().filter(Objects::nonNull),
            serviceClientDefinition
        )
    );

    return serviceClientDefinition;
  }

  private ServiceClientDefinition transformArray(
      ServiceClientDefinition... definitions
  ) {
    var serviceClientDefinition = new ServiceClientDefinition();
    serviceClientDefinition.setName(definitions[0].getName());

    transformations.stream().forEach(
        transformation -> transformation.accept(
            Stream.of(definitions).filter(Objects::nonNull),
            serviceClientDefinition
        )
    );

    return serviceClientDefinition;
  }

  private void setUrl(Stream<ServiceClientDefinition> definitionStream,
      ServiceClientDefinition targetDefinition) {
    targetDefinition.setUrl(collapse(definitionStream, ServiceClientDefinition::getUrl));
  }

  private void setApiClass(Stream<ServiceClientDefinition> definitionStream,
      ServiceClientDefinition targetDefinition) {
    targetDefinition.setApiClass(collapse(definitionStream, ServiceClientDefinition::getApiClass));
  }

  private void setHttpClientType(Stream<ServiceClientDefinition> definitionStream,
      ServiceClientDefinition targetDefinition) {
    // Later transformations switch on this field, and the last fallback keeps it set as long as
    // HttpClientType.DEFAULT_CLIENT is non-null.
    var defaultHttpClientType = defaultConfig != null ? defaultConfig.getClientType() : null;
    targetDefinition.setClientType(
        ObjectUtils.firstNonNull(
            collapse(definitionStream, ServiceClientDefinition::getClientType),
            defaultHttpClientType,
            HttpClientType.DEFAULT_CLIENT
        )
    );
  }

  private void setRequestDestination(Stream<ServiceClientDefinition> definitionStream,
      ServiceClientDefinition targetDefinition) {
    var defaultRequestDestination = defaultConfig != null ? defaultConfig.getDestination() : null;
    targetDefinition.setDestination(
        ObjectUtils.firstNonNull(
            collapse(definitionStream, ServiceClientDefinition::getDestination),
            defaultRequestDestination,
            ServiceClientDefinition.DEFAULT_REQUEST_DESTINATION
        )
    );
  }

  private void setHttpClientConfiguration(Stream<ServiceClientDefinition> definitionStream,
      ServiceClientDefinition targetDefinition) {
    // Java evaluates every argument of firstNonNull, so HttpClientConfig.createDefault() runs even
    // when an explicit config wins; the same holds for the Jackson converter factory in
    // setConverters.
    targetDefinition.setHttpClientConfig(
        ObjectUtils.firstNonNull(
            collapse(definitionStream, ServiceClientDefinition::getHttpClientConfig),
            collapseDefaultsByHttpClientType(
                targetDefinition,
                DefaultConfig::getHttpClientConfigs,
                DefaultConfig.DefaultHttpClientConfig::getBase,
                DefaultConfig.DefaultHttpClientConfig::getAsyncHttp,
                DefaultConfig.DefaultHttpClientConfig::getOkHttp
            ),
            HttpClientConfig.createDefault()
        )
    );
  }

  private void setRequestInterceptorsConfiguration(
      Stream<ServiceClientDefinition> definitionStream,
      ServiceClientDefinition targetDefinition
  ) {
    targetDefinition.setInterceptors(
        ObjectUtils.firstNonNull(
            collapse(definitionStream, ServiceClientDefinition::getInterceptors),
            collapseDefaultsByDestination(targetDefinition,
                DefaultConfig::getInterceptors,
                DefaultConfig.BaseConfig::getInterceptors
            ),
            new InterceptorsConfig()
        )
    );
  }

  private void setAuthConfig(Stream<ServiceClientDefinition> definitionStream,
      ServiceClientDefinition targetDefinition) {
    // There is no hard-coded fallback here, so authz stays null when neither the inputs nor
    // DefaultConfig provide one.
    targetDefinition.setAuthz(
        ObjectUtils.firstNonNull(
            collapse(
                definitionStream,
                ServiceClientDefinition::getAuthz
            ),
            collapseDefaultsByDestination(targetDefinition,
                DefaultConfig::getAuthz,
                DefaultConfig.BaseConfig::getAuthz
            )
        )
    );
  }

  private void setEnableTrace(Stream<ServiceClientDefinition> definitionStream,
      ServiceClientDefinition targetDefinition) {
    targetDefinition.setEnableTrace(
        ObjectUtils.firstNonNull(
            collapse(definitionStream, ServiceClientDefinition::getEnableTrace),
            collapseDefaultsByDestination(targetDefinition,
                DefaultConfig::getEnableTrace,
                DefaultConfig.BaseConfig::getEnableTrace
            ),
            ServiceClientDefinition.DEFAULT_ENABLE_TRACE
        )
    );
  }

  private void setCallAdapters(Stream<ServiceClientDefinition> definitionStream,
      ServiceClientDefinition targetDefinition) {
    // The empty list ends the chain, so the result is never null, and an empty list given by an
    // input still wins over the defaults.
    targetDefinition.setCallAdapters(
        ObjectUtils.firstNonNull(
            collapse(definitionStream, ServiceClientDefinition::getCallAdapters),
            collapseDefaultsByHttpClientType(
                targetDefinition,
                DefaultConfig::getCallAdapters,
                DefaultConfig.BaseCallAdapterConfig::getBase,
                DefaultConfig.BaseCallAdapterConfig::getAsyncHttp,
                DefaultConfig.BaseCallAdapterConfig::getOkHttp
            ),
            Collections.emptyList()
        )
    );
  }

  private void setConverters(Stream<ServiceClientDefinition> definitionStream,
      ServiceClientDefinition targetDefinition) {
    targetDefinition.setConverters(
        ObjectUtils.firstNonNull(
            collapse(definitionStream, ServiceClientDefinition::getConverters),
            collapseDefaultsByDestination(
                targetDefinition,
                DefaultConfig::getConverters,
                DefaultConfig.BaseConfig::getConverters
            ),
            Arrays.asList(
                new JacksonConverterFactoryCreator().create()
            )
        )
    );
  }

  private void setLogLevel(Stream<ServiceClientDefinition> definitionStream,
      ServiceClientDefinition targetDefinition) {
    targetDefinition.setLogLevel(
        ObjectUtils.firstNonNull(
            collapse(definitionStream, ServiceClientDefinition::getLogLevel),
            collapseDefaultsByDestination(
                targetDefinition,
                DefaultConfig::getLogLevel,
                DefaultConfig.BaseConfig::getLogLevel
            ),
            RequestLogLevel.NONE
        )
    );
  }

  private <T, K> T collapseDefaultsByHttpClientType(ServiceClientDefinition targetDefinition,
      Function<DefaultConfig, K> configProvider,
      Function<K, T> defaultProvider,
      Function<K, T> asyncProvider,
      Function<K, T> okProvider) {

    // With no DefaultConfig, or no section for this field, the result is null and the caller falls
    // through to its hard-coded fallback without reading the client type.
    var baseConfig = defaultConfig != null ? configProvider.apply(defaultConfig) : null;

    T defaultByHttpClientType = null;
    if (baseConfig != null) {
      // Only ASYNCHTTP and OKHTTP have per-type defaults; any other client type throws whenever a
      // default section exists.
      switch (targetDefinition.getClientType()) {
        case ASYNCHTTP:
          defaultByHttpClientType = asyncProvider.apply(baseConfig);
          break;
        case OKHTTP:
          defaultByHttpClientType = okProvider.apply(baseConfig);
          break;
        default:
          throw new ServiceClientRuntimeException(
              "Unknown HttpClientType " + targetDefinition.getClientType()
          );
      }
    }

    T defaultValue = baseConfig != null ? defaultProvider.apply(baseConfig) : null;

    // The per-type value wins over the section's base value. Example: with client type OKHTTP, an
    // okHttp entry of null and a base entry set, the base entry is returned.
    return ObjectUtils.firstNonNull(defaultByHttpClientType, defaultValue);
  }

  private <T> T collapseDefaultsByDestination(ServiceClientDefinition targetDefinition,
      Function<DefaultConfig, T> baseProvider,
      Function<DefaultConfig.BaseConfig, T> byDestinationProvider) {
    // base is the top-level default for the field; the destination-specific value comes from the
    // getByDestination entry for the target's destination.
    T base = defaultConfig != null ? baseProvider.apply(defaultConfig) : null;

    Map<RequestDestination, DefaultConfig.BaseConfig> byDestinationConfig =
        defaultConfig != null ? defaultConfig.getByDestination() : null;

    var byDestinationBaseConfig =
        byDestinationConfig != null
            ? byDestinationConfig.get(targetDefinition.getDestination()) : null;

    T byDestination =
        byDestinationBaseConfig != null ? byDestinationProvider.apply(byDestinationBaseConfig)
            : null;

    // A destination-specific value wins over the top-level one, and base is used when the
    // destination has no entry or its entry leaves the field null. Example: destination D has an
    // entry with logLevel null and the top-level logLevel is set, so the top-level value is
    // returned.
    return ObjectUtils.firstNonNull(byDestination, base);
  }

  // First non-null value of the getter across the definitions, earlier definitions winning.
  private <T> T collapse(
      Stream<ServiceClientDefinition> definitionStream,
      Function<ServiceClientDefinition, T> getter
  ) {
    // The stream is turned into an Object array for firstNonNull's varargs, so an empty stream or
    // all-null values give null. Example: urls null, "a", "b" in that order give "a".
    return (T) ObjectUtils.firstNonNull(
        definitionStream
            .map(getter)
            .collect(Collectors.toList())
            .toArray()
    );
  }
}
