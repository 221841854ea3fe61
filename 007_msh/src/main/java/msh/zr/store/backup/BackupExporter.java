package msh.zr.store.backup;

import static java.util.Objects.isNull;
import static msh.zr.store.backup.BackupArchive.ATTACHMENTS_DIR;
import static msh.zr.store.backup.BackupArchive.SECTIONS_DIR;
import static msh.zr.store.backup.BackupArchive.SECTION_SUFFIX;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.zr.store.backup.BackupDatabases.Connections;

/**
 * Writes a backup as a zip: one JSON file per section and a manifest with a row count per
 * section. Attachment files come from the attachment directory, not from the databases.
 */
@Slf4j
@RequiredArgsConstructor
public class BackupExporter {

    private final BackupDatabases databases;

    private final Path attachmentsDir;

    private final ObjectMapper objectMapper =  BackupArchive.objectMapper();

    /** Row counts of the sections kept on this server. */
    public Map<BackupSection, Integer> counts() throws SQLException {
        var result = new EnumMap<BackupSection, Integer>(BackupSection.class);
        try (var connections = Connections.open(databases)) {
            for (var section : BackupSection.values()) {
                if (databases.holds(section)) {
                    // Each section is counted on its own count table, in its own database.
                    result.put(section, BackupDb.count(connections.of(section), section.getCountTable()));
                }
            }
        }
        return result;
    }

    /**
     * Writes the zip for the selected sections, kept here, to the given stream. Kept sections
     * that were not selected stay out of the files; the manifest lists what went in.
     */
    public BackupManifest export(Set<BackupSection> selected, String applicationVersion, String host,
                                 OutputStream output) throws IOException, SQLException {
        // An empty selection is refused before anything is written to the stream.
        if (selected.isEmpty()) {
            throw new IllegalArgumentException("Select at least one section to export.");
        }
        // The zip is finished but never closed, so the caller's stream stays open.
        var zip = new ZipOutputStream(output);
        var sectionKeys = new ArrayList<String>();
        var counts = new LinkedHashMap<String, Integer>();
        int schemaVersion;
        try (var connections = Connections.open(databases)) {
            // Nothing is written, so the transaction is always rolled back, also when reading
            // fails.
            connections.setAutoCommit(false);
            try {
                // All tables are read in one transaction per database, which is rolled back
                // afterwards.
                schemaVersion = BackupDb.schemaVersion(connections.master());
                // Sections go in enum order, not selection order. A selected web section on a
                // master-only server throws here.
                for (var section : BackupSection.values()) {
                    if (selected.contains(section)) {
                        var tables = new LinkedHashMap<String, List<Map<String, Object>>>();
                        for (var spec : section.getTables()) {
                            tables.put(spec.table(), BackupDb.rows(connections.of(section), spec));
                        }
                        writeEntry(zip, SECTIONS_DIR + section.getKey() + SECTION_SUFFIX,
                                objectMapper.writeValueAsBytes(tables));
                        // The files follow that section's JSON and are written only when the
                        // section is selected.
                        if (section == BackupSection.STORED_ATTACHMENTS) {
                            writeAttachmentFiles(zip, tables.get("stored_attachments"));
                        }
                        sectionKeys.add(section.getKey());
                        // The count table must be one of the section's tables, or this lookup is
                        // null and fails.
                        counts.put(section.getKey(), tables.get(section.getCountTable()).size());
                    }
                }
            } finally {
                connections.rollback();
            }
        }
        // The manifest goes last so it describes what is in the file.
        var manifest = new BackupManifest(BackupManifest.PRODUCT, BackupManifest.FORMAT_VERSION, applicationVersion,
                schemaVersion, host, LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                sectionKeys, counts);
        writeEntry(zip, BackupManifest.FILE_NAME, objectMapper.writeValueAsBytes(manifest));
        // Writes the central directory; without it the zip cannot be read back.
        zip.finish();
        zip.flush();
        log.info("Backup exported, sections {} counts {}", sectionKeys, counts);
        return manifest;
    }

    /** Copies every attachment file of the backed up records from disk into the archive. */
    private void writeAttachmentFiles(ZipOutputStream zip, List<Map<String, Object>> attachments) throws IOException {
        for (var attachment : attachments) {
            var id = attachment.get("id");
            if (isNull(id) || !BackupArchive.isSafeName(id.toString())) {
                // The row itself stays in the section file, so on import attachmentFile finds
                // nothing for it.
                continue; // a hostile id must not become a path outside the attachment directory
            }
            var file = attachmentsDir.resolve(id.toString());
            if (!Files.isRegularFile(file)) {
                log.warn("Stored attachment {} has no file at {}, exported without it", id, file);
                continue;
            }
            // The same entry name BackupArchive reads back under ATTACHMENTS_DIR.
            zip.putNextEntry(new ZipEntry(ATTACHMENTS_DIR + id));
            Files.copy(file, zip);
            zip.closeEntry();
        }
    }

    private void writeEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }
}
