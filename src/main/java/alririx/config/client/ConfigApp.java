package alririx.config.client;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point for retrieving AlriRix Configuration information. Requires the AlriRix device
 * to be provided as input. Uses {@link ConfigurationDownloader} and {@link
 * ConfigurationPersister} to download and save the configuration.
 *
 * <p>Exits with code 1 if the command is invoked invalidly, saving fails, or there was an error
 * downloading and no previous configuration exists.
 */
public final class ConfigApp {

  private static final Logger LOG = LoggerFactory.getLogger(ConfigApp.class);

  private final ConfigurationDownloader downloader;
  private final ConfigurationPersister persister;

  private ConfigApp() {
    this(new ConfigurationDownloaderImpl(), new ConfigurationPersisterImpl());
  }

  /**
   * Takes both collaborators directly; main goes through the no-argument constructor, which builds
   * the default implementations.
   */
  ConfigApp(ConfigurationDownloader downloader, ConfigurationPersister persister) {
    this.downloader = downloader;
    this.persister = persister;
  }

  /**
   * Runs the config client application with the provided command-line arguments.
   *
   * <p>This method is the main entry point for the application. It expects a single command-line
   * argument representing the AlriRix device. If the correct number of arguments is not provided, a
   * non-zero exit code is returned, indicating an error.
   *
   * <p>On successful execution, the method downloads the AlriRix configuration for the given
   * device, saves it, and returns zero to indicate success. If the download fails, zero is returned
   * when a previously saved configuration exists, otherwise one. If saving the configuration fails,
   * an error message is logged, and a one is returned.
   *
   * <p>This method primarily handles:
   *
   * <ul>
   *   <li>Validation of command-line arguments.
   *   <li>Downloading the AlriRix configuration.
   *   <li>Saving the downloaded configuration.
   * </ul>
   *
   * @param args Command-line arguments. Must contain one element: the AlriRix device.
   * @return 0 for success (or reuse of a previous configuration), 1 for invalid input, download
   *     errors without previous configuration, or IO errors during configuration saving.
   */
  public int run(String... args) {
    // Exactly one argument, the device, is accepted; with none or several the service is never
    // contacted.
    if (args.length != 1) {
      LOG.error("Missing required device argument");
      return 1;
    }

    String device = args[0];

    // Lookup remote configuration
    AlriRixConfig config;
    try {
      config = downloader.downloadAlriRixConfig(device);
    } catch (IOException e) {
      // A failed download is only fatal when no earlier run left saved files for this device;
      // otherwise the older copy stays in use and the exit code is still 0.
      if (persister.hasPersistedConfig(device)) {
        LOG.warn(
            "Failed to download AlriRix config for [{}]. Will reuse previously downloaded content.",
            device,
            e);
        // Previous configuration exists, so this counts as success
        return 0;
      }
      LOG.error("Failed to download AlriRix config for [{}]", device, e);
      return 1;
    }

    // Save remote configuration
    try {
      // Reached only after a successful download, so a failed download never touches files saved
      // earlier.
      persister.saveRemoteConfig(config);
      return 0;
    } catch (IOException e) {
      LOG.error("Failed to save configuration", e);
      return 1;
    }
  }

  public static void main(String[] args) {
    // The value returned by run becomes the process exit status: 0 for success, 1 for any failure.
    System.exit(new ConfigApp().run(args));
  }

}
