/*
 * Writes a downloaded configuration into a per-device directory under a base directory, which is
 * CONFIG_DIR or else the JVM temp directory. It writes the populator XML unless a local XML path
 * is given, a class-path file, and a props file of -D flags. hasPersistedConfig checks for the
 * last two files; ConfigApp relies on that check to reuse an earlier download.
 */
package alririx.config.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implementation of {@link ConfigurationPersister}. */
public class ConfigurationPersisterImpl implements ConfigurationPersister {

  private static final Logger LOG = LoggerFactory.getLogger(ConfigurationPersisterImpl.class);

  private final File baseDir;

  /**
   * Read once per no-arg construction; replacing this supplier changes where new instances look
   * for CONFIG_DIR.
   */
  static Supplier<Map<String, String>> envSupplier = System::getenv;

  public ConfigurationPersisterImpl() {
    this(
        Optional.ofNullable(envSupplier.get().get("CONFIG_DIR"))
            .map(File::new)
            .orElse(null));
  }

  public ConfigurationPersisterImpl(File baseDir) {
    // A null base directory falls back to the java.io.tmpdir system property.
    this.baseDir = Objects.requireNonNullElseGet(baseDir, () -> new File(System.getProperty("java.io.tmpdir")));
  }

  private File getDeviceDir(String device) {
    // Device "reg1" maps to <base>/alririx-reg1. mkdirs returns false when the directory already
    // exists, so the log line appears only on first creation.
    File deviceDir = new File(baseDir, "alririx-" + device);
    if (deviceDir.mkdirs()) {
      LOG.info("Created directory {}", deviceDir);
    }
    return deviceDir;
  }

  private String convertPath(String path) {
    // On Windows, forward slashes become backslashes, e.g. "lib/a.jar" becomes "lib\a.jar"; other
    // systems get the path unchanged.
    if (System.getProperty("os.name").startsWith("Windows")) {
      return path.replace("/", "\\");
    }
    return path;
  }

  /** {@inheritDoc} */
  @Override
  public void saveRemoteConfig(AlriRixConfig config) throws IOException {
    LOG.info("Save updated configuration");
    File deviceDir = getDeviceDir(config.device());

    // Get populator file
    String populatorFilePath;
    // A local XML path is used verbatim and no XML is written; otherwise the downloaded XML is
    // written and its canonical path becomes the populator entry.
    if (config.localXmlFilePath() != null) {
      LOG.info("Use local populator XML file: {}", config.localXmlFilePath());
      populatorFilePath = config.localXmlFilePath();
    } else {
      File xmlFile = new File(deviceDir, "alririx.xml");
      writeString(xmlFile, config.xmlFile());
      populatorFilePath = xmlFile.getCanonicalPath();
    }

    // Save class path
    writeString(new File(deviceDir, "alririx_classpath.txt"), convertPath(config.classPath()));

    // Extract and save props
    Map<String, String> properties = new HashMap<>(config.systemProperties());
    // The map is copied first because systemProperties() returns an unmodifiable view. These two
    // puts override any server-sent keys of the same name.
    properties.put("java.library.path", convertPath(config.libraryPath()));
    properties.put("jpos.config.populatorFile", populatorFilePath);
    // Each entry becomes -Dkey="value", joined by spaces, e.g. {a=1} gives -Da="1"; entry order
    // follows HashMap iteration.
    String props =
        properties.entrySet().stream()
            .map(entry -> "-D%s=\"%s\"".formatted(entry.getKey(), entry.getValue()))
            .collect(Collectors.joining(" "));
    writeString(new File(deviceDir, "alririx_props.txt"), props);
  }

  /**
   * newBufferedWriter with default options creates or truncates the file, so each save replaces
   * earlier content.
   */
  private void writeString(File file, String data) throws IOException {
    LOG.info("Create {}", file);
    try (BufferedWriter writer =
        Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
      writer.write(data);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean hasPersistedConfig(String device) {
    // getDeviceDir creates the device directory as a side effect even when nothing is persisted;
    // the XML file is not part of this check.
    File deviceDir = getDeviceDir(device);
    File classPath = new File(deviceDir, "alririx_classpath.txt");
    File propsPath = new File(deviceDir, "alririx_props.txt");
    return classPath.isFile() && propsPath.isFile();
  }
}
