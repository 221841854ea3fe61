package msh.zr.store.backup;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

/**
 * Which rules use which template or stored attachment — the backup reference scan pointed at the local
 * database.
 */
public class RuleUsages {

    /** The {@code master} database to read rules from. */
    private final DataSource master;

    /** The reference scanner. */
    private final BackupReferences references = new BackupReferences(BackupArchive.objectMapper());

    /**
     * Creates a usage reader over the {@code master} database.
     *
     * @param master the master database
     */
    public RuleUsages(final DataSource master) {
        this.master = master;
    }

    /**
     * Rule names per template key, across every rule section.
     *
     * @return template key → rules using it
     * @throws SQLException when a rule table cannot be read
     */
    public Map<String, List<String>> templates() throws SQLException {
        return usages(BackupReferences.Target.TEMPLATE);
    }

    /**
     * Rule names per stored attachment key, across every rule section.
     *
     * @return attachment key → rules using it
     * @throws SQLException when a rule table cannot be read
     */
    public Map<String, List<String>> attachments() throws SQLException {
        return usages(BackupReferences.Target.ATTACHMENT);
    }

    /**
     * Collects rule names per referenced key for one target kind.
     *
     * @param target the reference kind
     * @return key → rule names
     */
    private Map<String, List<String>> usages(final BackupReferences.Target target) throws SQLException {
        // A TreeMap returns template or attachment keys sorted. Within a key, rules appear in
        // section declaration order, then scan order.
        final TreeMap<String, List<String>> usages = new TreeMap<>();
        // One connection serves every rule section and is closed once all of them are read.
        try (final Connection connection = this.master.getConnection()) {
            for (final BackupSection section : BackupSection.values()) {
                if (!section.isRules()) {
                    continue;
                }
                // Every planned table of the section is loaded in full, including schedule entries
                // and headers, before the scanner walks it.
                for (final var reference : this.references.of(section, tablesOf(connection, section))) {
                    if (reference.target() != target) {
                        continue;
                    }
                    // A key appears only when at least one rule references it. Unused templates
                    // and attachments are absent, not mapped to an empty list.
                    final List<String> rules = usages.computeIfAbsent(reference.id(), id -> new ArrayList<>());
                    // The label reads like Policy rule "Welcome". A rule naming the same key twice
                    // is listed once, and so are two same-named rules in one section.
                    final String rule = "%s \"%s\"".formatted(section.getItemLabel(), reference.ruleName());
                    if (!rules.contains(rule)) {
                        rules.add(rule);
                    }
                }
            }
        }
        return usages;
    }

    /**
     * Reads one section's planned tables into the shape the reference scanner walks.
     *
     * @param connection the connection
     * @param section    the section
     * @return table → rows
     */
    private static Map<String, List<Map<String, Object>>> tablesOf(final Connection connection,
                                                                   final BackupSection section) throws SQLException {
        final LinkedHashMap<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
        for (final TableSpec spec : section.getTables()) {
            // The LinkedHashMap keeps plan order, so parents precede their children for the
            // scanner.
            tables.put(spec.table(), BackupDb.rows(connection, spec));
        }
        return tables;
    }
}
