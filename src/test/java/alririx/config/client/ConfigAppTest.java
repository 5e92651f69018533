package alririx.config.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import authn.workload.credentials.TestServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigAppTest {

  @TempDir Path dir;

  private final Map<String, String> answers = new HashMap<>();
  private HttpServer server;
  private ConfigApp app;

  @BeforeEach
  void setUp() throws IOException {
    System.setProperty("user.home", dir.toString());
    ConfigurationPersisterImpl.envSupplier = () -> Map.of("CONFIG_DIR", dir.toString());
    server = TestServer.start(Map.of("/api/v1/config", exchange -> {
      String answer = answers.get(URLDecoder.decode(
          exchange.getRequestURI().getRawQuery().substring("device=".length()), UTF_8));
      TestServer.respond(exchange, answer == null ? 404 : 200, answer == null ? "" : answer);
    }));
    app = new ConfigApp(
        new ConfigurationDownloaderImpl("http://127.0.0.1:" + server.getAddress().getPort()),
        new ConfigurationPersisterImpl());
  }

  @AfterEach
  void tearDown() {
    server.stop(0);
  }

  @Test
  void savesDownloadedConfiguration() throws IOException {
    answers.put("pos 1", "{\"xmlFile\": \"<JposEntries/>\", \"libraryPath\": \"/opt/lib\","
        + " \"classPath\": \"a.jar:b.jar\", \"systemProperties\": {\"k\": \"v\", \"o\": {}}}");
    answers.put("pos2", "{\"localXmlFilePath\": \"/etc/jpos.xml\", \"libraryPath\": \"/opt/lib\","
        + " \"classPath\": \"a.jar\"}");

    assertEquals(0, app.run("pos 1"));
    Path deviceDir = dir.resolve("alririx-pos 1");
    File xml = deviceDir.resolve("alririx.xml").toFile();
    assertEquals("<JposEntries/>", Files.readString(xml.toPath()));
    assertEquals("a.jar:b.jar", Files.readString(deviceDir.resolve("alririx_classpath.txt")));
    String props = Files.readString(deviceDir.resolve("alririx_props.txt"));
    assertTrue(props.contains("-Dk=\"v\""), props);
    assertFalse(props.contains("-Do="), props);
    assertTrue(props.contains("-Djava.library.path=\"/opt/lib\""), props);
    assertTrue(props.contains("-Djpos.config.populatorFile=\"" + xml.getCanonicalPath() + "\""));

    assertEquals(0, app.run("pos2"));
    assertFalse(Files.exists(dir.resolve("alririx-pos2/alririx.xml")));
    assertTrue(Files.readString(dir.resolve("alririx-pos2/alririx_props.txt"))
        .contains("-Djpos.config.populatorFile=\"/etc/jpos.xml\""));
  }

  @Test
  void failsWithoutUsableConfiguration() {
    assertEquals(1, app.run());
    assertEquals(1, app.run("unknown"));
    answers.put("noXml", "{\"libraryPath\": \"/opt/lib\", \"classPath\": \"a.jar\"}");
    assertEquals(1, app.run("noXml"));
    answers.put("noClassPath", "{\"xmlFile\": \"<JposEntries/>\", \"libraryPath\": \"/opt/lib\"}");
    assertEquals(1, app.run("noClassPath"));
  }

  @Test
  void reusesEarlierConfigurationWhenDownloadFails() {
    answers.put("pos", "{\"xmlFile\": \"<JposEntries/>\", \"libraryPath\": \"\", \"classPath\": \"\"}");
    assertEquals(0, app.run("pos"));
    answers.clear();
    assertEquals(0, app.run("pos"));
    assertTrue(Files.isRegularFile(dir.resolve("alririx-pos/alririx_props.txt")));
  }
}
