package authn.workload.credentials.ocms.spi;

import authn.workload.credentials.ocms.OcmsClient;
import authn.workload.credentials.ocms.OcmsClientStorage;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service provider using OCMS client credentials from an OCMS client file, if such file can be
 * located in the local file system.
 *
 * @see OcmsClientStorage
 */
public class FileSystemOcmsClientProvider implements OcmsClientProvider {

  private static final Logger LOG =
      LoggerFactory.getLogger(FileSystemOcmsClientProvider.class);

  @VisibleForTesting OcmsClientStorage storage = new OcmsClientStorage();

  /** {@inheritDoc} */
  @Override
  public Optional<OcmsClient> createOcmsClient() throws IOException {
    File ocmsFile = storage.getOcmsClientFile();
    // A missing or unreadable file gives an empty result instead of an error. Failures while
    // loading an existing file propagate.
    if (ocmsFile.isFile() && ocmsFile.canRead()) {
      LOG.info("Use OCMS credentials from [{}]", ocmsFile);
      return Optional.of(storage.load(ocmsFile));
    }
    return Optional.empty();
  }
}
