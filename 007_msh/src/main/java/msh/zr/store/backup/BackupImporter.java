/*
 * Restores the chosen sections of a backup archive into the live databases, either replacing each
 * section's rows or adding them next to what is already there. Before anything is written, apply
 * refuses an archive with a newer schema and gathers problems. Blocking problems are an empty
 * selection, a newer schema, or no enabled administrator when replacing Access Control. Reference
 * problems are rules whose template or stored attachment will not exist afterwards. All sections
 * then run in one transaction, templates and stored attachments first, so the ids they had to
 * change are known when rule rows are remapped. Attachment file copies run before the commit and
 * can be undone; file deletions run only after it.
 */
package msh.zr.store.backup;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.zr.core.node.SettingsVersion;
import msh.zr.store.SettingsVersionStore;
import msh.zr.store.backup.BackupReferences.Reference;
import msh.zr.store.backup.BackupReferences.Target;

/** Writes a backup back, section by section, into the databases. */
@Slf4j
@RequiredArgsConstructor
public class BackupImporter {

    /**
     * Appended to the name of a template or stored attachment that is added under a new id because
     * its id is already taken here by different content.
     */
    private static final String IMPORTED_SUFFIX = " (imported)";

    /**
     * The ordering column: ignored when comparing content, and shifted or reassigned so added rows
     * sort after existing ones.
     */
    private static final String SORT_ORDER = "sort_order";

    /**
     * databases supplies the master connection and the per-section connections; attachmentsDir
     * holds each stored attachment's file under its id as the file name.
     */
    private final BackupDatabases databases;
    private final Path attachmentsDir;

    private final ObjectMapper objectMapper = BackupArchive.objectMapper();
    /**
     * Finds which templates and stored attachments rule rows point at, and rewrites those ids from
     * the map of changed ids.
     */
    private final BackupReferences references = new BackupReferences(objectMapper);

    /** Problems that would make the import fail or break something, without touching anything. */
    public List<String> check(BackupArchive archive, Set<BackupSection> selected, ImportMode mode) throws SQLException {
        // Blocking problems come first, then reference problems. An empty list means apply with
        // REFUSE would not refuse on these grounds.
        return problems(archive, selected, mode).all();
    }

    public ImportReport apply(BackupArchive archive, Set<BackupSection> selected, ImportMode mode)
            throws SQLException, IOException {
        // Defaults to refusing when rules would lose their targets, not only on blocking problems.
        return apply(archive, selected, mode, ReferenceCheck.REFUSE);
    }

    public ImportReport apply(BackupArchive archive, Set<BackupSection> selected, ImportMode mode, ReferenceCheck referenceCheck)
            throws SQLException, IOException {
        return apply(archive, selected, mode, referenceCheck, Optional.empty());
    }

