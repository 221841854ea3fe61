/*
 * Checks that both license values are present, then writes each one to its own file under the etc
 * directory. Each write goes to a temporary sibling file that is then moved over the target.
 */
package msh.zr.node.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.zr.core.node.LicenseFiles;
import msh.zr.node.NodePaths;

import org.springframework.stereotype.Service;

/**
 * Writes the two license files, the license id and the license key, into the install's
 * {@code etc} directory.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class LicenseFilesService {

  private final NodePaths paths;

  public void write(final LicenseFiles files) throws IOException {
    // A null or blank id or key fails before anything is written.
    if (isBlank(files.licenseId()) || isBlank(files.licenseKey())) {
      throw new IllegalArgumentException("Both licenseId and licenseKey are required.");
    }
    Files.createDirectories(paths.etcDir());
    // The id is stored trimmed; the key is stored exactly as given.
    replace(paths.licenseIdFile(), files.licenseId().trim());
    replace(paths.licenseKeyFile(), files.licenseKey());
    log.info("License files written by the web app (license id {})", files.licenseId().trim());
  }

  /** Half-written license files must not exist — hence write-first, then rename. */
  private static void replace(final Path target, final String content) throws IOException {
    // A target named key gets key.tmp in the same directory, so the move stays on one file store.
    // With ATOMIC_MOVE the move fails rather than copying when the system cannot rename
    // atomically.
    final var temporary = target.resolveSibling(target.getFileName() + ".tmp");
    Files.writeString(temporary, content, StandardCharsets.UTF_8);
    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
  }

  private static boolean isBlank(final String value) {
    return Objects.isNull(value) || value.isBlank();
  }

}
