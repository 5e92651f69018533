package authn.workload.credentials.ocms;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Storage of an {@link OcmsClient} as JSON in the OCMS client file. */
public class OcmsClientStorage {

  private static final Gson GSON = new Gson();

  /**
   * Get the OCMS client file of the user.
   *
   * @return {@code <user.home>/.ocms/ocms_client.json}
   */
  public File getOcmsClientFile() {
    return new File(System.getProperty("user.home"), ".ocms/ocms_client.json");
  }

  /**
   * Save an OCMS client, creating the folder of the file.
   *
   * @param file The file to write.
   * @param client The client to save.
   * @throws IOException if the file could not be written
   */
  public void save(File file, OcmsClient client) throws IOException {
    Files.createDirectories(file.getParentFile().toPath());
    try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
      GSON.toJson(client, writer);
    }
  }

  /**
   * Load an OCMS client.
   *
   * @param file The file to read.
   * @return The saved client.
   * @throws IOException if the file could not be read
   */
  public OcmsClient load(File file) throws IOException {
    try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      return GSON.fromJson(reader, OcmsClient.class);
    }
  }
}
