/*
 * Wraps Google application default credentials in ID-token credentials for a fixed audience.
 * tryCreate rejects credentials that cannot both sign as a service account and provide ID tokens.
 * create turns any such failure into unauthenticated credentials. getIdToken refreshes the token
 * before returning it.
 */
package authn.workload.credentials.wid;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.unauthenticated.UnauthenticatedCredentials;

import com.google.auth.Credentials;
import com.google.auth.ServiceAccountSigner;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.IdToken;
import com.google.auth.oauth2.IdTokenCredentials;
import com.google.auth.oauth2.IdTokenProvider;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Workload identity implementation of {@link WorkloadCredentials}. */
public class WorkloadIdentityCredentials extends WorkloadCredentials {

  private static final Logger LOG = LoggerFactory.getLogger(WorkloadIdentityCredentials.class);

  /**
   * Static indirection lets tests substitute the credential source; the nested interface exists
   * because its get may throw IOException, which Supplier cannot.
   */
  @VisibleForTesting static GoogleCredentialsSupplier applicationDefault = GoogleCredentials::getApplicationDefault;

  private final IdTokenCredentials credentials;

  private WorkloadIdentityCredentials(IdTokenCredentials credentials) {
    super(credentials);
    this.credentials = credentials;
  }

  /**
   * Try to create WID workload credentials.
   *
   * @param audience Audience for IDTokens
   * @return WID credentials instance
   * @throws IOException if workload identity could not be determined
   */
  public static WorkloadCredentials tryCreate(String audience) throws IOException {
    Objects.requireNonNull(audience, "'audience' cannot be null");
    // getApplicationDefault throws IOException when no default credentials are found; create
    // catches that like the type check below.
    Credentials credentials = applicationDefault.get();
    // Both interfaces are required; credentials that can issue ID tokens but cannot sign as a
    // service account are rejected too.
    if (!(credentials instanceof ServiceAccountSigner) || !(credentials instanceof IdTokenProvider)) {
      throw new IOException(
          "No valid workload identity credentials identified. They are available while running in Google Cloud."
              + " Alternative credentials supported are the impersonated and service account credentials.");
    }

    // Building the credentials fetches no token yet; the first token is requested on the first
    // getIdToken call.
    return new WorkloadIdentityCredentials(
        IdTokenCredentials.newBuilder()
            .setIdTokenProvider((IdTokenProvider) credentials)
            .setTargetAudience(audience)
            .build());
  }

  /**
   * Create WID workload credentials from application default credentials.
   *
   * @param audience ID Token audience.
   * @return WID or Unauthenticated credentials.
   */
  public static WorkloadCredentials create(String audience) {
    try {
      return tryCreate(audience);
    } catch (IOException e) {
      // The stack trace goes only to debug, so normal logs get the one-line warning.
      LOG.debug("No workload identity available.", e);
      LOG.warn("No workload identity available. Workload will be unauthenticated.");
      return UnauthenticatedCredentials.create();
    }
  }

  /** {@inheritDoc} */
  @Override
  public Optional<IdToken> getIdToken() throws IOException {
    // refreshIfExpired fetches a token when none exists or the current one has expired; a null
    // token becomes an empty Optional.
    credentials.refreshIfExpired();
    return Optional.ofNullable(credentials.getIdToken());
  }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals this class, even with the
        // same wrapped credentials.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WorkloadIdentityCredentials that = (WorkloadIdentityCredentials) o;
        return credentials.equals(that.credentials);
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts that equals compares, keeping the two methods consistent.
        return Objects.hash(super.hashCode(), credentials);
    }

    @FunctionalInterface
  public interface GoogleCredentialsSupplier {
      GoogleCredentials get() throws IOException;
  }
}
