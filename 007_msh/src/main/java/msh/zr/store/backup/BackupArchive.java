package msh.zr.store.backup;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * A backup archive opened for import: the manifest plus the rows of each present section
 * grouped by table. Attachment files are extracted into an import directory that is removed
 * on {@link #close()}.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class BackupArchive implements AutoCloseable {

    /** The folder of the sections inside the archive. */
    static final String SECTIONS_DIR = "sections/";

    /** The file suffix of a section inside the archive. */
    static final String SECTION_SUFFIX = ".json";

    /** The folder of the attachment files inside the archive. */
    static final String ATTACHMENTS_DIR = "attachments/";

    /** A file name that may become a path on disk: letters, digits and {@code . _ -} only. */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    /**
     * The layout of one section file: table name to its rows, each row a column-to-value map.
     */
    private static final TypeReference<Map<String, List<Map<String, Object>>>> SECTION_TYPE =
            new TypeReference<Map<String, List<Map<String, Object>>>>() {
            };

    /** The manifest of the archive. */
    @Getter
    private final BackupManifest manifest;

    /**
     * Holds only sections whose key BackupSection knows; a section file with any other key is read
     * and dropped.
     */
    private final Map<BackupSection, Map<String, List<Map<String, Object>>>> sections;

    /** The directory the archive was extracted into; gone after {@link #close()}. */
    private final Path workDir;

    static ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

    /** The name is one plain file name without any parent step. */
    static boolean isSafeName(String name) {
        // The pattern already rules out slashes and a leading dot; the extra check also refuses
        // names such as "a..b". "file.pdf" passes, "../x", "a/b" and ".x" do not.
        return SAFE_NAME.matcher(name).matches() && !name.contains("..");
    }

    /** Opens the archive at the given location into a fresh import directory. */
    public static BackupArchive open(Path zip) throws IOException {
        // A fresh directory per import, so two imports never share extracted files.
        var workDir = Files.createTempDirectory("msh-zr-backup-import");
        try {
            return read(zip, workDir);
        } catch (IOException | RuntimeException ex) {
            // On any failure the partly extracted files are removed before rethrowing, since the
            // caller gets no archive to close.
            deleteRecursively(workDir);
            throw ex;
        }
    }

    private static BackupArchive read(Path zip, Path workDir) throws IOException {
        var mapper = objectMapper();
        BackupManifest manifest = null;
        var sections = new EnumMap<BackupSection, Map<String, List<Map<String, Object>>>>(BackupSection.class);
        var attachmentsDir = Files.createDirectories(workDir.resolve("attachments"));
        try (var in = new ZipInputStream(Files.newInputStream(zip))) {
            // The manifest may come at any position, so it is checked only after every entry has
            // been read.
            for (var entry = in.getNextEntry(); nonNull(entry); entry = in.getNextEntry()) {
                var name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.equals(BackupManifest.FILE_NAME)) {
                    // A second manifest entry replaces the first.
                    manifest = mapper.readValue(in.readAllBytes(), BackupManifest.class);
                } else if (name.startsWith(SECTIONS_DIR) && name.endsWith(SECTION_SUFFIX)) {
                    // "sections/abc.json" gives the key "abc". A later file with the same key
                    // replaces the earlier one.
                    var key = name.substring(SECTIONS_DIR.length(), name.length() - SECTION_SUFFIX.length());
                    Map<String, List<Map<String, Object>>> tables = mapper.readValue(in.readAllBytes(), SECTION_TYPE);
                    BackupSection.byKey(key).ifPresent(section -> sections.put(section, tables));
                } else if (name.startsWith(ATTACHMENTS_DIR)) {
                    // The name becomes the file name inside our own directory: anything that
                    // climbs out of it is a hostile archive and stops the import.
                    var fileName = name.substring(ATTACHMENTS_DIR.length());
                    if (!isSafeName(fileName)) {
                        throw new IllegalArgumentException(
                                "The archive holds an entry that would be written outside the import directory: "
                                        + name);
                    }
                    // Files.copy refuses an existing target, so a name that occurs twice fails the
                    // import with an IOException.
                    Files.copy(in, attachmentsDir.resolve(fileName));
                } else {
                    log.debug("Ignoring archive entry {}", name);
                }
            }
        } catch (ZipException ex) {
            // Turned into an IllegalArgumentException so callers treat it as bad input, not as an
            // I/O failure. A file with no zip entries at all ends at the missing-manifest check
            // instead.
            throw new IllegalArgumentException("The file is not a zip archive.", ex);
        }
        if (isNull(manifest)) {
            throw new IllegalArgumentException("The file is not an " + BackupManifest.PRODUCT
                    + " backup: it has no " + BackupManifest.FILE_NAME + '.');
        }
        if (!BackupManifest.PRODUCT.equals(manifest.product())) {
            throw new IllegalArgumentException("The file is a backup of %s, not of %s."
                    .formatted(manifest.product(), BackupManifest.PRODUCT));
        }
        // Equal and older formats are accepted; only a newer one is refused.
        if (manifest.formatVersion() > BackupManifest.FORMAT_VERSION) {
            throw new IllegalArgumentException(
                    "The backup was written by a newer version of %s (format %d); update this installation first."
                            .formatted(BackupManifest.PRODUCT, manifest.formatVersion()));
        }
        return new BackupArchive(manifest, sections, workDir);
    }

    public boolean contains(BackupSection section) {
        return sections.containsKey(section);
    }

    /** The rows of one table of a section; empty when the section or the table is missing. */
    public List<Map<String, Object>> rows(BackupSection section, String table) {
        // Never null, so callers can iterate without checking.
        return sections.getOrDefault(section, Map.of()).getOrDefault(table, List.of());
    }

    /**
     * The extracted file of a stored attachment, or empty when the archive holds none for the
     * id. The id becomes a path on disk; anything that is not one plain name is treated as
     * absent.
     */
    public Optional<Path> attachmentFile(String id) {
        // The same check as on import, so an id that could never have been extracted is not looked
        // up on disk.
        if (!isSafeName(id)) {
            return Optional.empty();
        }
        var file = workDir.resolve("attachments").resolve(id);
        return Files.isRegularFile(file) ? Optional.of(file) : Optional.empty();
    }

    /** Removes the import directory with the extracted files. */
    @Override
    public void close() {
        deleteRecursively(workDir);
    }

    private static void deleteRecursively(Path dir) {
        try (var paths = Files.walk(dir)) {
            // Reverse order puts every path before its parent directory, so each directory is
            // already empty when it is deleted.
            paths.sorted(Comparator.reverseOrder()).forEach(BackupArchive::deleteQuietly);
        } catch (IOException ex) {
            // Failures are logged, not thrown, so close() never fails.
            log.warn("Could not remove the import directory {}", dir, ex);
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ex) {
            log.warn("Could not remove {}", path, ex);
        }
    }

}
