/*
 * Builds clients the way a configuration would describe them, merging the definitions through
 * ServiceClientDefinitionsProvider and then creating them with ServiceClientsFactory, and checks
 * what the echo server receives for each client type. Covered are header interceptors chosen in an
 * InterceptorsConfig with their params, an Authorization header from an AuthorizationConfig, and
 * trace headers that depend on the tracer, the definition's enableTrace and its destination.
 */
package com.syratec.service.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.config.AuthorizationConfig;
import com.syratec.service.client.config.InterceptorsConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.example.Example;
import com.syratec.service.client.example.Example.Echo;
import com.syratec.service.client.example.Example.EchoApi;
import com.syratec.service.client.interceptor.InterceptorAdapterFactory;
import com.syratec.service.client.interceptor.request.CustomHeaderAppender;
import com.syratec.service.client.interceptor.request.HeadersPropagatorFactory;

import io.opencensus.common.Scope;
import io.opencensus.trace.Tracer;
import io.opencensus.trace.Tracing;
import io.opencensus.trace.samplers.Samplers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ServiceClientsFactoryTest {

  private MockWebServer server;

  @BeforeEach
  void startServer() throws IOException {
    server = Example.startServer();
  }

  @AfterEach
  void stopServer() throws IOException {
    server.shutdown();
  }

  /**
   * Each definition gets its own empty InterceptorsConfig for the tests to fill, and names the API
   * class by string, as the apiClass field holds.
   */
  private ServiceClientDefinition definition(String name, HttpClientType type, RequestDestination destination) {
    var definition = new ServiceClientDefinition();
    definition.setName(name);
    definition.setUrl(server.url("/").toString());
    definition.setApiClass(EchoApi.class.getName());
    definition.setClientType(type);
    definition.setDestination(destination);
    definition.setInterceptors(new InterceptorsConfig());
    return definition;
  }

  /**
   * Merging with no DefaultConfig lets built-in values fill the rest; the map is keyed by
   * definition name and the cast holds because every definition here uses EchoApi. With a null
   * tracer no client sends trace headers, as the last test shows.
   */
  private static Map<String, EchoApi> create(Tracer tracer, ServiceClientDefinition... definitions) {
    var merged = new ServiceClientDefinitionsProvider(null).getDefinitions(List.of(definitions));
    Map<String, ?> clients = new ServiceClientsFactory(new InterceptorAdapterFactory(tracer)).create(merged);
    return (Map<String, EchoApi>) clients;
  }

  private static List<String> header(EchoApi api, String name) throws IOException {
    return api.get("1").execute().body().getHeaders().get(name);
  }

  @ParameterizedTest
  @EnumSource(HttpClientType.class)
  void headersFromConfig(HttpClientType type) throws IOException {
    // A mutable map, so a header added after the clients are built can still be checked.
    var context = new HashMap<>(Map.of("X-Ctx-Id", "c1", "Other", "o"));
    var propagator = new HeadersPropagatorFactory(() -> context);

    var kept = definition("kept", type, RequestDestination.CLASSIC);
    // The LinkedHashMap keeps insertion order, so CustomHeaderAppender runs first and the
    // propagator then finds X-Ctx-Id already set; without overrideExisting it keeps "custom".
    kept.getInterceptors().getRequests().put(new CustomHeaderAppender.Factory(), Map.of("X-Ctx-Id", "custom"));
    // The X-Ctx prefix lets X-Ctx-Id and X-Ctx-Later through and drops Other.
    kept.getInterceptors().getRequests().put(propagator, Map.of("headersPrefix", "X-Ctx"));
    var overridden = definition("overridden", type, RequestDestination.CLASSIC);
    overridden.getInterceptors().getRequests().put(new CustomHeaderAppender.Factory(), Map.of("X-Ctx-Id", "custom"));
    // overrideExisting "true" replaces "custom" with c1, and with no prefix Other is sent too.
    overridden.getInterceptors().getRequests().put(propagator, Map.of("overrideExisting", "true"));
    var outer = definition("outer", type, RequestDestination.OUTER);
    // With empty params an OUTER definition receives no context headers.
    outer.getInterceptors().getRequests().put(propagator, Map.of());
    var outerPropagated = definition("outerPropagated", type, RequestDestination.OUTER);
    // propagateOuter "true" makes an OUTER definition receive the context headers after all.
    outerPropagated.getInterceptors().getRequests().put(propagator, Map.of("propagateOuter", "true"));
    var clients = create(null, kept, overridden, outer, outerPropagated);

    // Added after build and still sent, which shows the context is read on each request, not
    // copied when the client is built.
    context.put("X-Ctx-Later", "l");
    Map<String, List<String>> headers = clients.get("kept").get("1").execute().body().getHeaders();
    assertEquals(List.of("custom"), headers.get("x-ctx-id"));
    assertEquals(List.of("l"), headers.get("x-ctx-later"));
    assertNull(headers.get("other"));

    assertEquals(List.of("c1"), header(clients.get("overridden"), "x-ctx-id"));
    assertEquals(List.of("o"), header(clients.get("overridden"), "other"));
    assertNull(header(clients.get("outer"), "x-ctx-id"));
    assertEquals(List.of("c1"), header(clients.get("outerPropagated"), "x-ctx-id"));
  }

  @ParameterizedTest
  @EnumSource(HttpClientType.class)
  void authorizationFromConfig(HttpClientType type) throws IOException {
    var authz = new AuthorizationConfig();
    authz.setAuthType(AuthType.BASIC);
    // The factory receives the config's params, so the token is the "token" entry and BASIC makes
    // the header "Basic from-config".
    authz.setFactory(params -> () -> params.get("token"));
    authz.setParams(Map.of("token", "from-config"));
    var definition = definition("auth", type, RequestDestination.CLASSIC);
    definition.setAuthz(authz);

    assertEquals(List.of("Basic from-config"), header(create(null, definition).get("auth"), "authorization"));
  }

  @ParameterizedTest
  @EnumSource(HttpClientType.class)
  void tracingFromConfig(HttpClientType type) throws IOException {
    var tracer = Tracing.getTracer();
    var off = definition("off", type, RequestDestination.CLASSIC);
    off.setEnableTrace(false);
    // One tracer for three definitions: CLOUD with trace on sends headers, while enableTrace false
    // and OUTER send none.
    var clients = create(tracer, definition("on", type, RequestDestination.CLOUD), off,
        definition("outer", type, RequestDestination.OUTER));
    // The same kind of definition built with a null tracer sends no trace headers even though
    // enableTrace defaults to true.
    var untraced = create(null, definition("on", type, RequestDestination.CLASSIC));

    var span = tracer.spanBuilder("caller").setSampler(Samplers.alwaysSample()).startSpan();
    // Requests run inside the span's scope, so the "on" client must send this span's trace id.
    try (Scope scope = tracer.withSpan(span)) {
      var traceId = span.getContext().getTraceId().toLowerBase16();
      header(clients.get("on"), "x-b3-traceid").forEach(id -> assertEquals(traceId, id));
      assertNull(header(clients.get("off"), "x-b3-traceid"));
      assertNull(header(clients.get("outer"), "x-b3-traceid"));
      assertNull(header(untraced.get("on"), "x-b3-traceid"));
    }
  }
}
