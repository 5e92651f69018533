/*
 * Supplies an OCMS client from the OCMS_CLIENT_ID and OCMS_CLIENT_SECRET environment variables,
 * returning empty unless both are set.
 */
package authn.workload.credentials.ocms.spi;

import authn.workload.credentials.ocms.OcmsClient;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Service provider utilizing OCMS client credentials provided using environment variables.
 * Specifically:
 *
 * <ul>
 *   <li>{@code OCMS_CLIENT_ID}
 *   <li>{@code OCMS_CLIENT_SECRET}
 * </ul>
 */
public class EnvironmentOcmsClientProvider implements OcmsClientProvider {

  /**
   * Per-instance and replaceable so tests can inject an environment map.
   */
  @VisibleForTesting Supplier<Map<String, String>> envSupplier = System::getenv;

  /** {@inheritDoc} */
  @Override
  public Optional<OcmsClient> createOcmsClient() {
    Map<String, String> env = envSupplier.get();
    String clientId = env.get("OCMS_CLIENT_ID");
    String clientSecret = env.get("OCMS_CLIENT_SECRET");
    // Both variables are required; if only one is set, the result is empty.
    if (clientId != null && clientSecret != null) {
      return Optional.of(new OcmsClient(clientId, clientSecret));
    }
    return Optional.empty();
  }
}
