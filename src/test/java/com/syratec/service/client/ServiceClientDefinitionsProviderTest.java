/*
 * Checks how ServiceClientDefinitionsProvider fills and merges definitions: without a
 * DefaultConfig each null field gets a built-in value; layers of definitions are grouped by name;
 * and with a DefaultConfig the client type, the HTTP settings of that library, log level and trace
 * flag come from it, with per-destination settings beating the general ones.
 */
package com.syratec.service.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.service.client.config.DefaultConfig;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.InterceptorsConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.config.ServiceClientDefinition;

import java.util.List;

import org.junit.jupiter.api.Test;

import retrofit2.converter.jackson.JacksonConverterFactory;

class ServiceClientDefinitionsProviderTest {

  private static ServiceClientDefinition definition(String name, String url, RequestDestination destination) {
    var definition = new ServiceClientDefinition();
    definition.setName(name);
    definition.setUrl(url);
    definition.setDestination(destination);
    return definition;
  }

  private static ServiceClientDefinition named(List<ServiceClientDefinition> definitions, String name) {
    return definitions.stream().filter(definition -> definition.getName().equals(name)).findFirst().orElseThrow();
  }

  @Test
  void mergeRules() {
    // A null DefaultConfig leaves only built-in values; asking for no definition or an empty list
    // fails rather than returning an empty definition.
    var builtIn = new ServiceClientDefinitionsProvider(null);
    assertThrows(ServiceClientRuntimeException.class, () -> builtIn.getDefinition());
    assertThrows(ServiceClientRuntimeException.class, () -> builtIn.getDefinitionFromList(List.of()));

    var plain = builtIn.getDefinition(definition("a", "http://a/", null));
    assertEquals(HttpClientType.OKHTTP, plain.getClientType());
    assertEquals(RequestDestination.CLASSIC, plain.getDestination());
    assertEquals(HttpClientConfig.createDefault(), plain.getHttpClientConfig());
    assertEquals(new InterceptorsConfig(), plain.getInterceptors());
    // authz stays null, so no Authorization header is set up unless the definition has one.
    assertNull(plain.getAuthz());
    assertEquals(true, plain.getEnableTrace());
    assertTrue(plain.getCallAdapters().isEmpty());
    // The single converter is the Jackson one, so an API with no converters of its own still reads
    // and writes JSON.
    assertInstanceOf(JacksonConverterFactory.class, plain.getConverters().get(0));
    assertEquals(1, plain.getConverters().size());
    assertEquals(RequestLogLevel.NONE, plain.getLogLevel());

    // Earlier layers win per field; layers are grouped by name.
    var top = List.of(definition("a", "http://top/", null));
    var bottom = List.of(definition("a", "http://bottom/", RequestDestination.CLOUD), definition("b", "http://b/", null));
    // Both the varargs and the list overloads must agree: "a" takes top's URL but, as top leaves
    // destination null, bottom's CLOUD, while "b", only in bottom, passes through as is.
    for (var merged : List.of(builtIn.getDefinitions(top, bottom), builtIn.getDefinitions(List.of(top, bottom)))) {
      assertEquals(2, merged.size());
      assertEquals("http://top/", named(merged, "a").getUrl());
      assertEquals(RequestDestination.CLOUD, named(merged, "a").getDestination());
      assertEquals("http://b/", named(merged, "b").getUrl());
    }

    var baseHttp = new HttpClientConfig();
    var asyncHttp = new HttpClientConfig();
    // maxRetries 1 only makes asyncHttp differ from baseHttp, so the assertEquals below tells
    // which of the two was picked.
    asyncHttp.setMaxRetries(1);
    var httpConfigs = new DefaultConfig.DefaultHttpClientConfig();
    httpConfigs.setBase(baseHttp);
    httpConfigs.setAsyncHttp(asyncHttp);
    var outerConfig = new DefaultConfig.BaseConfig();
    outerConfig.setLogLevel(RequestLogLevel.BODY);
    // General defaults are ASYNCHTTP, log BASIC and trace off; the OUTER entry sets only the log
    // level, to BODY.
    var defaultConfig = DefaultConfig.builder().clientType(HttpClientType.ASYNCHTTP).httpClientConfigs(httpConfigs)
        .logLevel(RequestLogLevel.BASIC).enableTrace(false).build();
    defaultConfig.getByDestination().put(RequestDestination.OUTER, outerConfig);
    var withDefaults = new ServiceClientDefinitionsProvider(defaultConfig);

    // An OUTER definition with no client type gets ASYNCHTTP from the defaults, which selects the
    // asyncHttp settings, and BODY from the OUTER entry beats the general BASIC.
    var async = withDefaults.getDefinition(definition("a", "http://a/", RequestDestination.OUTER));
    assertEquals(HttpClientType.ASYNCHTTP, async.getClientType());
    assertEquals(asyncHttp, async.getHttpClientConfig());
    assertEquals(RequestLogLevel.BODY, async.getLogLevel());
    assertEquals(false, async.getEnableTrace());

    // OKHTTP on the definition itself beats the default ASYNCHTTP and selects baseHttp; CLASSIC
    // has no entry, so the log level falls back to BASIC.
    var okHttp = definition("a", "http://a/", RequestDestination.CLASSIC);
    okHttp.setClientType(HttpClientType.OKHTTP);
    var ok = withDefaults.getDefinition(okHttp);
    assertEquals(baseHttp, ok.getHttpClientConfig());
    assertEquals(RequestLogLevel.BASIC, ok.getLogLevel());
  }
}
