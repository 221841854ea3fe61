package msh.zr.store.backup;

import java.util.Objects;
import java.util.Optional;

/**
 * One table in a section's import plan.
 *
 * @param table        the table name
 * @param idColumn     the id column, or {@code null} when the table has none
 * @param parentColumn the FK column pointing at the parent table, or {@code null} for top-level rows
 * @param parentTable  the parent table, or {@code null} for top-level rows
 * @param scoped       whether the rows are scoped to the parent table (the {@code *_details} tables)
 */
public record TableSpec(String table, String idColumn, String parentColumn, String parentTable, boolean scoped) {

    /**
     * A top-level table with an {@code id} column.
     *
     * @param table the table
     * @return the spec
     */
    static TableSpec plain(final String table) {
        // Top-level and child tables are assumed to key on a column literally named id.
        return new TableSpec(table, "id", null, null, false);
    }

    /**
     * A child table with an {@code id} column and a parent column.
     *
     * @param table        the table
     * @param parentColumn the FK column
     * @param parentTable  the parent table
     * @return the spec
     */
    static TableSpec child(final String table, final String parentColumn, final String parentTable) {
        return new TableSpec(table, "id", parentColumn, parentTable, false);
    }

    /**
     * A details table without an {@code id} column, scoped to its parent table.
     *
     * @param table        the table
     * @param parentColumn the FK column
     * @param parentTable  the parent table
     * @return the spec
     */
    static TableSpec details(final String table, final String parentColumn, final String parentTable) {
        // Details rows have no id of their own and are always scoped, because several sections can
        // share one details table.
        return new TableSpec(table, null, parentColumn, parentTable, true);
    }

    /**
     * Whether the rows hang off a parent.
     *
     * @return true for child and details tables
     */
    public boolean hasParent() {
        // This keys off parentColumn alone. Child and details tables set it, and plain tables
        // leave it null.
        return Objects.nonNull(this.parentColumn);
    }

    /**
     * The scope clause against the parent table for scoped tables, or empty otherwise.
     *
     * @return the clause
     */
    public Optional<String> scope() {
        // For example, details("policy_rule_condition_details", "condition_id",
        // "signature_rule_conditions") gives "condition_id IN (SELECT id FROM
        // signature_rule_conditions)". The names are formatted in unquoted, so they must be plain
        // identifiers, and the parent must have an id column.
        return this.scoped
                ? Optional.of("%s IN (SELECT id FROM %s)".formatted(this.parentColumn, this.parentTable))
                : Optional.empty();
    }
}
