package authn.workload.credentials.wid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import authn.workload.credentials.TestServer;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WorkloadIdentityCredentialsTest {

  private final WorkloadIdentityCredentials.GoogleCredentialsSupplier original =
      WorkloadIdentityCredentials.applicationDefault;

  @AfterEach
  void tearDown() {
    WorkloadIdentityCredentials.applicationDefault = original;
  }

  @Test
  void credentialsWithoutIdTokensAreUnauthenticated() throws IOException {
    WorkloadIdentityCredentials.applicationDefault =
        () -> GoogleCredentials.create(new AccessToken("token", null));
    assertThrows(IOException.class, () -> WorkloadIdentityCredentials.tryCreate("aud"));
    assertEquals(Optional.empty(), WorkloadIdentityCredentials.create("aud").getIdToken());
  }

  @Test
  void serviceAccountGetsIdTokenForAudience() throws IOException, NoSuchAlgorithmException {
    HttpServer server = TestServer.start(Map.of("/token", exchange -> {
      String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Map<?, ?> assertion = TestServer.claims(URLDecoder.decode(
          form.replaceAll(".*assertion=([^&]*).*", "$1"), StandardCharsets.UTF_8));
      TestServer.respond(exchange, 200, "{\"id_token\": \"" + TestServer.jwt(Map.of(
          "aud", assertion.get("target_audience"), "sub", assertion.get("iss"),
          "exp", System.currentTimeMillis() / 1000 + 3600)) + "\"}");
    }));
    try {
      ServiceAccountCredentials serviceAccount = ServiceAccountCredentials.newBuilder()
          .setClientEmail("workload@test.example")
          .setPrivateKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate())
          .setTokenServerUri(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/token"))
          .build();
      WorkloadIdentityCredentials.applicationDefault = () -> serviceAccount;

      String token = WorkloadIdentityCredentials.create("https://config.example")
          .getIdToken().orElseThrow().getTokenValue();
      assertEquals("https://config.example", TestServer.claims(token).get("aud"));
      assertEquals("workload@test.example", TestServer.claims(token).get("sub"));
    } finally {
      server.stop(0);
    }
  }
}
