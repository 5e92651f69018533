package authn.workload.credentials.ocms;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.GenericData;
import com.google.auth.http.HttpTransportFactory;

/** Helpers shared by the OCMS clients. */
public final class OcmsUtils {

  /** Transport of the requests to OCMS. */
  public static final HttpTransportFactory TRANSPORT_FACTORY = NetHttpTransport::new;

  private OcmsUtils() {}

  /**
   * Get a value of an OCMS response.
   *
   * @param data The response.
   * @param name Name of the value.
   * @return The value as a string.
   * @throws OcmsException if the response has no such value
   */
  public static String getString(GenericData data, String name) throws OcmsException {
    Object value = data.get(name);
    if (value == null) {
      throw new OcmsException("Missing '" + name + "' in OCMS response", null);
    }
    return value.toString();
  }
}
