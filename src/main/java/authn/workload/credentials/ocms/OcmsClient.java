package authn.workload.credentials.ocms;

/** OCMS client credentials, with the registration access token of a dynamically registered client. */
public record OcmsClient(String clientId, String clientSecret, String registrationAccessToken) {

  public OcmsClient(String clientId, String clientSecret) {
    this(clientId, clientSecret, null);
  }
}
