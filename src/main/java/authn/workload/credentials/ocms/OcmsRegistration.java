package authn.workload.credentials.ocms;

import java.util.HashMap;
import java.util.Map;

/** Dynamic Client Registration of a service to OCMS. */
public class OcmsRegistration {

  private final String softwareId;
  private final String softwareVersion;
  private final String softwareStatement;
  private final boolean usingGlobalTemplate;
  private final String tenantId;
  private final Map<String, Object> claims;

  /**
   * Create a registration.
   *
   * @param softwareId Identifier of the registering software.
   * @param softwareVersion Version of the registering software.
   * @param softwareStatement Signed software statement, or {@code null}.
   * @param usingGlobalTemplate Whether the global client template is used.
   * @param tenantId Tenant of the client.
   * @param claims Claims requested for the client; copied, so that the request can be cloned.
   */
  public OcmsRegistration(
      String softwareId,
      String softwareVersion,
      String softwareStatement,
      boolean usingGlobalTemplate,
      String tenantId,
      Map<String, Object> claims) {
    this.softwareId = softwareId;
    this.softwareVersion = softwareVersion;
    this.softwareStatement = softwareStatement;
    this.usingGlobalTemplate = usingGlobalTemplate;
    this.tenantId = tenantId;
    this.claims = new HashMap<>(claims);
  }

  public String getSoftwareId() {
    return softwareId;
  }

  public String getSoftwareVersion() {
    return softwareVersion;
  }

  public String getSoftwareStatement() {
    return softwareStatement;
  }

  public boolean isUsingGlobalTemplate() {
    return usingGlobalTemplate;
  }

  public String getTenantId() {
    return tenantId;
  }

  public Map<String, Object> getClaims() {
    return claims;
  }
}
