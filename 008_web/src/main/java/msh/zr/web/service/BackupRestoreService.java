package msh.zr.web.service;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.ZrApp;
import msh.zr.core.ZrPaths;
import msh.zr.store.backup.BackupArchive;
import msh.zr.store.backup.BackupDatabases;
import msh.zr.store.backup.BackupExporter;
import msh.zr.store.backup.BackupImporter;
import msh.zr.store.backup.BackupManifest;
import msh.zr.store.backup.BackupSection;
import msh.zr.store.backup.ImportMode;
import msh.zr.store.backup.ImportReport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Backup and restore for the application — the UI-facing facade of the store
 * module's backup package ({@link BackupExporter} / {@link BackupImporter}).
 *
 * <p>This service
 * <ul>
 *   <li>knows the deployment paths (the attachments root),</li>
 *   <li>supplies the application version and host name, and</li>
 *   <li>wires both halves to the master and web datasources.</li>
 * </ul>
 */
@Slf4j
@Service
public class BackupRestoreService {

    /**
     * Minute resolution, so two exports in the same minute get the same suggested name.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm");

    private final BackupExporter exporter;
    private final BackupImporter importer;
    private final String applicationVersion;

    public BackupRestoreService(@Qualifier("masterDataSource") DataSource masterDataSource,
                                @Qualifier("webDataSource") DataSource webDataSource,
                                @Value("${msh.zr.install.dir:.}") String installDir) {
        // With the property unset, the install dir is ".", the process working directory.
        final Path attachmentsDir = ZrPaths.attachmentsDirPath(installDir);
        // Exporter and importer share one BackupDatabases over the master and web sources.
        final BackupDatabases databases = new BackupDatabases(masterDataSource, webDataSource);

        this.exporter = new BackupExporter(databases, attachmentsDir);
        this.importer = new BackupImporter(databases, attachmentsDir);
        // The version is read once at construction.
        this.applicationVersion = ZrApp.version().toString(3);
    }

    /** Per-section item counts of the installation. */
    public Map<BackupSection, Integer> counts() {
        try {
            return exporter.counts();
        } catch (SQLException ex) {
            // The SQLException is wrapped in an unchecked exception, so callers need not declare
            // it.
            throw new IllegalStateException("Could not count the items of this installation.", ex);
        }
    }

    /**
     * Suggested archive name, stamped with the deployment's host name and the current time.
     */
    public String fileName() {
        // Gives for example "msh-zr-my_host-" followed by the yyyyMMdd-HHmm stamp and ".zip".
        return "msh-zr-%s-%s.zip".formatted(hostName(), LocalDateTime.now().format(FILE_STAMP));
    }

    /**
     * Writes the selected sections as an archive to the stream.
     */
    public BackupManifest export(Set<BackupSection> sections, OutputStream output)
            throws IOException, SQLException {
        return exporter.export(sections, applicationVersion, hostName(), output);
    }

    /**
     * Opens an uploaded archive.
     */
    public BackupArchive open(File file) throws IOException {
        return BackupArchive.open(file.toPath());
    }

    /**
     * Checks the archive against this installation for a chosen scope and mode.
     */
    public List<String> check(BackupArchive archive, Set<BackupSection> sections, ImportMode mode) {
        try {
            return importer.check(archive, sections, mode);
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not check the backup against this installation.", ex);
        }
    }

    /**
     * Imports the chosen sections in the chosen mode.
     */
    public ImportReport apply(BackupArchive archive, Set<BackupSection> sections, ImportMode mode)
            throws IOException, SQLException {
        return importer.apply(archive, sections, mode);
    }

    /** The deployment's host name for file names and the export's origin. */
    private static String hostName() {
        try {
            // Anything other than a letter, digit, dot or hyphen becomes "_", so "my host" becomes
            // "my_host". The lookup runs on every call.
            return InetAddress.getLocalHost().getHostName().replaceAll("[^A-Za-z0-9.-]", "_");
        } catch (UnknownHostException ex) {
            log.debug("Host name not available for the backup file name", ex);
            // If the host name cannot be resolved, the fixed name "server" is used instead.
            return "server";
        }
    }
}
