package authn.workload.credentials;

import com.google.auth.Credentials;
import com.google.auth.oauth2.IdToken;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

/** Credentials of a workload, giving ID tokens that identify it to the services it calls. */
public abstract class WorkloadCredentials {

  private final Credentials credentials;

  protected WorkloadCredentials(Credentials credentials) {
    this.credentials = credentials;
  }

  /**
   * Get an ID token of the workload, refreshing it when expired.
   *
   * @return The ID token, or {@link Optional#empty()} when the workload is unauthenticated.
   * @throws IOException if the token could not be obtained
   */
  public abstract Optional<IdToken> getIdToken() throws IOException;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return Objects.equals(credentials, ((WorkloadCredentials) o).credentials);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(credentials);
  }
}
