package authn.workload.credentials.unauthenticated;

import authn.workload.credentials.WorkloadCredentials;

import com.google.auth.oauth2.IdToken;

import java.util.Optional;

/** {@link WorkloadCredentials} of a workload without identity: they give no ID token. */
public class UnauthenticatedCredentials extends WorkloadCredentials {

  private UnauthenticatedCredentials() {
    super(null);
  }

  /**
   * Create unauthenticated workload credentials.
   *
   * @return Unauthenticated credentials.
   */
  public static WorkloadCredentials create() {
    return new UnauthenticatedCredentials();
  }

  /** {@inheritDoc} */
  @Override
  public Optional<IdToken> getIdToken() {
    return Optional.empty();
  }
}
