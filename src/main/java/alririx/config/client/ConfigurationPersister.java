package alririx.config.client;

import java.io.IOException;

/** Interface for handling how to save downloaded {@link AlriRixConfig}. */
public interface ConfigurationPersister {

  /**
   * Saves (or updates) the remote {@link AlriRixConfig} to the local file system.
   *
   * @param config downloaded {@link AlriRixConfig} to update.
   * @throws IOException thrown when creating or writing to files.
   */
  void saveRemoteConfig(AlriRixConfig config) throws IOException;

  /**
   * Checks if a previously downloaded AlriRix configuration exists on the local filesystem, in the
   * appropriate device directory.
   *
   * @param device The identifier for the device for which the configuration is being checked.
   * @return {@code true} if the necessary configuration files ('alririx_classpath.txt' and
   *     'alririx_props.txt') exist in the device directory, {@code false} otherwise.
   */
  boolean hasPersistedConfig(String device);
}
