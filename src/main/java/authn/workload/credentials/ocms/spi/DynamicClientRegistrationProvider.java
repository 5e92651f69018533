/*
 * Performs dynamic client registration. It picks the last OcmsRegistrationFactory found by
 * ServiceLoader and POSTs that factory's registration data as JSON to registrationUri. It then
 * builds an OcmsClient from the response and stores it through OcmsClientStorage. It returns empty
 * when no factory exists or the factory returns a null registration. Registration and storage
 * failures surface as OcmsException.
 */
package authn.workload.credentials.ocms.spi;

import authn.workload.credentials.ocms.OcmsClient;
import authn.workload.credentials.ocms.OcmsClientStorage;
import authn.workload.credentials.ocms.OcmsException;
import authn.workload.credentials.ocms.OcmsRegistration;
import authn.workload.credentials.ocms.OcmsUtils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.GenericData;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Optional;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider that uses the last discovered {@link OcmsRegistrationFactory} implementation to perform
 * Dynamic Client Registration to OCMS.
 */
public class DynamicClientRegistrationProvider implements OcmsClientProvider {

  private static final Logger LOG =
      LoggerFactory.getLogger(DynamicClientRegistrationProvider.class);

  /**
   * Resolved once at class initialization from the ocms.registrationUri system property; tests can
   * replace the static value.
   */
  @VisibleForTesting
  static URI registrationUri = URI.create(System.getProperty("ocms.registrationUri", "https://registration-service.example/v1/registration"));

  @VisibleForTesting OcmsClientStorage storage = new OcmsClientStorage();

  /** {@inheritDoc} */
  @Override
  public Optional<OcmsClient> createOcmsClient() throws IOException {

    // Discover all available registration factories and only use the last one
    ServiceLoader<OcmsRegistrationFactory> serviceLoader =
        ServiceLoader.load(OcmsRegistrationFactory.class);
    // Counting walks the loader once, and ServiceLoader caches the instances it creates, so
    // getLast below returns an already-loaded factory.
    int size = Iterables.size(serviceLoader);
    if (size == 0) {
      return Optional.empty();
    }
    if (size > 1) {
      LOG.warn("Found {} registered OCMS registration factories. Will use last registered.", size);
    }
    // "Last" follows ServiceLoader discovery order; with three factories, a warning reports 3 and
    // the third is used.
    OcmsRegistrationFactory factory = Iterables.getLast(serviceLoader);

    // Create OCMS registration
    OcmsRegistration registration = factory.createRegistration();
    if (registration == null) {
      LOG.warn("Skip registration - 'null' returned from {}.", factory.getClass());
      return Optional.empty();
    }
    LOG.info("Register dynamic client with OCMS registration factory: {}", factory.getClass());

    // Register using DCR and return the result
    try {
      // registerClient either returns a client or throws, so the Optional is never empty here.
      // saveClient turns a storage IOException into UncheckedIOException so it can run inside
      // ifPresent. The catch then wraps both kinds in OcmsException.
      Optional<OcmsClient> client = Optional.of(registerClient(registration));
      client.ifPresent(this::saveClient);
      return client;
    } catch (IOException | UncheckedIOException e) {
      throw new OcmsException("Failed to register new OCMS client", e);
    }
  }

  /**
   * The client is written to storage.getOcmsClientFile(), the same lookup
   * FileSystemOcmsClientProvider uses to find a client file to load.
   */
  private void saveClient(OcmsClient client) {
    try {
      storage.save(storage.getOcmsClientFile(), client);
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to save OCMS credentials", e);
    }
  }

  /**
   * Reads four string fields from the response; status is used only for logging, and the secret
   * and access token are never logged.
   */
  protected OcmsClient registerClient(OcmsRegistration registration) throws IOException {
    GenericData response = sendRegistrationRequest(registration);
    String clientId = OcmsUtils.getString(response, "clientId");
    String clientSecret = OcmsUtils.getString(response, "clientSecret");
    String registrationAccessToken = OcmsUtils.getString(response, "registrationAccessToken");
    String status = OcmsUtils.getString(response, "status");
    LOG.info("Registration for client [{}] completed with status [{}].", clientId, status);
    return new OcmsClient(clientId, clientSecret, registrationAccessToken);
  }

  /**
   * softwareStatement is sent only when non-null. The other fields are put as returned, so a null
   * value is passed on to the JSON content as is.
   */
  private GenericData sendRegistrationRequest(OcmsRegistration registration) throws IOException {
    JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    GenericData data = new GenericData();
    data.put("softwareId", registration.getSoftwareId());
    data.put("softwareVersion", registration.getSoftwareVersion());
    Optional.ofNullable(registration.getSoftwareStatement())
        .ifPresent(stmt -> data.put("softwareStatement", stmt));
    data.put("usingGlobalTemplate", registration.isUsingGlobalTemplate());
    data.put("tenantId", registration.getTenantId());
    data.put("claims", registration.getClaims());

    JsonHttpContent content = new JsonHttpContent(jsonFactory, data);

    // Perform request; the software statement is kept out of the log
    GenericData logged = data.clone();
    logged.remove("softwareStatement");
    LOG.info("Send registration for: {}", logged);
    // A fresh transport and request factory are created on every registration.
    HttpRequestFactory requestFactory = OcmsUtils.TRANSPORT_FACTORY.create().createRequestFactory();
    HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(registrationUri), content);
    // The JSON parser is what lets parseAs below decode the body into GenericData.
    request.setParser(new JsonObjectParser(jsonFactory));
    HttpResponse response;
    try {
      // With the client library's defaults, execute also throws for a non-success HTTP status, so
      // a rejected registration ends here too. An IOException from parseAs below is not wrapped
      // here.
      response = request.execute();
    } catch (IOException e) {
      throw new OcmsException("OCMS registration failed", e);
    }
    return response.parseAs(GenericData.class);
  }
}
