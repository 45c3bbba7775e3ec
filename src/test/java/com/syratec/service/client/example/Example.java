/*
 * Starts an echo server on a free loopback port and calls it through clients made by this library,
 * printing each echoed request. The dispatcher turns each request into an Echo and sends it back
 * as JSON. The first client comes straight from ServiceClientBuilder. The second comes from a
 * ServiceClientDefinition whose request interceptors carry a header map; the definition goes
 * through ServiceClientDefinitionsProvider and then ServiceClientsFactory. The server is closed
 * once all calls finish.
 */
package com.syratec.service.client.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.ServiceClientDefinitionsProvider;
import com.syratec.service.client.ServiceClientsFactory;
import com.syratec.service.client.config.InterceptorsConfig;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.InterceptorAdapterFactory;
import com.syratec.service.client.interceptor.request.CustomHeaderAppender;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import lombok.Data;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Calls a service through a client made by this library. MockWebServer on 127.0.0.1 stands in for
 * the remote service and answers each request with what it received.
 */
public class Example {

  /**
   * Retrofit resolves these relative paths against the base URL, so with a base ending in "/" the
   * call get("42") requests "/items/42".
   */
  public interface EchoApi {

    @GET("items/{id}")
    Call<Echo> get(@Path("id") String id);

    @POST("items")
    Call<Echo> post(@Body Map<String, String> item);
  }

  /**
   * What the service received; header names are in lower case.
   */
  @Data
  public static class Echo {

    private String method;
    private String path;
    private Map<String, List<String>> headers;
    private String body;
  }

  /**
   * Builds a new Echo for every request, so calls share no state, and reading the body consumes
   * the recorded buffer.
   */
  public static final Dispatcher ECHO = new Dispatcher() {
    @Override
    public MockResponse dispatch(RecordedRequest request) {
      var echo = new Echo();
      echo.setMethod(request.getMethod());
      echo.setPath(request.getPath());
      echo.setHeaders(request.getHeaders().toMultimap());
      echo.setBody(request.getBody().readUtf8());
      try {
        return new MockResponse().setHeader("Content-Type", "application/json")
            .setBody(new ObjectMapper().writeValueAsString(echo));
      } catch (IOException e) {
        // If serialization fails, Retrofit treats the 500 as unsuccessful, so execute().body() is
        // null and that is what gets printed.
        return new MockResponse().setResponseCode(500).setBody(e.toString());
      }
    }
  };

  public static MockWebServer startServer() throws IOException {
    var server = new MockWebServer();
    server.setDispatcher(ECHO);
    // Port 0 lets the OS pick a free port, so server.url must be read after start.
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    return server;
  }

  public static void main(String[] args) throws IOException {
    // Try-with-resources shuts the server down even when a call throws.
    try (var server = startServer()) {
      var url = server.url("/").toString();

      EchoApi api = new ServiceClientBuilder(url, EchoApi.class).build();
      // execute() blocks until the response arrives, and the printed text comes from the toString
      // that Lombok generates for Echo.
      System.out.println("GET:  " + api.get("42").execute().body());
      System.out.println("POST: " + api.post(Map.of("name", "example")).execute().body());

      // The same service from a definition, with a header that comes from its config.
      var definition = new ServiceClientDefinition();
      definition.setName("echo");
      definition.setUrl(url);
      definition.setApiClass(EchoApi.class.getName());
      definition.setInterceptors(new InterceptorsConfig());
      definition.getInterceptors().getRequests()
          .put(new CustomHeaderAppender.Factory(), Map.of("X-Example", "from-config"));
      var merged = new ServiceClientDefinitionsProvider(null).getDefinition(definition);
      EchoApi configured = new ServiceClientsFactory(new InterceptorAdapterFactory(null)).create(merged);
      // Comparing these headers with those from the first GET shows what the configured
      // interceptor added.
      System.out.println("GET from a definition: " + configured.get("7").execute().body());
    }
  }
}
