package msh.zr.web.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Byte storage for the rule-tester picture .eml files, under
 * {@code <msh.zr.logs.path>/test-messages/<messageId>-before.eml} and
 * {@code ...-after.eml}. The messages table keeps only the relative ref from
 * {@link #write}; everything here resolves refs against the configured base
 * directory.
 */
@Slf4j
@Component
public class TestMessageFileStore {

    private static final String SUBDIR = "test-messages";

    private final Path baseDir;

    public TestMessageFileStore(@Value("${msh.zr.logs.path:}") String logsPath) {
        // A missing or blank path puts the directory relative to the working directory.
        this.baseDir = (logsPath == null || logsPath.isBlank())
                ? Path.of(SUBDIR) : Path.of(logsPath, SUBDIR);
    }

    /** Writes the raw bytes as {@code <id>.eml} and returns the stored relative ref, or null. */
    public String write(String id, byte[] mime) {
        // Nothing is written for absent or empty bytes. The null ref then makes read return empty.
        if (mime == null || mime.length == 0) return null;
        // Every character outside letters, digits, dot, underscore and dash becomes "_". For
        // example, "a/b:c" becomes "a_b_c.eml".
        String fileName = id.replaceAll("[^a-zA-Z0-9._-]", "_") + ".eml";
        try {
            Files.createDirectories(baseDir);
            Files.write(baseDir.resolve(fileName), mime);
            // The ref always uses "/" and the subdirectory prefix, whatever the platform
            // separator. resolve strips that prefix again.
            return SUBDIR + "/" + fileName;
        } catch (IOException e) {
            // Write failures are only logged, and the caller receives a null ref instead of an
            // exception.
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /** The bytes behind a stored ref, or empty if the file is gone or the ref is unusable. */
    public Optional<byte[]> read(String relativeRef) {
        if (relativeRef == null || relativeRef.isBlank()) return Optional.empty();
        Path file = resolve(relativeRef);
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            return Optional.of(Files.readAllBytes(file));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return Optional.empty();
        }
    }

    /** Removes the file a ref points to. Missing files and unusable refs are ignored. */
    public void delete(String relativeRef) {
        if (relativeRef == null || relativeRef.isBlank()) return;
        try {
            Files.deleteIfExists(resolve(relativeRef));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    private Path resolve(String relativeRef) {
        // For example, "test-messages/x-before.eml" resolves to baseDir/x-before.eml. A ref
        // without the prefix resolves directly under baseDir.
        String name = relativeRef.startsWith(SUBDIR + "/")
                ? relativeRef.substring(SUBDIR.length() + 1) : relativeRef;
        return baseDir.resolve(name);
    }
}
