/*
 * Builds a NodeStatus on each call from live checks: a loopback TCP probe of the milter port, the
 * presence and contents of the license and milter files, the settings version from the node
 * database, and free space on the install directory's file store. It also adds a digest of the
 * scripts directory and the milter statistics file. Every check except the settings version falls
 * back to an empty string, false or -1 when it fails, so one unreadable file does not stop the
 * report. A failing settings-version read throws instead.
 */
package msh.zr.node.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.ZrApp;
import msh.zr.core.node.LicenseFiles;
import msh.zr.core.node.NodeStatus;
import msh.zr.core.node.SettingsVersion;
import msh.zr.node.NodePaths;
import msh.zr.node.NodeSecurity;
import msh.zr.node.config.NodeConfig;
import msh.zr.store.SettingsVersionStore;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Assembles the node's own status report; everything but the host name is read from disk
 * and database at call time.
 */
@Service
@Slf4j
public class StatusService {

  /** Timeout of the local probe of the milter port. */
  private static final int CONNECT_TIMEOUT_MS = 500;

  /** Statistics file in the logs directory. */
  private static final String MILTER_STATS_FILE = "milter.stats";

  private final NodePaths paths;
  private final NodeSecurity security;
  private final DataSource nodeDataSource;
  private final int milterPort;
  /**
   * Empty when msh.zr.scripts.dir is blank or unset; in that case the scripts checksum is an empty
   * string.
   */
  private final Optional<Path> scriptsDir;
  /** Looked up once, at construction. */
  private final String hostName = lookUpHostName();

  public StatusService(final NodePaths paths, final NodeSecurity security,
      @Qualifier(NodeConfig.NODE_DATA_SOURCE) final DataSource nodeDataSource,
      @Value("${msh.zr.node.milter.port:7080}") final int milterPort,
      @Value("${msh.zr.scripts.dir:}") final String scriptsDir) {
    this.paths = paths;
    this.security = security;
    this.nodeDataSource = nodeDataSource;
    this.milterPort = milterPort;
    this.scriptsDir = Optional.of(scriptsDir).filter(dir -> !dir.isBlank()).map(Path::of);
  }

  public NodeStatus status() {
    // The arguments are positional, so their order must match the NodeStatus constructor.
    return new NodeStatus(ZrApp.version().toString(3), hostName, milterPort, milterListening(),
        Files.isRegularFile(paths.milterDatabase()), settingsVersion(),
        Files.isRegularFile(paths.licenseIdFile()), Files.isRegularFile(paths.licenseKeyFile()),
        licenseChecksum(), freeDiskBytes(), scriptsChecksum(), milterStats(),
        security.certificateFingerprint(), licenseId());
  }

  // -------------------------------------------------------------------------- the settings version

  private SettingsVersion settingsVersion() {
    try {
      return SettingsVersionStore.read(nodeDataSource);
    } catch (SQLException ex) {
      // The SQLException becomes unchecked, so status() declares no checked exception and the
      // whole report fails.
      throw new IllegalStateException("Cannot read the settings version: " + ex.getMessage(), ex);
    }
  }

  // -------------------------------------------------------------------------- license files

  private String licenseId() {
    try {
      // A missing file gives an empty id; the content is trimmed, unlike the checksum input.
      return Files.isRegularFile(paths.licenseIdFile())
          ? Files.readString(paths.licenseIdFile()).trim() : "";
    } catch (IOException ex) {
      log.warn("Cannot read the license id: {}", ex.getMessage());
      return "";
    }
  }

  private String licenseChecksum() {
    try {
      if (!Files.isRegularFile(paths.licenseIdFile())
          || !Files.isRegularFile(paths.licenseKeyFile())) {
        return "";
      }
      // The raw, untrimmed file contents go into the checksum; both files must exist or the
      // checksum is empty.
      return new LicenseFiles(Files.readString(paths.licenseIdFile()),
          Files.readString(paths.licenseKeyFile())).checksum();
    } catch (IOException ex) {
      log.warn("Cannot read the license files: {}", ex.getMessage());
      return "";
    }
  }

  // -------------------------------------------------------------------------- the milter

  /** A plain TCP probe of the milter port on the loopback. */
  private boolean milterListening() {
    try (var socket = new Socket()) {
      // A refused connection and no answer within 500 ms both count as not listening.
      socket.connect(new InetSocketAddress("127.0.0.1", milterPort), CONNECT_TIMEOUT_MS);
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  // -------------------------------------------------------------------------- disk and scripts

  /** -1 when the free space cannot be read. */
  private long freeDiskBytes() {
    try {
      // This is the usable space of the file store holding the install directory, not the size of
      // the directory.
      return Files.getFileStore(paths.installDir().toAbsolutePath()).getUsableSpace();
    } catch (IOException ex) {
      log.debug("Free disk space not available", ex);
      return -1;
    }
  }

  /** SHA-256 over the relative paths and contents of all files below the scripts directory. */
  private String scriptsChecksum() {
    if (scriptsDir.isEmpty() || !Files.isDirectory(scriptsDir.get())) {
      return "";
    }
    final var root = scriptsDir.get();
    try (var files = Files.walk(root)) {
      final var digest = MessageDigest.getInstance("SHA-256");
      // Sorting makes the digest independent of the order Files.walk returns. Each file adds its
      // relative path, with '/' separators on every platform and encoded in the default charset,
      // and then its bytes, so renaming a file changes the checksum just as editing it does.
      files.filter(Files::isRegularFile).sorted().forEach(file -> {
        digest.update(root.relativize(file).toString().replace('\\', '/').getBytes());
        digest.update(readBytes(file));
      });
      return HexFormat.of().formatHex(digest.digest());
    } catch (IOException | UncheckedIOException | NoSuchAlgorithmException ex) {
      log.warn("Cannot compute the scripts checksum: {}", ex.getMessage());
      return "";
    }
  }

  // -------------------------------------------------------------------------- the statistics

  /** The contents of the milter statistics file, empty if it does not exist. */
  private String milterStats() {
        // The statistics file is read whole, as UTF-8 through Files.readString.
        final var file = paths.logsDir().resolve(MILTER_STATS_FILE);
    try {
      return Files.isRegularFile(file) ? Files.readString(file) : "";
    } catch (IOException ex) {
      log.debug("Cannot read {}", file, ex);
      return "";
    }
  }

  /** Reading inside a stream cannot use the checked variant. */
  private static byte[] readBytes(final Path file) {
    try {
      return Files.readAllBytes(file);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Called by the field initializer, so it runs once per instance before the constructor body. An
   * unresolvable local host gives an empty name.
   */
  private static String lookUpHostName() {
    try {
      return InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException ex) {
      return "";
    }
  }

}
