/*
 * Stand-in for local runs, not the real services: one small server on 127.0.0.1 in place of the
 * servers that the AlriRix config client and the workload credentials library talk to.
 * - AlriRix config service: GET /api/v1/config?device=D answers with D.json of the config folder.
 * - OCMS: Dynamic Client Registration at /v1/registration, client-credentials tokens at /v1/token.
 * - Google's OAuth token endpoint at /oauth2/token: ID tokens for the service-account key file
 *   that it writes at start, for GOOGLE_APPLICATION_CREDENTIALS.
 * Tokens are JWTs signed with the key of that file.
 *
 * Run: java stubs/StandIn.java [port, default 8080] [config folder, default stubs/config]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandIn {

  interface Handler {
    void handle(HttpExchange exchange) throws Exception;
  }

  private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
  private static final Map<String, String> CLIENTS = new ConcurrentHashMap<>();
  private static KeyPair keys;
  private static Path configDir;
  private static String baseUrl;

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    configDir = Path.of(args.length > 1 ? args[1] : "stubs/config");
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keys = generator.generateKeyPair();
    String envId = System.getenv("OCMS_CLIENT_ID");
    String envSecret = System.getenv("OCMS_CLIENT_SECRET");
    if (envId != null && envSecret != null) {
      CLIENTS.put(envId, envSecret);
    }

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    context(server, "/api/v1/config", StandIn::config);
    context(server, "/v1/registration", StandIn::register);
    context(server, "/v1/token", StandIn::ocmsToken);
    context(server, "/oauth2/token", StandIn::googleToken);
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

    Base64.Encoder mime = Base64.getMimeEncoder(64, new byte[] {'\n'});
    String pem = "-----BEGIN PRIVATE KEY-----\n"
        + mime.encodeToString(keys.getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n";
    Path keyFile = Files.createTempFile("stand-in-service-account-", ".json");
    Files.writeString(keyFile, json("type", "service_account", "project_id", "stand-in",
        "private_key_id", "stand-in-key", "private_key", pem,
        "client_email", "workload@stand-in.example", "client_id", "1000000001",
        "token_uri", baseUrl + "/oauth2/token"));
    System.out.println("Stand-in listening on " + baseUrl + ", config folder " + configDir);
    System.out.println("Service-account key file: " + keyFile);
  }

  private static void config(HttpExchange exchange) throws Exception {
    String device = form(exchange.getRequestURI().getRawQuery()).get("device");
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String sub = authorization != null && authorization.startsWith("Bearer ")
        ? field(claims(authorization.substring("Bearer ".length())), "sub") : null;
    System.out.println("config: device=" + device + " sub=" + (sub == null ? "none" : sub));
    Path file = configDir.resolve(device + ".json");
    if (!Files.isRegularFile(file)) {
      respond(exchange, 404, json("error", "no configuration for device " + device));
      return;
    }
    respond(exchange, 200, Files.readString(file));
  }

  private static void register(HttpExchange exchange) throws Exception {
    String registration = body(exchange);
    String softwareId = field(registration, "softwareId");
    if (softwareId == null) {
      respond(exchange, 400, json("error", "softwareId is required"));
      return;
    }
    String clientId = UUID.randomUUID().toString();
    String clientSecret = UUID.randomUUID().toString();
    CLIENTS.put(clientId, clientSecret);
    System.out.println("registration: client " + clientId + " for software " + softwareId);
    respond(exchange, 200, json("clientId", clientId, "clientSecret", clientSecret,
        "registrationAccessToken", UUID.randomUUID().toString(), "status", "active"));
  }

  private static void ocmsToken(HttpExchange exchange) throws Exception {
    Map<String, String> form = form(body(exchange));
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String[] basic = authorization != null && authorization.startsWith("Basic ")
        ? new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())),
            StandardCharsets.UTF_8).split(":", 2)
        : new String[0];
    if (!"client_credentials".equals(form.get("grant_type"))) {
      respond(exchange, 400, json("error", "unsupported_grant_type"));
    } else if (basic.length != 2 || !basic[1].equals(CLIENTS.get(basic[0]))) {
      respond(exchange, 401, json("error", "invalid_client"));
    } else {
      long now = Instant.now().getEpochSecond();
      respond(exchange, 200, json("access_token", jwt(json("iss", baseUrl, "sub", basic[0],
          "iat", now, "exp", now + 3600)), "token_type", "Bearer", "expires_in", 3600));
    }
  }

  private static void googleToken(HttpExchange exchange) throws Exception {
    Map<String, String> form = form(body(exchange));
    String assertion = form.get("assertion");
    if (!JWT_BEARER.equals(form.get("grant_type")) || assertion == null || !verified(assertion)) {
      respond(exchange, 400, json("error", "invalid_grant"));
      return;
    }
    String claims = claims(assertion);
    String audience = field(claims, "target_audience");
    if (audience == null) {
      respond(exchange, 400, json("error", "target_audience is required"));
      return;
    }
    long now = Instant.now().getEpochSecond();
    respond(exchange, 200, json("id_token", jwt(json("iss", baseUrl, "aud", audience,
        "sub", field(claims, "iss"), "iat", now, "exp", now + 3600))));
  }

  private static void context(HttpServer server, String path, Handler handler) {
    server.createContext(path, exchange -> {
      try {
        handler.handle(exchange);
      } catch (Exception e) {
        respond(exchange, 400, json("error", e.toString()));
      }
    });
  }

  private static void respond(HttpExchange exchange, int status, String body)
      throws java.io.IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static String body(HttpExchange exchange) throws java.io.IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static Map<String, String> form(String encoded) {
    Map<String, String> values = new HashMap<>();
    for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
      String[] nameValue = pair.split("=", 2);
      values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
          nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
    }
    return values;
  }

  /** A JSON object of names and values; strings are quoted, other values written as they are. */
  private static String json(Object... namesAndValues) {
    StringBuilder json = new StringBuilder("{");
    for (int i = 0; i < namesAndValues.length; i += 2) {
      Object value = namesAndValues[i + 1];
      json.append(i == 0 ? "" : ", ").append(quote(namesAndValues[i].toString())).append(": ")
          .append(value instanceof String ? quote((String) value) : value);
    }
    return json.append('}').toString();
  }

  private static String quote(String value) {
    return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
  }

  /** The string value of a name in a JSON object, or null. */
  private static String field(String json, String name) {
    Matcher matcher =
        Pattern.compile('"' + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return matcher.find() ? matcher.group(1).replace("\\/", "/").replace("\\\"", "\"") : null;
  }

  private static String jwt(String claims) throws Exception {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    String header = json("alg", "RS256", "typ", "JWT");
    String signed = encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
        + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(keys.getPrivate());
    signature.update(signed.getBytes(StandardCharsets.UTF_8));
    return signed + "." + encoder.encodeToString(signature.sign());
  }

  private static boolean verified(String jwt) throws Exception {
    int end = jwt.lastIndexOf('.');
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initVerify(keys.getPublic());
    signature.update(jwt.substring(0, end).getBytes(StandardCharsets.UTF_8));
    return signature.verify(Base64.getUrlDecoder().decode(jwt.substring(end + 1)));
  }

  private static String claims(String jwt) {
    return new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
  }
}
