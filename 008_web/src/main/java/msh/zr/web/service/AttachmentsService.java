/*
 * Keeps each stored attachment as a database row plus a file named by the row's random UUID id
 * inside the install's attachments directory, so renaming touches only the row. Adding writes the
 * file first and then saves the row. Removing first asks the rule usages which rules still refer
 * to the given ids and refuses with an IllegalStateException naming them, then deletes the rows
 * and after that the files. Listing and lookup only map rows to grid items and never read the
 * files.
 */
package msh.zr.web.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import msh.zr.core.ZrPaths;
import msh.zr.store.backup.RuleUsages;
import msh.zr.web.entity.master.StoredAttachmentEntity;
import msh.zr.web.repository.master.StoredAttachmentRepository;
import msh.zr.web.views.attachments.StoredAttachmentItem;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stored attachments: a row of {@code stored_attachments} each, with the content in the file
 * {@code <install>/var/attachments/<id>} where the store's reader and the backup find it.
 */
@Service
public class AttachmentsService {

    private final StoredAttachmentRepository repository;
    private final RuleUsages ruleUsages;
    private final Path attachmentsDir;

    /**
     * installDir falls back to "." when the msh.zr.install.dir property is not set.
     */
    public AttachmentsService(StoredAttachmentRepository repository, RuleUsages ruleUsages,
                              @Value("${msh.zr.install.dir:.}") String installDir) {
        this.repository = repository;
        this.ruleUsages = ruleUsages;
        this.attachmentsDir = ZrPaths.attachmentsDirPath(installDir);
    }

    /** All attachments, sorted by name. */
    public List<StoredAttachmentItem> list() {
        return repository.findAllByOrderByNameAsc().stream().map(this::toItem).toList();
    }

    public Optional<StoredAttachmentItem> findById(String id) {
        return repository.findById(id).map(this::toItem);
    }

    /** Stores a new attachment named after its file. */
    @Transactional
    public void add(String fileName, String contentType, byte[] data) {
        if (Objects.isNull(fileName) || fileName.isBlank()) {
            throw new IllegalArgumentException("The file has no name.");
        }
        if (Objects.isNull(data)) {
            throw new IllegalArgumentException("The file has no content.");
        }
        // The random id doubles as the file name, so the display name never becomes part of a
        // path; a zero-length array passes the checks and is stored with size 0.
        String id = UUID.randomUUID().toString();
        // A null or blank type such as "" or "  " is stored as application/octet-stream, while any
        // other value is kept as given.
        String type = Objects.isNull(contentType) || contentType.isBlank() ? "application/octet-stream" : contentType;
        try {
            // createDirectories is a no-op when the directory already exists, and Files.write
            // creates the file or truncates one with the same name.
            Files.createDirectories(attachmentsDir);
            Files.write(attachmentsDir.resolve(id), data);
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not write the attachment file.", ex);
        }
        // Name and file name both start as the untrimmed upload name; only rename later changes
        // the name.
        repository.save(new StoredAttachmentEntity(id, fileName, fileName, type, data.length));
    }

    /** Gives an attachment another display name; its file name stays. */
    @Transactional
    public void rename(String id, String newName) {
        if (Objects.isNull(newName) || newName.isBlank()) {
            throw new IllegalArgumentException("Attachment name is required");
        }
        // orElseThrow without a supplier throws NoSuchElementException for an unknown id.
        StoredAttachmentEntity entity = repository.findById(id).orElseThrow();
        entity.setName(newName.trim());
        repository.save(entity);
    }

    /** The rules, sorted and without duplicates, that still use any of the given attachments. */
    public List<String> usedBy(Collection<String> ids) {
        try {
            // Example: ids [a, b] with usages a -> [R2, R1] and b -> [R1] give [R1, R2]; an empty
            // id collection gives an empty list, so the in-use check passes.
            Map<String, List<String>> usages = ruleUsages.attachments();
            return ids.stream().flatMap(id -> usages.getOrDefault(id, List.of()).stream())
                    .distinct().sorted().toList();
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not read the rules that use attachments.", ex);
        }
    }

    /** Deletes one attachment and its file. An attachment a rule still uses cannot be removed. */
    @Transactional
    public void remove(String id) {
        refuseInUse(List.of(id));
        // The row goes before the file: an UncheckedIOException from deleteFile is unchecked, so
        // with Spring's default rules the surrounding transaction rolls the row deletion back.
        repository.deleteById(id);
        deleteFile(id);
    }

    /** Deletes every attachment. Refuses while any attachment a rule uses remains. */
    @Transactional
    public void removeAll() {
        // The ids are collected before deleteAll because the files are keyed by id and the rows
        // are gone afterwards; with no rows the list is empty and nothing is refused or deleted.
        List<String> ids = repository.findAll().stream().map(StoredAttachmentEntity::getId).toList();
        refuseInUse(ids);
        repository.deleteAll();
        ids.forEach(this::deleteFile);
    }

    private void refuseInUse(Collection<String> ids) {
        List<String> rules = usedBy(ids);
        if (!rules.isEmpty()) {
            throw new IllegalStateException("Attachments in use by " + String.join(", ", rules));
        }
    }

    private void deleteFile(String id) {
        try {
            // deleteIfExists returns quietly when the file is already missing, so only a real I/O
            // failure stops the removal.
            Files.deleteIfExists(attachmentsDir.resolve(id));
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not delete the attachment file.", ex);
        }
    }

    private StoredAttachmentItem toItem(StoredAttachmentEntity e) {
        return new StoredAttachmentItem(e.getId(), e.getName(), e.getFileName(), e.getContentType(), e.getSize());
    }
}
