package authn.workload.credentials.ocms.spi;

import authn.workload.credentials.ocms.OcmsRegistration;

/**
 * Service provider interface that allows services implementing Dynamic Client Registration to
 * OCMS.
 *
 * <p>Instances of this interface will be located using a {@link java.util.ServiceLoader}.
 */
public interface OcmsRegistrationFactory {

  /**
   * Create the Dynamic Client registration representation.
   *
   * @return OCMS registration
   */
  OcmsRegistration createRegistration();
}
