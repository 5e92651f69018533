package authn.workload.credentials.ocms.spi;

import authn.workload.credentials.ocms.OcmsClient;

import java.io.IOException;
import java.util.Optional;

/**
 * Service provider interface that allows providing OCMS client configurations.
 *
 * <p>Instances of this interface will be located using a {@link java.util.ServiceLoader}. Along with
 * this implementation interface, the following providers are needed to support Dynamic Client
 * Registration:
 *
 * <ul>
 *   <li>{@link DynamicClientRegistrationProvider}
 *   <li>Providers of {@link OcmsRegistrationFactory}.
 * </ul>
 */
public interface OcmsClientProvider {

  /**
   * Create an OCMS client implementation instance, or {@link Optional#empty()} if OCMS client
   * cannot be provided by this provider.
   *
   * @return The provided client or an empty result.
   */
  Optional<OcmsClient> createOcmsClient() throws IOException;
}
