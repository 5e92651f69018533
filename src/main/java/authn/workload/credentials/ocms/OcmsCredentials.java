package authn.workload.credentials.ocms;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.ocms.spi.OcmsClientProvider;
import authn.workload.credentials.unauthenticated.UnauthenticatedCredentials;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.GenericData;
import com.google.auth.oauth2.IdToken;
import com.google.auth.oauth2.OAuth2Credentials;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCMS implementation of {@link WorkloadCredentials}: ID tokens are obtained from the OCMS token
 * endpoint with the client credentials of the first {@link OcmsClientProvider} that gives a client.
 */
public class OcmsCredentials extends WorkloadCredentials {

  private static final Logger LOG = LoggerFactory.getLogger(OcmsCredentials.class);

  private final ClientCredentialsGrant credentials;

  private OcmsCredentials(ClientCredentialsGrant credentials) {
    super(credentials);
    this.credentials = credentials;
  }

  /**
   * Create OCMS workload credentials from the client of the first {@link OcmsClientProvider}, in
   * the order of their registration, that provides one.
   *
   * @return OCMS or Unauthenticated credentials.
   */
  public static WorkloadCredentials create() {
    try {
      for (OcmsClientProvider provider : ServiceLoader.load(OcmsClientProvider.class)) {
        Optional<OcmsClient> client = provider.createOcmsClient();
        if (client.isPresent()) {
          LOG.info("Use OCMS client [{}] from {}", client.get().clientId(), provider.getClass());
          return new OcmsCredentials(new ClientCredentialsGrant(client.get()));
        }
      }
      LOG.warn("No OCMS client available. Workload will be unauthenticated.");
    } catch (IOException e) {
      LOG.warn("Failed to create OCMS client. Workload will be unauthenticated.", e);
    }
    return UnauthenticatedCredentials.create();
  }

  /** {@inheritDoc} */
  @Override
  public Optional<IdToken> getIdToken() throws IOException {
    credentials.refreshIfExpired();
    return Optional.ofNullable((IdToken) credentials.getAccessToken());
  }

  /** OAuth 2.0 client credentials grant at the OCMS token endpoint, {@code ocms.tokenUri}. */
  private static final class ClientCredentialsGrant extends OAuth2Credentials {

    private final OcmsClient client;

    private ClientCredentialsGrant(OcmsClient client) {
      this.client = client;
    }

    @Override
    public IdToken refreshAccessToken() throws IOException {
      GenericUrl tokenUri = new GenericUrl(
          System.getProperty("ocms.tokenUri", "https://registration-service.example/v1/token"));
      HttpRequest request = OcmsUtils.TRANSPORT_FACTORY.create().createRequestFactory()
          .buildPostRequest(
              tokenUri, new UrlEncodedContent(Map.of("grant_type", "client_credentials")));
      request.getHeaders().setBasicAuthentication(client.clientId(), client.clientSecret());
      request.setParser(new JsonObjectParser(GsonFactory.getDefaultInstance()));
      GenericData response;
      try {
        response = request.execute().parseAs(GenericData.class);
      } catch (IOException e) {
        throw new OcmsException("OCMS token request failed", e);
      }
      return IdToken.create(OcmsUtils.getString(response, "access_token"));
    }
  }
}
