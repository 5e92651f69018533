package authn.workload.credentials.ocms.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alririx.config.client.ConfigurationDownloaderImpl;
import authn.workload.credentials.TestServer;
import authn.workload.credentials.ocms.OcmsClient;
import authn.workload.credentials.ocms.OcmsClientStorage;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OCMS credentials as the config client uses them, against an in-test OCMS and config service. */
class OcmsCredentialsTest {

  @TempDir Path home;

  private final OcmsClientStorage storage = new OcmsClientStorage();
  private final Map<String, String> clients = new HashMap<>(Map.of("known-id", "known-secret"));
  private final List<String> tokenRequests = new ArrayList<>();
  private final List<Map<?, ?>> registrations = new ArrayList<>();
  private String authorization;
  private HttpServer server;
  private String baseUrl;

  @BeforeEach
  void setUp() throws IOException {
    System.setProperty("user.home", home.toString());
    server = TestServer.start(Map.of(
        "/api/v1/config", exchange -> {
          authorization = exchange.getRequestHeaders().getFirst("Authorization");
          TestServer.respond(exchange, 200,
              "{\"xmlFile\": \"<JposEntries/>\", \"libraryPath\": \"\", \"classPath\": \"\"}");
        },
        "/token", exchange -> {
          String[] basic = new String(Base64.getDecoder().decode(exchange.getRequestHeaders()
              .getFirst("Authorization").substring("Basic ".length())), StandardCharsets.UTF_8)
              .split(":");
          String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          tokenRequests.add(basic[0]);
          boolean known = basic[1].equals(clients.get(basic[0]))
              && form.equals("grant_type=client_credentials");
          TestServer.respond(exchange, known ? 200 : 401, !known ? "{}" : "{\"access_token\": \""
              + TestServer.jwt(Map.of("sub", basic[0], "exp", System.currentTimeMillis() / 1000 + 3600))
              + "\"}");
        },
        "/registration", exchange -> {
          registrations.add(new Gson().fromJson(
              new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class));
          clients.put("registered-id", "registered-secret");
          TestServer.respond(exchange, 200, "{\"clientId\": \"registered-id\", \"clientSecret\":"
              + " \"registered-secret\", \"registrationAccessToken\": \"rat\", \"status\": \"ok\"}");
        }));
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    System.setProperty("ocms.tokenUri", baseUrl + "/token");
    DynamicClientRegistrationProvider.registrationUri = URI.create(baseUrl + "/registration");
  }

  @AfterEach
  void tearDown() {
    TestRegistrationFactory.enabled = false;
    System.clearProperty("ocms.tokenUri");
    server.stop(0);
  }

  private String bearerSubject() {
    assertTrue(authorization.startsWith("Bearer "), authorization);
    return (String) TestServer.claims(authorization.substring("Bearer ".length())).get("sub");
  }

  @Test
  void savedClientTokenIsSentAndReused() throws IOException {
    storage.save(storage.getOcmsClientFile(), new OcmsClient("known-id", "known-secret"));
    ConfigurationDownloaderImpl downloader = new ConfigurationDownloaderImpl(baseUrl);
    downloader.downloadAlriRixConfig("pos");
    downloader.downloadAlriRixConfig("pos");
    assertEquals("known-id", bearerSubject());
    assertEquals(List.of("known-id"), tokenRequests);
  }

  @Test
  void dynamicClientRegistrationSavesAndUsesClient() throws IOException {
    TestRegistrationFactory.enabled = true;
    new ConfigurationDownloaderImpl(baseUrl).downloadAlriRixConfig("pos");
    assertEquals("registered-id", bearerSubject());
    assertEquals("config-client", registrations.get(0).get("softwareId"));
    assertEquals(Map.of("pos", "all"), registrations.get(0).get("claims"));
    assertEquals(new OcmsClient("registered-id", "registered-secret", "rat"),
        storage.load(storage.getOcmsClientFile()));
  }

  @Test
  void withoutClientNoAuthorizationIsSent() throws IOException {
    new ConfigurationDownloaderImpl(baseUrl).downloadAlriRixConfig("pos");
    assertNull(authorization);
  }

  @Test
  void refusedClientFailsDownload() throws IOException {
    storage.save(storage.getOcmsClientFile(), new OcmsClient("known-id", "wrong-secret"));
    ConfigurationDownloaderImpl downloader = new ConfigurationDownloaderImpl(baseUrl);
    assertThrows(IOException.class, () -> downloader.downloadAlriRixConfig("pos"));
  }

  @Test
  void environmentClientNeedsIdAndSecret() {
    EnvironmentOcmsClientProvider provider = new EnvironmentOcmsClientProvider();
    provider.envSupplier = () -> Map.of("OCMS_CLIENT_ID", "id", "OCMS_CLIENT_SECRET", "secret");
    assertEquals(Optional.of(new OcmsClient("id", "secret")), provider.createOcmsClient());
    provider.envSupplier = () -> Map.of("OCMS_CLIENT_ID", "id");
    assertEquals(Optional.empty(), provider.createOcmsClient());
  }
}
