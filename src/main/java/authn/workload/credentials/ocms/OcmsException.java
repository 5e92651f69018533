package authn.workload.credentials.ocms;

import java.io.IOException;

/** Failure communicating with OCMS. */
public class OcmsException extends IOException {

  public OcmsException(String message, Throwable cause) {
    super(message, cause);
  }
}
