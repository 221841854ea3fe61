package msh.zr.node.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.node.SettingsVersion;
import msh.zr.core.node.SnapshotResult;
import msh.zr.node.config.NodeConfig;
import msh.zr.store.SettingsVersionStore;
import msh.zr.store.backup.BackupArchive;
import msh.zr.store.backup.BackupImporter;
import msh.zr.store.backup.BackupSection;
import msh.zr.store.backup.ImportMode;
import msh.zr.store.backup.ReferenceCheck;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Applies a settings snapshot and reads the settings version. The received ZIP is copied
 * into a temporary file and deleted again afterwards, whatever happens.
 */
@Service
@Slf4j
public class SnapshotService {

  private final BackupImporter importer;
  private final DataSource nodeDataSource;
  private final NodeDatabaseWriter writer;
  /** Only one snapshot runs at a time. */
  private final ReentrantLock applying = new ReentrantLock();

  public SnapshotService(final BackupImporter importer,
      @Qualifier(NodeConfig.NODE_DATA_SOURCE) final DataSource nodeDataSource,
      final NodeDatabaseWriter writer) {
    this.importer = importer;
    this.nodeDataSource = nodeDataSource;
    this.writer = writer;
  }

  /** The settings version the node holds, read from its database. */
  public SettingsVersion settingsVersion() throws SQLException {
    return SettingsVersionStore.read(nodeDataSource);
  }

  /**
   * Replaces the sections the snapshot holds, stamped with the given settings version. A
   * parallel snapshot is rejected instead of queued.
   */
  public SnapshotResult apply(final InputStream zip, final SettingsVersion version)
      throws IOException, SQLException {
    // A second concurrent call fails at once without waiting.
    if (!applying.tryLock()) {
      throw new IllegalStateException(
          "A snapshot is already being applied; the settings are sent again afterwards.");
    }
    try {
      return applyNow(zip, version);
    } finally {
      applying.unlock();
    }
  }

  private SnapshotResult applyNow(final InputStream zip, final SettingsVersion version)
      throws IOException, SQLException {
    // The archive is opened from a file, so the stream is first copied to disk.
    final var file = Files.createTempFile("msh-zr-snapshot", ".zip");
    try {
      // REPLACE_EXISTING is needed because createTempFile already created the empty file. Without
      // it, the copy throws FileAlreadyExistsException.
      Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
      try (var archive = BackupArchive.open(file)) {
        // Only the sections a node keeps; web database sections are skipped.
        final var sections = archive.getManifest().backupSections().stream()
            .filter(section -> !section.isWebDatabase()).collect(
                Collectors.toCollection(() -> EnumSet.noneOf(BackupSection.class)));
        // For example, a snapshot holding only web database sections is rejected before the node
        // database is touched.
        if (sections.isEmpty()) {
          throw new IllegalArgumentException("The snapshot holds nothing a node keeps.");
        }
        // Runs under the writer lock, so relayed counts cannot write during the import. Counts
        // that wait longer than their limit fail instead.
        final var report = writer.forImport(
            () -> importer.apply(archive, sections, ImportMode.REPLACE, ReferenceCheck.REPORT,
                Optional.of(version)));
        report.getNotes().forEach(note -> log.warn("Snapshot {}: {}", version.toHeader(), note));
        log.info("Snapshot {} applied: {}", version.toHeader(), report.getCounts());
        // Sections and counts are reported by their keys. toMap throws IllegalStateException if
        // two count entries share a key.
        return new SnapshotResult(version,
            sections.stream().map(BackupSection::getKey).toList(),
            report.getCounts().entrySet().stream().collect(
                Collectors.toMap(entry -> entry.getKey().getKey(), Map.Entry::getValue)));
      }
    } finally {
      // Runs on success and on failure, after the archive has been closed by the inner try.
      Files.deleteIfExists(file);
    }
  }

}