    /**
     * {@code settingsVersion}, when present, is written to the master database in the same transaction
     * as the import.
     */
    public ImportReport apply(BackupArchive archive, Set<BackupSection> selected, ImportMode mode, ReferenceCheck referenceCheck,
                              Optional<SettingsVersion> settingsVersion) throws SQLException, IOException {
        // Throws the dedicated exception here; otherwise the same check would only surface as
        // problem text inside an IllegalStateException.
        refuseNewerSchema(archive);
        Problems problems = problems(archive, selected, mode);
        // With REFUSE every problem stops the import. Otherwise only blocking ones do, and the
        // reference problems are passed on as notes in the report.
        List<String> refused = referenceCheck == ReferenceCheck.REFUSE
                ? problems.all() : problems.blocking();
        if (!refused.isEmpty()) {
            // All refused messages go into one exception, one per line, before any connection is
            // opened or any row written.
            throw new IllegalStateException(String.join(System.lineSeparator(), refused));
        }
        // Sections that were selected but are absent from the archive are dropped here.
        Set<BackupSection> sections = effective(archive, selected);
        ImportReport report = new ImportReport();
        problems.references().forEach(report::note);

        // Filled by importAttachments with both copies and deletions; the two kinds run at
        // different points below.
        List<FileWork> fileWork = new ArrayList<>();
        // What puts each overwritten or created attachment file back, in the order the copies ran.
        List<FileWork> undo = new ArrayList<>();
        try (BackupDatabases.Connections connections = BackupDatabases.Connections.open(databases)) {
            // With auto-commit off on every connection, all sections commit or roll back together.
            connections.setAutoCommit(false);
            try {
                // The old id -> new id of everything added as a copy, so the rules being imported
                // alongside point at the copies rather than at duplicates of the originals.
                Map<String, String> changedIds = new HashMap<>();
                // ordered puts templates and stored attachments first, so changedIds is complete
                // before any rule row is remapped against it.
                for (BackupSection section : ordered(sections)) {
                    Connection connection = connections.of(section);
                    switch (section.getKind()) {
                        case TEMPLATES -> importTemplates(connection, archive, mode, changedIds, report);
                        case ATTACHMENTS -> importAttachments(connection, archive, mode, changedIds, fileWork, report);
                        case RULES -> importRules(connection, archive, section, mode, changedIds, report);
                        case PATTERNS -> importPatterns(connection, archive, section, mode, report);
                        case USERS -> importUsers(connection, archive, section, mode, report);
                        case SINGLETON -> importSingleton(connection, archive, section, mode, report);
                    }
                }
                // Copies run before the commit, so a failed copy rolls the rows back; the files they
                // touched are put back as they were.
                for (FileWork work : fileWork) {
                    if (work.isCopy()) {
                        // The snapshot of the current target goes into undo before the copy runs,
                        // so a copy that fails partway is still put back. If taking the snapshot
                        // fails, nothing is added.
                        undo.add(work.saved());
                        work.run();
                    }
                }
                // Written in the same transaction as the import, so a failed import does not record
                // the version.
                if (settingsVersion.isPresent()) {
                    // Uses the master connection, which is part of the same commit.
                    SettingsVersionStore.write(connections.master(), settingsVersion.get());
                }
                connections.commit();
            } catch (SQLException | IOException | RuntimeException importFailure) {
                // Rows of every section are undone; then the files touched by copies are restored,
                // and the original failure is rethrown.
                connections.rollback();
                restoreFiles(undo, importFailure);
                throw importFailure;
            }
        }

        // Reached only after a successful commit, when the snapshots are no longer needed.
        discardSaved(undo);
        // Deletions only run after the commit, so a rolled-back import keeps its files.
        for (FileWork work : fileWork) {
            // Deletions are queued only when replacing stored attachments, for ids the backup no
            // longer has.
            if (!work.isCopy()) {
                work.run();
            }
        }
        log.info("Backup imported in {} mode: {}", mode, report.getCounts());
        return report;
    }

    /** Puts the attachment files back as they were before the copies, latest copy first. */
    private static void restoreFiles(List<FileWork> undo, Exception importFailure) {
        // Walking backwards means that if one target was copied twice, the snapshot taken before
        // the first copy is applied last, leaving the file as it was before the import.
        for (int i = undo.size() - 1; i >= 0; i--) {
            FileWork work = undo.get(i);
            try {
                // A saved copy writes the old bytes back over the target; a deletion removes a
                // file that did not exist before the import.
                work.run();
                if (work.isCopy()) {
                    // The snapshot's temporary file is removed once its bytes are back in place.
                    Files.deleteIfExists(work.source());
                }
            } catch (IOException ex) {
                // A failed restore step is attached to the import failure, and the loop goes on
                // with the remaining files.
                importFailure.addSuppressed(ex);
            }
        }
    }

    /** Removes the saved copies of the previous files once the import is committed. */
    private static void discardSaved(List<FileWork> undo) {
        for (FileWork work : undo) {
            // Only copy entries own a temporary snapshot file; deletion entries have none.
            if (work.isCopy()) {
                try {
                    Files.deleteIfExists(work.source());
                } catch (IOException ex) {
                    // Only logged, because the import is already committed.
                    log.warn("Could not remove the temporary file {}", work.source(), ex);
                }
            }
        }
    }

    /** Refuses an archive with a newer schema than this installation's. */
    private void refuseNewerSchema(BackupArchive archive) throws SQLException {
        // Uses its own master connection, closed before the import opens its connections.
        try (Connection connection = databases.master().getConnection()) {
            int appVersion = BackupDb.schemaVersion(connection);
            // An equal or older archive schema passes; for example archive 5 against installation
            // 4 throws.
            if (archive.getManifest().schemaVersion() > appVersion) {
                throw new NewerSchemaException(archive.getManifest().schemaVersion(), appVersion);
            }
        }
    }

