/*
 * Fetches one device's configuration with an HTTP GET to a base URL taken from the
 * alririx.config.baseUrl system property or a built-in default, and parses the JSON body into an
 * AlriRixConfig. An Authorization bearer header is added only when the credentials yield an ID
 * token. A non-200 status, a body that is not a JSON object, or missing or malformed fields all
 * end in an IOException, which ConfigApp treats as a failed download.
 */
package alririx.config.client;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.ocms.OcmsCredentials;

import com.google.auth.oauth2.AccessToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implementation of {@link ConfigurationDownloader} */
public class ConfigurationDownloaderImpl implements ConfigurationDownloader {

  private static final Logger LOG = LoggerFactory.getLogger(ConfigurationDownloaderImpl.class);

  private static final int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
  private static final int READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);

  /**
   * Credentials come from OcmsCredentials.create() once per downloader; when getIdToken returns
   * empty, the request goes out with no Authorization header.
   */
  private final WorkloadCredentials credentials = OcmsCredentials.create();
  private final String configBaseUrl;

  public ConfigurationDownloaderImpl() {
    this(System.getProperty("alririx.config.baseUrl", "https://config-service.example"));
  }

  public ConfigurationDownloaderImpl(String configBaseUrl) {
    this.configBaseUrl = Objects.requireNonNull(configBaseUrl, "'configBaseUrl' cannot be null");
  }

  /** {@inheritDoc} */
  @Override
  public AlriRixConfig downloadAlriRixConfig(String device) throws IOException {
    LOG.info("Download configuration files for device [{}]", device);

    // The device is URL-encoded as UTF-8 so it cannot break the query string, e.g. "a b&c" becomes
    // "a+b%26c".
    HttpURLConnection conn =
        (HttpURLConnection)
            new URL(
                    configBaseUrl
                        + "/api/v1/config?device="
                        + URLEncoder.encode(device, StandardCharsets.UTF_8))
                .openConnection();

    // Add authorization header
    credentials
        .getIdToken()
        .map(AccessToken::getTokenValue)
        .map(token -> "Bearer " + token)
        .ifPresent(token -> conn.addRequestProperty("Authorization", token));
    conn.addRequestProperty("Ignore-Domain-Check", "true");

    conn.setRequestMethod("GET");
    conn.setConnectTimeout(CONNECT_TIMEOUT);
    conn.setReadTimeout(READ_TIMEOUT);

    // getResponseCode connects and sends the request, so every header and timeout above must be
    // set before this call.
    int responseCode = conn.getResponseCode();
    // Only 200 is accepted; any other status, including other 2xx codes such as 204, falls through
    // to the IOException below.
    if (responseCode == HttpURLConnection.HTTP_OK) {
      try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
        JsonElement json = JsonParser.parseReader(reader);
        return configFromJson(device, json);
      }
    }

    throw new IOException(
        String.format(
            "Failed to download AlriRix configuration for [%s]. Response code: %d",
            device, responseCode));
  }

  /**
   * libraryPath and classPath are required, while xmlFile and localXmlFilePath may each be missing
   * on their own; at least one of the two must be present. For example
   * {"libraryPath":"l","classPath":"c","localXmlFilePath":"/p"} passes with a null xmlFile.
   */
  private AlriRixConfig configFromJson(String device, JsonElement json) throws IOException {

    if (!json.isJsonObject()) {
      throw new IOException("Expected JsonObject in response.");
    }
    JsonObject config = json.getAsJsonObject();
    AlriRixConfig alriRixConfig = new AlriRixConfig(
        device,
        elementAsString(config, "xmlFile", true),
        elementAsString(config, "libraryPath"),
        elementAsString(config, "classPath"),
        systemPropertiesMap(config),
        elementAsString(config, "localXmlFilePath", true));
    if (alriRixConfig.localXmlFilePath() == null && alriRixConfig.xmlFile() == null) {
      throw new IOException("Missing required property xmlFile");
    }
    return alriRixConfig;
  }

  /**
   * An absent key gives null when optional and an IOException otherwise. A primitive is converted
   * with getAsString, so 5 or true become "5" or "true". An explicit JSON null, an array or an
   * object is not a primitive and raises "Invalid JSON response".
   */
  private String elementAsString(JsonObject json, String name, boolean optional)
      throws IOException {
    JsonElement element = json.get(name);
    if (element == null) {
      if (optional) {
        return null;
      }
      throw new IOException("Missing required property '" + name + "'.");
    }
    if (element.isJsonPrimitive()) {
      return element.getAsString();
    }
    throw new IOException("Invalid JSON response");
  }

  private String elementAsString(JsonObject json, String name) throws IOException {
    return elementAsString(json, name, false);
  }

  private Map<String, String> systemPropertiesMap(JsonObject json) {
    JsonObject object = json.getAsJsonObject("systemProperties");
    // A missing systemProperties key yields an empty map rather than an error.
    if (object == null) {
      return Collections.emptyMap();
    }
    Map<String, String> stringMap = new HashMap<>();
    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
      // Only primitive values are kept, e.g. {"a":"1","b":{}} gives {a=1} and logs a warning for
      // b.
      if (entry.getValue().isJsonPrimitive()) {
        stringMap.put(entry.getKey(), entry.getValue().getAsString());
      } else {
        LOG.warn("Skip invalid (non-primitive) system property: {}", entry.getKey());
      }
    }
    return stringMap;
  }
}
