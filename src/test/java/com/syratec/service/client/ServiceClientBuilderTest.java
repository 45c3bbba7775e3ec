package com.syratec.service.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.service.client.example.Example;
import com.syratec.service.client.example.Example.EchoApi;

import java.io.IOException;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ServiceClientBuilderTest {

  private MockWebServer server;
  private String url;

  @BeforeEach
  void startServer() throws IOException {
    server = Example.startServer();
    url = server.url("/").toString();
  }

  @AfterEach
  void stopServer() throws IOException {
    server.shutdown();
  }

  @ParameterizedTest
  @EnumSource(HttpClientType.class)
  void getAndPostReachTheServiceAndComeBackAsObjects(HttpClientType type) throws IOException {
    EchoApi api = new ServiceClientBuilder(url, EchoApi.class).setHttpClientType(type).build();

    var get = api.get("42").execute().body();
    assertEquals("GET", get.getMethod());
    assertEquals("/items/42", get.getPath());

    var post = api.post(Map.of("name", "x")).execute().body();
    assertEquals("POST", post.getMethod());
    assertEquals("{\"name\":\"x\"}", post.getBody());
  }

  @Test
  void unknownApiClassFails() {
    assertThrows(ServiceClientRuntimeException.class,
        () -> new ServiceClientBuilder(url, "com.example.NoSuchApi").build());
  }
}