    private Set<BackupSection> effective(BackupArchive archive, Set<BackupSection> selected) {
        // Collecting into an EnumSet keeps the enum's declaration order, and an empty result is
        // what problems reports as "select at least one section".
        return selected.stream()
                .filter(archive::contains)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(BackupSection.class)));
    }

    /** Templates and stored attachments have to exist before the rules pointing at them. */
    private List<BackupSection> ordered(Set<BackupSection> sections) {
        // For example, with rules and templates selected, TEMPLATES comes first and the rest
        // follow in declaration order. distinct drops the second occurrence of the two moved
        // sections, and the filter drops them when they were not selected.
        Stream<BackupSection> first = Stream.of(BackupSection.TEMPLATES, BackupSection.STORED_ATTACHMENTS);
        return Stream.concat(first, Stream.of(BackupSection.values()))
                .filter(sections::contains)
                .distinct()
                .toList();
    }

    /** Replacing Access Control with an archive without any enabled administrator locks everyone out. */
    private boolean hasEnabledAdmin(BackupArchive archive) {
        // The role must be the exact text ADMIN, and enabled is read by isTrue, so 1 or true
        // counts. An archive with no such rows gives false.
        return archive.rows(BackupSection.WEB_USERS, "app_users").stream()
                .anyMatch(row -> "ADMIN".equals(String.valueOf(row.get("role"))) && isTrue(row.get("enabled")));
    }

    /** What keeps the import from running at all, and what only means some rules lose their targets. */
    private record Problems(List<String> blocking, List<String> references) {

        List<String> all() {
            // Returns a new list with blocking messages before reference messages.
            return new ArrayList<>(Stream.concat(blocking.stream(), references.stream()).toList());
        }
    }

    private Problems problems(BackupArchive archive, Set<BackupSection> selected, ImportMode mode) throws SQLException {
        Set<BackupSection> sections = effective(archive, selected);
        // Returned before any database access; nothing else is checked.
        if (sections.isEmpty()) {
            return new Problems(List.of("Select at least one section to import."), List.of());
        }
        try (Connection connection = databases.master().getConnection()) {
            int appVersion = BackupDb.schemaVersion(connection);
            if (archive.getManifest().schemaVersion() > appVersion) {
                // The same newer-schema condition that apply throws on, here turned into a single
                // blocking message, with the other checks skipped.
                return new Problems(List.of(new NewerSchemaException(archive.getManifest().schemaVersion(), appVersion).getMessage()), List.of());
            }
            List<String> blocking = new ArrayList<>();
            // Only replacing Access Control can lock everyone out; adding keeps the current users.
            if (sections.contains(BackupSection.WEB_USERS) && mode == ImportMode.REPLACE && !hasEnabledAdmin(archive)) {
                blocking.add("The backup has no enabled administrator in its Access Control users; "
                        + "replacing Access Control with it would leave nobody who can sign in as administrator.");
            }
            // Reference problems are read through the master connection opened above.
            return new Problems(blocking, referenceProblems(connection, archive, sections, mode));
        }
    }

    /**
     * Rules, imported or kept, that point at a template or stored attachment that will not exist once
     * the import is done. A target is available when the backup brings it along, or when it stays where
     * it is (adding keeps the existing rows, replacing deletes them).
     */
    private List<String> referenceProblems(Connection connection, BackupArchive archive, Set<BackupSection> sections,
                                           ImportMode mode) throws SQLException {
        // id to name, used both as the set of current targets and for naming the target in
        // messages.
        Map<String, String> existingTemplates = idsWithNames(connection, BackupSection.TEMPLATES);
        Map<String, String> existingAttachments = idsWithNames(connection, BackupSection.STORED_ATTACHMENTS);
        Set<String> availableTemplates = available(archive, sections, mode, BackupSection.TEMPLATES,
                existingTemplates.keySet());
        Set<String> availableAttachments = available(archive, sections, mode, BackupSection.STORED_ATTACHMENTS,
                existingAttachments.keySet());

        // Deduplicates identical messages, for instance several references from one rule to the
        // same missing target, while keeping the order they were found.
        LinkedHashSet<String> problems = new LinkedHashSet<>();
        for (BackupSection section : BackupSection.values()) {
            if (!section.isRules()) {
                continue;
            }
            if (sections.contains(section)) {
                // Rules coming from the backup: each reference must point at an id that will exist
                // after the import.
                for (Reference reference : references.of(section, tablesOf(archive, section))) {
                    Set<String> available = reference.target() == Target.TEMPLATE
                            ? availableTemplates : availableAttachments;
                    if (!available.contains(reference.id())) {
                        problems.add(("%s \"%s\" uses a %s that is neither in the backup nor in this "
                                + "installation. Tick %s, or untick %s.")
                                .formatted(section.getItemLabel(), reference.ruleName(), targetName(reference),
                                        targetSection(reference).getLabel(), section.getLabel()));
                    }
                }
            }
            // Rules that stay here lose their targets when replacing templates or attachments removes them.
            if (!sections.contains(section) || mode == ImportMode.ADD) {
                // Rules already here are checked against targets that exist now but will not
                // afterwards. References that are already broken are not reported. Since adding
                // keeps existing targets, a message can only arise when the target section is
                // being replaced.
                for (Reference reference : references.of(section, tablesOf(connection, section))) {
                    Map<String, String> existing = reference.target() == Target.TEMPLATE
                            ? existingTemplates : existingAttachments;
                    Set<String> available = reference.target() == Target.TEMPLATE
                            ? availableTemplates : availableAttachments;
                    // For example, template t1 exists here, the backup replaces templates without
                    // t1, and a kept rule uses t1: the rule gets a message.
                    if (existing.containsKey(reference.id()) && !available.contains(reference.id())) {
                        problems.add(("%s \"%s\" uses the %s \"%s\", which replacing %s would remove.")
                                .formatted(section.getItemLabel(), reference.ruleName(), targetName(reference),
                                        existing.get(reference.id()), targetSection(reference).getLabel().toLowerCase()));
                    }
                }
            }
        }
        return new ArrayList<>(problems);
    }

    private Set<String> available(BackupArchive archive, Set<BackupSection> sections, ImportMode mode,
                                  BackupSection section, Set<String> existing) {
        // An unselected target section stays as it is.
        if (!sections.contains(section)) {
            return existing;
        }
        // Archive ids come from the section's count table.
        Set<String> fromArchive = archive.rows(section, section.getCountTable()).stream()
                .map(row -> String.valueOf(row.get("id")))
                .collect(Collectors.toSet());
        // For example, with existing {a, b} and archive {b, c}, replacing gives {b, c} and adding
        // gives {a, b, c}.
        if (mode == ImportMode.REPLACE) {
            return fromArchive;
        }
        HashSet<String> both = new HashSet<>(existing);
        both.addAll(fromArchive);
        return both;
    }

    /** The targets an installation has, id -> name, for telling the administrator what would be broken. */
    private Map<String, String> idsWithNames(Connection connection, BackupSection section) throws SQLException {
        // Reads the section's first table. When an id appears twice, the later row's name wins.
        return BackupDb.rows(connection, section.getTables().getFirst()).stream()
                .collect(Collectors.toMap(
                        row -> String.valueOf(row.get("id")),
                        row -> String.valueOf(row.get("name")),
                        (first, second) -> second));
    }

    /**
     * Table name to archived rows, in the section's table order, so references.of can read archive
     * and database data in the same shape.
     */
    private Map<String, List<Map<String, Object>>> tablesOf(BackupArchive archive, BackupSection section) {
        return section.getTables().stream()
                .collect(Collectors.toMap(
                        TableSpec::table,
                        spec -> archive.rows(section, spec.table()),
                        (first, second) -> second,
                        LinkedHashMap::new));
    }

    private Map<String, List<Map<String, Object>>> tablesOf(Connection connection, BackupSection section)
            throws SQLException {
        // The same shape as the archive variant, filled from the current database.
        LinkedHashMap<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
        for (TableSpec spec : section.getTables()) {
            tables.put(spec.table(), BackupDb.rows(connection, spec));
        }
        return tables;
    }

    private static String targetName(Reference reference) {
        return reference.target() == Target.TEMPLATE ? "template" : "stored attachment";
    }

    private static BackupSection targetSection(Reference reference) {
        return reference.target() == Target.TEMPLATE ? BackupSection.TEMPLATES : BackupSection.STORED_ATTACHMENTS;
    }

    // ---------- rules ----------

    private void importRules(Connection connection, BackupArchive archive, BackupSection section, ImportMode mode,
                             Map<String, String> changedIds, ImportReport report) throws SQLException {
        // Replacing first deletes every table of the section, children before parents.
        if (mode == ImportMode.REPLACE) {
            deleteSection(connection, section);
        }
        // Old id to fresh id across all tables of this section, so child rows inserted later can
        // follow their re-identified parent.
        Map<Object, Object> newIds = new HashMap<>();
        TableSpec top = section.getTables().getFirst();
        // When adding, imported top-level rules go after the existing ones. For example, an
        // existing maximum sort order of 4 gives offset 5, so an archived 0 becomes 5.
        int sortOffset = mode == ImportMode.ADD ? nextSortOrder(connection, top.table()) : 0;
        for (TableSpec spec : section.getTables()) {
            Set<String> columns = BackupDb.columns(connection, spec.table());
            for (Map<String, Object> row : archive.rows(section, spec.table())) {
                // Every value is remapped through changedIds in both modes, so rules point at
                // templates or attachments that were copied under a new id.
                Map<String, Object> copy = remapped(row, changedIds);
                if (mode == ImportMode.ADD) {
                    // Rows of tables without an id column keep their values; only id-bearing
                    // tables get fresh ids.
                    if (Objects.nonNull(spec.idColumn())) {
                        String newId = UUID.randomUUID().toString();
                        newIds.put(copy.get(spec.idColumn()), newId);
                        copy.put(spec.idColumn(), newId);
                    }
                    if (spec.hasParent()) {
                        Object parent = copy.get(spec.parentColumn());
                        // A parent inserted earlier in this loop is replaced by its new id; an
                        // unknown parent stays unchanged. This depends on getTables listing
                        // parents before children.
                        copy.put(spec.parentColumn(), newIds.getOrDefault(parent, parent));
                    }
                    // Only the top table is shifted; child rows keep their own ordering.
                    if (spec == top) {
                        shiftSortOrder(copy, sortOffset);
                    }
                }
                BackupDb.insert(connection, spec.table(), copy, columns);
            }
        }
        // Counts the archive's rows in the count table, which are all inserted here.
        report.counted(section, archive.rows(section, section.getCountTable()).size());
    }

    // ---------- import reference data in addition to the current content ----------

    /**
     * Rules reference templates by id, so the ids of everything that had to be added as a copy are
     * recorded in {@code changedIds} for the rule part of the same import to remap against. A template
     * with the same id and content is reused; one whose id means something else here gets a new id and
     * a name ending in the imported suffix.
     */
    private void importTemplates(Connection connection, BackupArchive archive, ImportMode mode,
                                 Map<String, String> changedIds, ImportReport report) throws SQLException {
        // Always the templates section, whatever section was passed to the switch.
        BackupSection section = BackupSection.TEMPLATES;
        TableSpec spec = section.getTables().getFirst();
        Set<String> columns = BackupDb.columns(connection, spec.table());
        List<Map<String, Object>> rows = archive.rows(section, spec.table());

        // Replacing keeps the archived ids unchanged, so rules need no remapping.
        if (mode == ImportMode.REPLACE) {
            deleteSection(connection, section);
            for (Map<String, Object> row : rows) {
                BackupDb.insert(connection, spec.table(), row, columns);
            }
            report.counted(section, rows.size());
            return;
        }

        Map<String, Map<String, Object>> existing = byId(BackupDb.rows(connection, spec));
        int sortOffset = nextSortOrder(connection, spec.table());
        int imported = 0;
        int reused = 0;
        int renamed = 0;
        for (Map<String, Object> row : rows) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>(row);
            String id = String.valueOf(copy.get("id"));
            Map<String, Object> current = existing.get(id);
            // An archived template whose id is unused here is inserted with that id unchanged.
            if (Objects.nonNull(current)) {
                // Reused templates are not inserted; rules keep pointing at the existing row with
                // the same id.
                if (sameContent(current, copy)) {
                    reused++;
                    continue;
                }
                giveNewId(copy, changedIds);
                renamed++;
            }
            // Every inserted template, renamed or not, is moved after the existing ones in sort
            // order.
            shiftSortOrder(copy, sortOffset);
            BackupDb.insert(connection, spec.table(), copy, columns);
            imported++;
        }
        // Counts only inserted templates, not reused ones.
        report.counted(section, imported);
        noteReusedAndRenamed(report, "templates", reused, renamed);
    }

    /** Like templates, with the stored files copied or deleted alongside the rows. */
    private void importAttachments(Connection connection, BackupArchive archive, ImportMode mode,
                                   Map<String, String> changedIds, List<FileWork> fileWork, ImportReport report)
            throws SQLException {
        BackupSection section = BackupSection.STORED_ATTACHMENTS;
        TableSpec spec = section.getTables().getFirst();
        Set<String> columns = BackupDb.columns(connection, spec.table());
        List<Map<String, Object>> rows = archive.rows(section, spec.table());
        // Read before any deletion, so replacing still knows which attachments existed here.
        Map<String, Map<String, Object>> existing = byId(BackupDb.rows(connection, spec));

        int missingFiles = 0;
        if (mode == ImportMode.REPLACE) {
            deleteSection(connection, section);
            // Files of attachments here whose id is not in the backup are queued for deletion
            // after the commit. Files for ids that stay are overwritten by the copies below.
            Set<String> keep = rows.stream().map(row -> String.valueOf(row.get("id"))).collect(Collectors.toSet());
            existing.keySet().stream().filter(id -> !keep.contains(id))
                    .forEach(id -> fileWork.add(FileWork.delete(attachmentPath(id))));
            for (Map<String, Object> row : rows) {
                String id = String.valueOf(row.get("id"));
                BackupDb.insert(connection, spec.table(), row, columns);
                // The file is read and written under the same id; an attachment without a file in
                // the archive keeps its row and is counted as missing.
                missingFiles += copyAttachment(archive, id, id, fileWork) ? 0 : 1;
            }
            report.counted(section, rows.size());
            noteMissingFiles(report, missingFiles);
            return;
        }

        int imported = 0;
        int reused = 0;
        int renamed = 0;
        for (Map<String, Object> row : rows) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>(row);
            String id = String.valueOf(copy.get("id"));
            Map<String, Object> current = existing.get(id);
            if (Objects.nonNull(current)) {
                // The same record is not enough to reuse it: the stored file has to match too.
                if (sameContent(current, copy) && sameFile(archive, id)) {
                    reused++;
                    continue;
                }
                giveNewId(copy, changedIds);
                renamed++;
            }
            BackupDb.insert(connection, spec.table(), copy, columns);
            // The archived file is read under the old id and stored under the row's current id,
            // which differs when it was renamed.
            missingFiles += copyAttachment(archive, id, String.valueOf(copy.get("id")), fileWork) ? 0 : 1;
            imported++;
        }
        report.counted(section, imported);
        noteReusedAndRenamed(report, "stored attachments", reused, renamed);
        noteMissingFiles(report, missingFiles);
    }

    private boolean copyAttachment(BackupArchive archive, String archiveId, String targetId, List<FileWork> fileWork) {
        // The target path is checked even when the archive has no file, so an unusable id throws
        // and rolls the whole import back.
        Optional<Path> source = archive.attachmentFile(archiveId);
        Path target = attachmentPath(targetId);
        // Nothing is queued when the archive lacks the file, and false is returned for the
        // missing-file count.
        source.ifPresent(file -> fileWork.add(FileWork.copy(file, target)));
        return source.isPresent();
    }

    /** The stored file of an attachment, which has to lie inside the attachments folder. */
    private Path attachmentPath(String id) {
        // For example, ../x normalizes to a path outside base, and . resolves to base itself; both
        // are rejected.
        Path base = attachmentsDir.toAbsolutePath().normalize();
        Path file = base.resolve(id).normalize();
        if (!file.startsWith(base) || file.equals(base)) {
            throw new IllegalArgumentException("Stored attachment id is not a file name: " + id);
        }
        // Once the check passes, the path is returned relative to the configured folder as given.
        return attachmentsDir.resolve(id);
    }

    /** Whether the file here has the same bytes as the one in the backup. */
    private boolean sameFile(BackupArchive archive, String id) {
        Path current = attachmentPath(id);
        // False when the archive has no file, when there is no regular file here, or when reading
        // fails. Such an attachment is then imported under a new id instead of reused.
        // Files.mismatch returns -1 for identical bytes.
        return archive.attachmentFile(id).map(file -> {
            try {
                return Files.isRegularFile(current) && Files.mismatch(current, file) == -1L;
            } catch (IOException ex) {
                return false;
            }
        }).orElse(false);
    }

    private void giveNewId(Map<String, Object> row, Map<String, String> changedIds) {
        String newId = UUID.randomUUID().toString();
        // The old id is recorded before it is overwritten. For example, id t1 named Invoice
        // becomes a random UUID named "Invoice (imported)".
        changedIds.put(String.valueOf(row.get("id")), newId);
        row.put("id", newId);
        row.put("name", row.get("name") + IMPORTED_SUFFIX);
    }

    private void noteReusedAndRenamed(ImportReport report, String what, int reused, int renamed) {
        // Each note is added only when its count is positive.
        if (reused > 0) {
            report.note(("%d %s were already here with the same content and were not imported again; the"
                    + " imported rules use the ones here.").formatted(reused, what));
        }
        if (renamed > 0) {
            report.note(("%d %s had an id already used by something else here and were imported under a new"
                    + " id, their names ending in \"%s\"; the imported rules point at the new ones.")
                    .formatted(renamed, what, IMPORTED_SUFFIX));
        }
    }

    private void noteMissingFiles(ImportReport report, int missingFiles) {
        if (missingFiles > 0) {
            report.note(("%d stored attachments came without their file in the backup; upload them again on the"
                    + " Attachments page.").formatted(missingFiles));
        }
    }

    // ---------- reference data merged by value ----------

    /** Patterns are added by value per kind, at the end of that kind's sort order. */
    private void importPatterns(Connection connection, BackupArchive archive, BackupSection section, ImportMode mode,
                                ImportReport report) throws SQLException {
        TableSpec spec = section.getTables().getFirst();
        Set<String> columns = BackupDb.columns(connection, spec.table());
        List<Map<String, Object>> rows = archive.rows(section, spec.table());
        if (mode == ImportMode.REPLACE) {
            replaceAll(connection, section, archive, report);
            return;
        }
        // A pattern is identified by its kind and its text joined by a newline. nextSort holds,
        // per kind, the highest current sort order plus one; for example, kind A at 0 and 3 gives
        // 4.
        HashSet<String> existing = new HashSet<>();
        HashMap<String, Integer> nextSort = new HashMap<>();
        for (Map<String, Object> row : BackupDb.rows(connection, spec)) {
            String kind = String.valueOf(row.get("kind"));
            existing.add(kind + "\n" + row.get("pattern"));
            nextSort.merge(kind, intOf(row.get("sort_order")) + 1, Math::max);
        }
        int imported = 0;
        for (Map<String, Object> row : rows) {
            String kind = String.valueOf(row.get("kind"));
            // add returns false for patterns already here and for repeats within the archive
            // itself, so each is inserted at most once.
            if (!existing.add(kind + "\n" + row.get("pattern"))) {
                continue;
            }
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>(row);
            // A fresh id avoids clashing with existing rows. A kind new to this installation
            // starts at sort order 0, and each added row takes the next number.
            copy.put("id", UUID.randomUUID().toString());
            Integer sort = nextSort.getOrDefault(kind, 0);
            copy.put(SORT_ORDER, sort);
            nextSort.put(kind, sort + 1);
            BackupDb.insert(connection, spec.table(), copy, columns);
            imported++;
        }
        report.counted(section, imported);
        // Every archived row not inserted was a duplicate, so the difference is the number
        // skipped.
        if (imported < rows.size()) {
            report.note(("%d signature positioning patterns were already here and were not added again.")
                    .formatted(rows.size() - imported));
        }
    }

    // ---------- a single set of settings ----------

    /** One set of settings: always replaced, also when adding. */
    private void importSingleton(Connection connection, BackupArchive archive, BackupSection section, ImportMode mode,
                                 ImportReport report) throws SQLException {
        // Deletes and inserts exactly as in replace mode; the mode only decides whether a note is
        // added.
        replaceAll(connection, section, archive, report);
        if (mode == ImportMode.ADD) {
            report.note(("%s was replaced: it is one set of settings, there is nothing to add it to.")
                    .formatted(section.getLabel()));
        }
    }

    // ---------- users ----------

    private void importUsers(Connection connection, BackupArchive archive, BackupSection section, ImportMode mode,
                             ImportReport report) throws SQLException {
        TableSpec spec = section.getTables().getFirst();
        Set<String> columns = BackupDb.columns(connection, spec.table());
        List<Map<String, Object>> rows = archive.rows(section, spec.table());
        if (mode == ImportMode.REPLACE) {
            replaceAll(connection, section, archive, report);
            // Lists the usernames from the archive, which are exactly the users left after
            // replacement.
            report.note(("Access Control was replaced; these users can sign in now: %s.")
                    .formatted(rows.stream().map(row -> String.valueOf(row.get("username"))).collect(Collectors.joining(", "))));
            return;
        }
        // A username that already exists stays as it is, with its own password; it is never overwritten.
        HashSet<String> taken = new HashSet<>();
        // Usernames here are read first, so no existing user is touched.
        BackupDb.rows(connection, spec).forEach(row -> taken.add(String.valueOf(row.get("username"))));
        ArrayList<String> skipped = new ArrayList<>();
        int imported = 0;
        for (Map<String, Object> row : rows) {
            String username = String.valueOf(row.get("username"));
            // Also skips a username repeated within the archive after its first occurrence.
            if (!taken.add(username)) {
                skipped.add(username);
                continue;
            }
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>(row);
            // Each added user gets a fresh id; the other columns are inserted as archived.
            copy.put("id", UUID.randomUUID().toString());
            BackupDb.insert(connection, spec.table(), copy, columns);
            imported++;
        }
        report.counted(section, imported);
        if (!skipped.isEmpty()) {
            report.note(("Access Control users already here were kept with their own passwords: %s.")
                    .formatted(String.join(", ", skipped)));
        }
    }

    // ---------- replacement ----------

    private void replaceAll(Connection connection, BackupSection section, BackupArchive archive, ImportReport report)
            throws SQLException {
        // Ids are kept as archived; every table of the section is cleared and then refilled in the
        // section's table order.
        deleteSection(connection, section);
        for (TableSpec spec : section.getTables()) {
            Set<String> columns = BackupDb.columns(connection, spec.table());
            for (Map<String, Object> row : archive.rows(section, spec.table())) {
                BackupDb.insert(connection, spec.table(), row, columns);
            }
        }
        report.counted(section, archive.rows(section, section.getCountTable()).size());
    }

    /** Children before parents. */
    private void deleteSection(Connection connection, BackupSection section) throws SQLException {
        List<TableSpec> tables = new ArrayList<>(section.getTables());
        // Reversing relies on getTables listing each parent before its children, the same order
        // importRules relies on for parent ids.
        Collections.reverse(tables);
        for (TableSpec spec : tables) {
            BackupDb.delete(connection, spec);
        }
    }

    // ---------- mechanics ----------

    private Map<String, Object> remapped(Map<String, Object> row, Map<String, String> changedIds) {
        // Builds a new map, leaving the archived row untouched and keeping its column order.
        LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
        row.forEach((column, value) -> copy.put(column, references.remap(value, changedIds)));
        return copy;
    }

    private int nextSortOrder(Connection connection, String table) throws SQLException {
        // A table without the column gets offset 0, which shiftSortOrder treats as "leave as is".
        if (!BackupDb.columns(connection, table).contains(SORT_ORDER)) {
            return 0;
        }
        // For example, a maximum of 7 gives 8. An empty table yields no maximum and therefore 0.
        return BackupDb.maxInt(connection, "SELECT MAX(sort_order) FROM " + table)
                .map(max -> max + 1)
                .orElse(0);
    }

    private void shiftSortOrder(Map<String, Object> row, int offset) {
        // Rows whose sort order is missing or not a number are left unchanged.
        if (offset != 0 && row.get(SORT_ORDER) instanceof Number sort) {
            row.put(SORT_ORDER, sort.intValue() + offset);
        }
    }

    private Map<String, Map<String, Object>> byId(List<Map<String, Object>> rows) {
        HashMap<String, Map<String, Object>> map = new HashMap<>();
        // If an id appears twice, the later row wins.
        rows.forEach(row -> map.put(String.valueOf(row.get("id")), row));
        return map;
    }

    /** Compares the columns both sides have, the sort order excepted. */
    private boolean sameContent(Map<String, Object> current, Map<String, Object> imported) {
        // Only columns present on both sides are compared, so a column added or dropped between
        // versions does not make rows differ. With no shared column at all, the rows count as the
        // same.
        return imported.keySet().stream()
                .filter(column -> !SORT_ORDER.equals(column))
                .filter(current::containsKey)
                .allMatch(column -> Objects.equals(normal(current.get(column)), normal(imported.get(column))));
    }

    private static Object normal(Object value) {
        // Makes an Integer 1 and a Long 1 from different drivers or the JSON reader compare equal.
        return value instanceof Number number ? number.longValue() : value;
    }

    private static int intOf(Object value) {
        // null or any non-number counts as 0.
        return value instanceof Number number ? number.intValue() : 0;
    }

    private static boolean isTrue(Object value) {
        // Non-zero numbers are true. Anything else is parsed from its text, so "TRUE" is true
        // while null and "yes" are false.
        return value instanceof Number number ? number.intValue() != 0 : Boolean.parseBoolean(String.valueOf(value));
    }

    /** One file operation: a copy, or a deletion when {@code source} is null. */
    private record FileWork(Path source, Path target) {

        static FileWork copy(Path source, Path target) {
            return new FileWork(source, target);
        }

        static FileWork delete(Path target) {
            return new FileWork(null, target);
        }

        boolean isCopy() {
            return Objects.nonNull(source);
        }

        /** What puts the target back as it is now: a copy of its current bytes, or its deletion. */
        FileWork saved() throws IOException {
            // A target that does not exist yet is undone by deleting it.
            if (!Files.isRegularFile(target)) {
                return delete(target);
            }
            // The snapshot lives in the system temporary folder until discardSaved or restoreFiles
            // removes it.
            Path saved = Files.createTempFile("attachment", ".saved");
            Files.copy(target, saved, StandardCopyOption.REPLACE_EXISTING);
            return copy(saved, target);
        }

        void run() throws IOException {
            if (!isCopy()) {
                Files.deleteIfExists(target);
                return;
            }
            // Same bytes already in place.
            if (Files.isRegularFile(target) && Files.mismatch(source, target) == -1L) {
                return;
            }
            Files.createDirectories(target.getParent());
            // The bytes go to a sibling temporary file first and are moved over the target
            // atomically, so the target is never seen half-written. A file system without atomic
            // moves makes this throw.
            Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }
}
