package authn.workload.credentials;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** In-test HTTP server on 127.0.0.1, and the unsigned JWTs that its endpoints give. */
public final class TestServer {

  private static final Gson GSON = new Gson();

  private TestServer() {}

  /** Starts a server on a free port with a handler for each path. */
  public static HttpServer start(Map<String, HttpHandler> handlers) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    handlers.forEach(server::createContext);
    server.start();
    return server;
  }

  /** Answers an exchange. */
  public static void respond(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** Makes a JWT with the given claims. */
  public static String jwt(Map<String, ?> claims) {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
        + "." + encoder.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8))
        + ".c2ln";
  }

  /** Reads the claims of a JWT. */
  public static Map<?, ?> claims(String jwt) {
    return GSON.fromJson(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]),
        StandardCharsets.UTF_8), Map.class);
  }
}
