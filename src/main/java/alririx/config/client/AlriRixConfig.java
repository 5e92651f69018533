package alririx.config.client;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/** Encapsulation of device config. */
public record AlriRixConfig(
    String device,
    String xmlFile,
    String libraryPath,
    String classPath,
    Map<String, String> systemProperties,
    String localXmlFilePath
) {

  /**
   * Returns the system properties for this configuration.
   *
   * @return An unmodifiable map of system properties.
   */
  @Override
  public Map<String, String> systemProperties() {
    // A null map from the constructor reads as empty, and callers get a read-only view, so any put
    // throws UnsupportedOperationException.
    return Collections.unmodifiableMap(
        Optional.ofNullable(systemProperties).orElse(Collections.emptyMap()));
  }
}
