package alririx.config.client;

import java.io.IOException;

/** Interface for downloading the {@link AlriRixConfig} of a device. */
public interface ConfigurationDownloader {

  /**
   * Downloads the remote {@link AlriRixConfig} of a device.
   *
   * @param device The AlriRix device.
   * @return The downloaded configuration.
   * @throws IOException thrown when the configuration cannot be downloaded or is invalid.
   */
  AlriRixConfig downloadAlriRixConfig(String device) throws IOException;
}
