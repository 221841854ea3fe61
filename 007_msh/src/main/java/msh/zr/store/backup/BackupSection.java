package msh.zr.store.backup;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * One independently importable part of a backup. Each section owns an ordered {@link TableSpec} plan,
 * and its {@link #getCountTable() count table} is the table whose rows are counted for the section.
 *
 * <p>Dependencies are broader than the table plan so a section is never imported without the things it
 * meaningfully attaches to: rules depend on the templates and attachments they name, so choosing rules
 * carries them along.
 */
@Getter
@RequiredArgsConstructor
public enum BackupSection {

    /**
     * Groups come first because rules point at them through group_id, and each details table
     * follows the conditions or actions table it is scoped to. The count table, policy_rules, is
     * second in the plan, not first.
     */
    POLICY_RULES("policy-rules", "Policy rules", "Policy rule", Kind.RULES, "policy_rules", false,
            List.of(
                    TableSpec.plain("policy_rule_groups"),
                    TableSpec.child("policy_rules", "group_id", "policy_rule_groups"),
                    TableSpec.child("policy_rule_conditions", "rule_id", "policy_rules"),
                    TableSpec.details("policy_rule_condition_details", "condition_id", "policy_rule_conditions"),
                    TableSpec.child("policy_rule_actions", "rule_id", "policy_rules"),
                    TableSpec.details("policy_rule_action_details", "action_id", "policy_rule_actions"),
                    TableSpec.child("policy_rule_schedule_entries", "rule_id", "policy_rules"))),

    /**
     * The condition details table is shared by every rule section. Here it is scoped to
     * signature_rule_conditions, so the scope clause reads only rows whose condition_id is in this
     * section's conditions table.
     */
    SIGNATURE_RULES("signature-rules", "Signature rules", "Signature rule", Kind.RULES, "signature_rules", false,
            List.of(
                    TableSpec.plain("signature_rules"),
                    TableSpec.child("signature_rule_conditions", "rule_id", "signature_rules"),
                    TableSpec.details("policy_rule_condition_details", "condition_id", "signature_rule_conditions"),
                    TableSpec.child("signature_rule_schedule_entries", "rule_id", "signature_rules"))),

    DISCLAIMER_RULES("disclaimer-rules", "Disclaimer rules", "Disclaimer rule", Kind.RULES, "disclaimer_rules", false,
            List.of(
                    TableSpec.plain("disclaimer_rules"),
                    TableSpec.child("disclaimer_rule_conditions", "rule_id", "disclaimer_rules"),
                    TableSpec.details("policy_rule_condition_details", "condition_id", "disclaimer_rule_conditions"),
                    TableSpec.child("disclaimer_rule_schedule_entries", "rule_id", "disclaimer_rules"))),

    AUTORESPONDER_RULES("autoresponder-rules", "Autoresponder rules", "Autoresponder rule", Kind.RULES,
            "autoresponder_rules", false,
            List.of(
                    TableSpec.plain("autoresponder_rules"),
                    TableSpec.child("autoresponder_rule_conditions", "rule_id", "autoresponder_rules"),
                    TableSpec.details("policy_rule_condition_details", "condition_id", "autoresponder_rule_conditions"),
                    TableSpec.child("autoresponder_rule_schedule_entries", "rule_id", "autoresponder_rules"),
                    TableSpec.child("autoresponder_rule_headers", "rule_id", "autoresponder_rules"))),

    TEMPLATES("templates", "Templates", "Template", Kind.TEMPLATES, "templates", false,
            List.of(TableSpec.plain("templates"))),

    STORED_ATTACHMENTS("stored-attachments", "Stored attachments", "Stored attachment", Kind.ATTACHMENTS,
            "stored_attachments", false,
            List.of(TableSpec.plain("stored_attachments"))),

    SIGNATURE_POSITIONING("signature-positioning", "Signature positioning", "Signature positioning pattern",
            Kind.PATTERNS, "signature_position_patterns", false,
            List.of(TableSpec.plain("signature_position_patterns"))),

    SERVER_CONFIGURATION("server-configuration", "Server configuration", "Server configuration", Kind.SINGLETON,
            "server_config", false,
            List.of(TableSpec.plain("server_config"))),

    DIAGNOSTIC_LOGGING("diagnostic-logging", "Diagnostic logging", "Diagnostic logging", Kind.SINGLETON,
            "diagnostic_logging_settings", false,
            List.of(TableSpec.plain("diagnostic_logging_settings"))),

    RULES_PROCESSING("rules-processing", "Rules processing switches", "Rules processing switches", Kind.SINGLETON,
            "rules_processing_settings", true, List.of(TableSpec.plain("rules_processing_settings"))),

    /**
     * The plan lands three tables, but only user_attributes rows are counted. Domains and groups
     * do not show in the section count.
     */
    SYNCED_DIRECTORY("synced-directory", "Synced directory", "Synced directory", Kind.SINGLETON, "user_attributes",
            true, List.of(
                    TableSpec.plain("domain_attributes"),
                    TableSpec.plain("user_attributes"),
                    TableSpec.plain("group_attributes"))),

    DIRECTORY_SERVICE("directory-service", "Directory service configuration", "Directory service configuration",
            Kind.SINGLETON, "directory_service_settings", true,
            List.of(TableSpec.plain("directory_service_settings"))),

    WEB_USERS("web-users", "Access Control", "Access Control user", Kind.USERS, "app_users", true,
            List.of(TableSpec.plain("app_users")));

    /** What kind of thing a section holds. */
    public enum Kind {
        /** Rule sets. */
        RULES,
        /** Named templates. */
        TEMPLATES,
        /** Stored attachments. */
        ATTACHMENTS,
        /** Signature position patterns. */
        PATTERNS,
        /** Settings-like tables. */
        SINGLETON,
        /** Access Control users. */
        USERS
    }

    /** The stable key identifying the section. */
    private final String key;

    /** The section label. */
    private final String label;

    /** Human, singular label for one row ("Policy rule", "Template", …). */
    private final String itemLabel;

    /** What the section holds. */
    private final Kind kind;

    /** The table whose rows are counted for the section. */
    private final String countTable;

    /** Whether the section is optional. */
    private final boolean optional;

    /** Tables in import order (parents before children). */
    private final List<TableSpec> tables;

    /**
     * Finds a section by its stable key, or empty when the key is unknown.
     *
     * @param key the section key
     * @return the matching section
     */
    public static Optional<BackupSection> byKey(final String key) {
        // Keys match exactly and case-sensitively. A null or unknown key gives an empty result,
        // because equals(null) is false.
        return Arrays.stream(values()).filter(it -> it.key.equals(key)).findFirst();
    }

    /**
     * Whether this section is a rule set.
     *
     * @return true for rule sections
     */
    public boolean isRules() {
        return this.kind == Kind.RULES;
    }

    /**
     * Whether this section belongs to the web database.
     *
     * @return true for the directory-service and Access Control sections
     */
    public boolean isWebDatabase() {
        // This is a fixed list. A new section that lives in the web database has to be added here
        // by hand.
        return this == DIRECTORY_SERVICE || this == WEB_USERS;
    }

    /**
     * The sections this one meaningfully depends on. Rules carry the templates and attachments they
     * name.
     *
     * @return the dependency sections (empty when none)
     */
    public Set<BackupSection> dependencies() {
        // Dependencies are one level deep: templates and attachments depend on nothing. A new rule
        // section needs its own case here, or the default leaves it with no dependencies.
        return switch (this) {
            // A policy/autoresponder action may use a stored attachment as well as a template.
            case POLICY_RULES, AUTORESPONDER_RULES -> Set.of(TEMPLATES, STORED_ATTACHMENTS);
            case SIGNATURE_RULES, DISCLAIMER_RULES -> Set.of(TEMPLATES);
            default -> Set.of();
        };
    }

    /**
     * The plan entry for this section's count table.
     *
     * @return the rule table spec
     */
    public TableSpec ruleTableSpec() {
        // This throws NoSuchElementException if the count table is not in the plan. Every constant
        // above lists its count table among its tables, and SYNCED_DIRECTORY yields the
        // user_attributes spec.
        return this.tables.stream().filter(spec -> spec.table().equals(this.countTable)).findFirst().orElseThrow();
    }
}
