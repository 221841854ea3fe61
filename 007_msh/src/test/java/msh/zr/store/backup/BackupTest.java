/*
 * Each test starts from a master database filled with the sample settings and a files directory
 * holding "terms" under the attachment id a1. Both are exported to backup.zip with every section
 * not marked as a web-database section. The tests then open the archive and import it into a fresh
 * master database. They check REPLACE followed by ADD, refusal of dangling references and of newer
 * schemas, and the list of rules that use each template and attachment.
 */
package msh.zr.store.backup;

import static msh.zr.store.TestDatabases.execute;
import static msh.zr.store.TestDatabases.query;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import msh.zr.store.TestDatabases;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export of a master database and import into another, as the web admin and the nodes run them. */
class BackupTest {

    /**
     * The master-only BackupDatabases used here has no web database, so sections with
     * isWebDatabase true are left out of both export and import.
     */
    private static final Set<BackupSection> MASTER_SECTIONS = Arrays.stream(BackupSection.values())
            .filter(section -> !section.isWebDatabase()).collect(Collectors.toSet());

    @TempDir
    Path dir;

    private DataSource source;
    private Path zip;

    @BeforeEach
    void exportSample() throws Exception {
        source = TestDatabases.master(dir.resolve("source.db"));
        TestDatabases.sampleSettings(source);
        Path files = Files.createDirectories(dir.resolve("source-files"));
        // The content file is named by the attachment row's id, so the importer can pair the file
        // a1 with the stored_attachments row a1.
        Files.writeString(files.resolve("a1"), "terms");
        zip = dir.resolve("backup.zip");
        try (OutputStream out = Files.newOutputStream(zip)) {
            new BackupExporter(BackupDatabases.masterOnly(source), files).export(MASTER_SECTIONS, "1.0", "host", out);
        }
    }

    @Test
    void importsReplacingThenAdding() throws Exception {
        DataSource target = TestDatabases.master(dir.resolve("target.db"));
        Path files = dir.resolve("target-files");
        var importer = new BackupImporter(BackupDatabases.masterOnly(target), files);
        try (var archive = BackupArchive.open(zip)) {
            assertThat(archive.getManifest().schemaVersion()).isEqualTo(1);
            assertThat(archive.getManifest().countOf(BackupSection.POLICY_RULES)).isEqualTo(1);
            // An empty target has nothing to conflict with, so check reports no problems for
            // REPLACE.
            assertThat(importer.check(archive, MASTER_SECTIONS, ImportMode.REPLACE)).isEmpty();

            var replaced = importer.apply(archive, MASTER_SECTIONS, ImportMode.REPLACE);
            assertThat(replaced.getCounts()).containsEntry(BackupSection.POLICY_RULES, 1)
                    .containsEntry(BackupSection.TEMPLATES, 1).containsEntry(BackupSection.STORED_ATTACHMENTS, 1);
            // Import copies the attachment content into the target files directory under the same
            // id.
            assertThat(Files.readString(files.resolve("a1"))).isEqualTo("terms");
            assertThat(query(target, "SELECT payload FROM policy_rule_action_details WHERE action_id = 'x2'"))
                    .contains("\"a1\"");

            // ADD runs against a target that already holds everything. The existing template is
            // kept and reported in a note, while the rule is added a second time: policy rules go
            // from 1 to 2 and condition details from 2 to 4.
            var added = importer.apply(archive, MASTER_SECTIONS, ImportMode.ADD);
            assertThat(added.getNotes()).anyMatch(note -> note.startsWith("1 templates were already here"));
            assertThat(new BackupExporter(BackupDatabases.masterOnly(target), files).counts())
                    .containsEntry(BackupSection.POLICY_RULES, 2).containsEntry(BackupSection.TEMPLATES, 1);
            assertThat(query(target, "SELECT COUNT(*) FROM policy_rule_condition_details")).isEqualTo("4");
        }
    }

    @Test
    void refusesLostReferencesAndNewerSchemas() throws Exception {
        DataSource target = TestDatabases.master(dir.resolve("target.db"));
        var importer = new BackupImporter(BackupDatabases.masterOnly(target), dir.resolve("target-files"));
        var rulesOnly = Set.of(BackupSection.POLICY_RULES);
        try (var archive = BackupArchive.open(zip)) {
            // Importing only POLICY_RULES leaves action x2 pointing at attachment a1, which the
            // target lacks. By default apply throws and names the rule. With ReferenceCheck.REPORT
            // it imports the rule anyway and returns exactly one note about the missing stored
            // attachment.
            assertThatThrownBy(() -> importer.apply(archive, rulesOnly, ImportMode.REPLACE))
                    .isInstanceOf(IllegalStateException.class).hasMessageContaining("Policy rule \"Big mail\"");
            var reported = importer.apply(archive, rulesOnly, ImportMode.REPLACE, ReferenceCheck.REPORT);
            assertThat(reported.getNotes()).singleElement().asString().contains("stored attachment");
            assertThat(query(target, "SELECT name FROM policy_rules")).isEqualTo("Big mail");

            // Lowering the target's recorded migration version to '0' makes the archive's schema
            // count as newer than the target's, so the next apply is refused.
            execute(target, "UPDATE flyway_schema_history SET version = '0'");
            assertThatThrownBy(() -> importer.apply(archive, rulesOnly, ImportMode.REPLACE))
                    .isInstanceOf(NewerSchemaException.class);
        }
    }

    @Test
    void listsTheRulesUsingTemplatesAndAttachments() throws Exception {
        // The expected lists follow a fixed order: signature, disclaimer, then autoresponder for
        // t1, and policy rule before autoresponder for a1.
        var usages = new RuleUsages(source);
        assertThat(usages.templates()).isEqualTo(Map.of("t1", List.of("Signature rule \"Signature\"",
                "Disclaimer rule \"Disclaimer\"", "Autoresponder rule \"Away\"")));
        assertThat(usages.attachments()).isEqualTo(Map.of("a1", List.of("Policy rule \"Big mail\"",
                "Autoresponder rule \"Away\"")));
    }
}
