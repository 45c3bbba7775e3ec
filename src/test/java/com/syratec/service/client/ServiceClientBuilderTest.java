/*
 * Drives ServiceClientBuilder end to end against a local mock server that echoes each request back
 * as an Echo, running most cases once per HttpClientType so both libraries show the same
 * behaviour. Each test builds a fresh client from the server URL and EchoApi, makes a real call,
 * and asserts on what the server saw: method, path, body and headers. Covered are auth headers
 * including thread-bound tokens on async calls, B3 trace ids, log output by level, caller
 * interceptors and the read timeout.
 */
package com.syratec.service.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.auth.ThreadContextDependent;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.example.Example;
import com.syratec.service.client.example.Example.Echo;
import com.syratec.service.client.example.Example.EchoApi;

import io.opencensus.common.Scope;
import io.opencensus.trace.Tracing;
import io.opencensus.trace.samplers.Samplers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ServiceClientBuilderTest {

  private MockWebServer server;
  private String url;

  @BeforeEach
  void startServer() throws IOException {
    // A fresh server per test keeps a dispatcher or queued response set by one test, such as the
    // timeout test, out of the others.
    server = Example.startServer();
    url = server.url("/").toString();
  }

  @AfterEach
  void stopServer() throws IOException {
    server.shutdown();
  }

  /**
   * Every client points at the server root, so paths such as /items/42 come from the EchoApi
   * methods alone.
   */
  private ServiceClientBuilder builder(HttpClientType type) {
    return new ServiceClientBuilder(url, EchoApi.class).setHttpClientType(type);
  }

  /**
   * A header the server did not receive gives null, not an empty list, which the assertNull checks
   * below rely on.
   */
  private static List<String> header(Echo echo, String name) {
    return echo.getHeaders().get(name);
  }

  @ParameterizedTest
  @EnumSource(HttpClientType.class)
  void getAndPostReachTheServiceAndComeBackAsObjects(HttpClientType type) throws IOException {
    EchoApi api = builder(type).build();

    // get("42") must arrive as GET /items/42 and the JSON reply must come back as an Echo, which
    // checks reading through the converter.
    var get = api.get("42").execute().body();
    assertEquals("GET", get.getMethod());
    assertEquals("/items/42", get.getPath());

    // The map is written as {"name":"x"}, which the server returns as the body, which checks
    // writing through the converter.
    var post = api.post(Map.of("name", "x")).execute().body();
    assertEquals("POST", post.getMethod());
    assertEquals("{\"name\":\"x\"}", post.getBody());
  }

  @Test
  void unknownApiClassFails() {
    // A class name no class loader can find fails at build time, not at the first call.
    assertThrows(ServiceClientRuntimeException.class,
        () -> new ServiceClientBuilder(url, "com.example.NoSuchApi").build());
  }

  /**
   * The token lives in a ThreadLocal, so only the thread that set it sees it; isDependent
   * returning true is what the last part of the authorization test relies on.
   */
  private static class ThreadTokenProvider implements AuthTokenProvider, ThreadContextDependent {

    private final ThreadLocal<String> token = new ThreadLocal<>();

    @Override
    public String getToken() {
      return token.get();
    }

    @Override
    public boolean isDependent() {
      return true;
    }
  }

  @ParameterizedTest
  @EnumSource(HttpClientType.class)
  void authorization(HttpClientType type) throws Exception {
    // With no auth type set the scheme is BEARER, so the provider's t1 is sent as "Bearer t1".
    EchoApi bearer = builder(type).setAuthTokenProvider(() -> "t1").build();
    assertEquals(List.of("Bearer t1"), header(bearer.get("1").execute().body(), "authorization"));

    EchoApi basic = builder(type).setAuthType(AuthType.BASIC).setAuthTokenProvider(() -> "t2").build();
    assertEquals(List.of("Basic t2"), header(basic.get("1").execute().body(), "authorization"));

    // A token of only whitespace leads to no Authorization header at all rather than a bare
    // scheme.
    EchoApi blank = builder(type).setAuthTokenProvider(() -> " ").build();
    assertNull(header(blank.get("1").execute().body(), "authorization"));

    // An auth type without a token provider cannot be built and fails in build().
    assertThrows(ServiceClientRuntimeException.class, () -> builder(type).setAuthType(AuthType.BASIC).build());

    // The token of the thread that makes the call, though the call runs on another thread.
    var provider = new ThreadTokenProvider();
    EchoApi dependent = builder(type).setAuthTokenProvider(provider).build();
    // The token is set after build() and only on the test thread, so the ThreadLocal is empty on
    // the thread that runs the enqueued call; "Bearer caller" below proves it was read on the
    // caller's side.
    provider.token.set("caller");
    var echo = new CompletableFuture<Echo>();
    dependent.get("1").enqueue(new Callback<>() {
      @Override
      public void onResponse(Call<Echo> call, Response<Echo> response) {
        echo.complete(response.body());
      }

      @Override
      public void onFailure(Call<Echo> call, Throwable t) {
        echo.completeExceptionally(t);
      }
    });
    // The five-second bound turns a lost callback into a TimeoutException instead of a hung test.
    assertEquals(List.of("Bearer caller"), header(echo.get(5, TimeUnit.SECONDS), "authorization"));
  }

  @ParameterizedTest(name = "traced call over {0}")
  @EnumSource(HttpClientType.class)
  void tracedCallSendsCallersTraceId(HttpClientType type) throws IOException {
    var tracer = Tracing.getTracer();
    EchoApi api = builder(type).setTracer(tracer).build();
    // alwaysSample forces this span to be sampled whatever the global sampler says.
    var span = tracer.spanBuilder("caller").setSampler(Samplers.alwaysSample()).startSpan();

    Echo echo;
    // The call runs inside the scope because the trace id expected is the one of the span current
    // on the calling thread.
    try (Scope scope = tracer.withSpan(span)) {
      echo = api.get("1").execute().body();
    }

    var traceIds = header(echo, "x-b3-traceid");
    // Without this check an empty list would pass the forEach below without asserting anything.
    assertFalse(traceIds.isEmpty());
    // Every value sent must equal the caller's trace id in lower-case hex.
    traceIds.forEach(id -> assertEquals(span.getContext().getTraceId().toLowerBase16(), id));
  }

  @ParameterizedTest(name = "{0} level, body logged only at BODY")
  @EnumSource(RequestLogLevel.class)
  void requestLogging(RequestLogLevel level) throws IOException {
    // Collects messages of the JDK logger named after OkHttpClient, where the request log is
    // expected; only OKHTTP is built in this test.
    var messages = new ArrayList<String>();
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        messages.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    Logger logger = Logger.getLogger(OkHttpClient.class.getName());
    logger.addHandler(handler);
    try {
      EchoApi api = builder(HttpClientType.OKHTTP).setLogLevel(level).build();
      api.post(Map.of("name", "logged")).execute();
    } finally {
      // Removing the handler in finally keeps a failing call from leaving it on the shared logger
      // for later tests.
      logger.removeHandler(handler);
    }

    // Any level but NONE must log the request line starting with "--> POST"; only BODY must also
    // log the JSON body as a message of its own.
    assertEquals(level != RequestLogLevel.NONE, messages.stream().anyMatch(m -> m.startsWith("--> POST")));
    assertEquals(level == RequestLogLevel.BODY, messages.contains("{\"name\":\"logged\"}"));
  }

  @ParameterizedTest
  @EnumSource(HttpClientType.class)
  void callersInterceptors(HttpClientType type) throws IOException {
    var responseHeaders = new ArrayList<Map.Entry<String, String>>();
    // The request interceptor adds X-Caller to every call, and the response interceptor copies
    // every response header so the test can read them after the call.
    EchoApi api = builder(type)
        .addRequestInterceptor(context -> context.getAdditionalRequestHeaders().put("X-Caller", "1"))
        .addResponseInterceptor(context -> responseHeaders.addAll(context.getResponseHeaders().entries()))
        .build();

    assertEquals(List.of("1"), header(api.get("1").execute().body(), "x-caller"));
    // The name is compared ignoring case and the value by prefix, so parameters after
    // application/json do not fail the check.
    assertTrue(responseHeaders.stream().anyMatch(entry -> entry.getKey().equalsIgnoreCase("Content-Type")
        && entry.getValue().startsWith("application/json")));
  }

  @ParameterizedTest
  @EnumSource(HttpClientType.class)
  void readTimeoutIsApplied(HttpClientType type) throws IOException {
    // A plain QueueDispatcher replaces the echo dispatcher, so the call gets the delayed response
    // enqueued below.
    server.setDispatcher(new QueueDispatcher());
    // Headers held for 3 s against a 1 s read timeout: the call must fail near 1 s, well before
    // the response would arrive.
    server.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS));
    var config = HttpClientConfig.createDefault();
    config.setReadTimeOutInSeconds(1);
    EchoApi api = builder(type).setHttpClientConfiguration(config).build();

    long start = System.nanoTime();
    assertThrows(Exception.class, () -> api.get("1").execute());
    long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    // The 900 to 2500 ms window allows timer slack but rejects both an immediate failure and one
    // that waited for the 3 s response.
    assertTrue(millis >= 900 && millis < 2500, "failed after " + millis + " ms");
  }
}
