/*
 * Loads every stored_attachments row and pairs it with file content from attachmentsDir, looked up
 * by the row's id. A row whose file is absent or unreadable is logged and left out of the
 * collection, while a database failure aborts the whole read as SettingsReadException.
 */
package msh.zr.store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.attachments.StoredAttachment;
import msh.app.lib.attachments.StoredAttachmentCollection;

/**
 * Reads the extra global attachments that are stored in the sqlite
 * storage: rows in {@code stored_attachments} paired with the contents
 * dumped into files in {@code attachmentsDir}.
 * <p>
 * A row whose file is missing is skipped with a warning rather than
 * shipped with no content.
 */
@Slf4j
@AllArgsConstructor
public class StoredAttachmentsReader {
    private final DataSource dataSource;
    private final Path attachmentsDir;

    public StoredAttachmentCollection read() {
        StoredAttachmentCollection attachments = new StoredAttachmentCollection();
        String sql = "SELECT id, name, file_name, content_type FROM stored_attachments";

        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                String id = rs.getString("id");
                String name = rs.getString("name");
                String fileName = rs.getString("file_name");
                String contentType = rs.getString("content_type");

                // An attachment is added only when its content was read. The file name column is
                // kept as metadata and is not used to find the file.
                this.readContent(id).ifPresent(content -> attachments.putAttachment(StoredAttachment.builder()
                        .id(id)
                        .name(name)
                        .fileName(fileName)
                        .contentType(contentType)
                        .content(content)
                        .build()));
            }
        } catch (SQLException e) {
            // SQL errors abort the read, unlike file errors, which only drop a single row.
            throw new SettingsReadException(e);
        }

        return attachments;
    }

    private Optional<byte[]> readContent(String id) {
        Path file = this.attachmentsDir.resolve(id);
        if (!Files.isRegularFile(file)) {
            log.warn("Stored attachment file '{}' is missing, skipping the attachment.", file);
            return Optional.empty();
        }
        try {
            return Optional.of(Files.readAllBytes(file));
        } catch (Exception e) {
            log.error("Cannot read stored attachment file '{}'.", file, e);
            return Optional.empty();
        }
    }
}
