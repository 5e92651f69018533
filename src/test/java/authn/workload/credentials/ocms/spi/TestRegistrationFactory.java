package authn.workload.credentials.ocms.spi;

import authn.workload.credentials.ocms.OcmsRegistration;

import java.util.Map;

/** Registration factory of the tests: gives a registration only when a test switches it on. */
public class TestRegistrationFactory implements OcmsRegistrationFactory {

  static boolean enabled;

  @Override
  public OcmsRegistration createRegistration() {
    return enabled
        ? new OcmsRegistration("config-client", "1.0", null, true, "tenant", Map.of("pos", "all"))
        : null;
  }
}
