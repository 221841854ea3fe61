/*
 * Each constant carries a docs path relative to the docs root and an optional in-page anchor.
 * OnlineHelpLinks.url(ZrHelpPage) formats base URL, "docs", docs version and path with slashes
 * between them and a trailing slash, then appends "#" plus the anchor when it is non-null. For
 * example, ACCESS_CONTROL_ADD_USER yields
 * "<base>/docs/<version>/admin-panel/access-control/#add-user". The constants reach the UI through
 * OnlineHelpLinks.button, header and addToDialog.
 */
package msh.zr.web.help;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Every documentation page reachable from the application's help buttons.
 *
 * <p>The path is relative to the docs root. Pages with an {@code anchor} point at a
 * section inside a larger page.
 *
 * <p><b>Maintenance:</b> when a documentation page is added, removed or moved, update
 * the matching entry here. A stale path silently produces a link to a non-existent
 * docs page.
 */
@Getter
@RequiredArgsConstructor
public enum ZrHelpPage {

    /**
     * Uses the one-argument constructor, so the anchor is null and the URL ends in "intro/" with
     * no fragment.
     */
    INTRO("intro"),

    LOG_IN("admin-panel/log-in"),
    DASHBOARD("admin-panel/dashboard"),
    ACCESS_CONTROL("admin-panel/access-control"),

    BACKUP_RESTORE("admin-panel/backup-restore"),
    /**
     * Shares its path with ACCESS_CONTROL and differs only by the anchor. If the parent page
     * moves, both entries need the same new path.
     */
    ACCESS_CONTROL_ADD_USER("admin-panel/access-control", "add-user"),
    ACCESS_CONTROL_EDIT_AND_REMOVE("admin-panel/access-control", "edit-and-remove"),
    DIAGNOSTIC_LOGGING("admin-panel/diagnostic-logging"),
    RULES_PROCESSING("admin-panel/rules-processing"),
    DIRECTORY_SERVICE("admin-panel/directory-service"),
    DOMAINS("admin-panel/domains"),
    DOMAINS_USERS_AND_GROUPS("admin-panel/domains", "users-and-groups"),
    LICENSE("admin-panel/license"),
    LICENSE_DEMO_MODE("admin-panel/license", "demo-mode"),
    SERVER_CONFIG("admin-panel/server-config"),

    SERVERS("admin-panel/servers"),
    SERVERS_ADD_SERVER("admin-panel/servers", "add-server"),
    SERVERS_STATES("admin-panel/servers", "server-states"),
    SERVERS_VERSION_MISMATCH("admin-panel/servers", "version-mismatch"),
    SERVERS_SHARED_COUNTS("admin-panel/servers", "shared-counts"),

    MESSAGE_HISTORY("admin-panel/message-history"),
    SIGNATURE_POSITION("admin-panel/signature-position"),

    TEMPLATES("rules/templates"),
    TEMPLATES_CREATING("rules/templates", "creating-templates"),
    ATTACHMENTS("rules/attachments"),
    RULES_TESTER("rules/rules-tester"),
    RULES_TESTER_COMPOSE("rules/rules-tester", "test-message-compose"),

    POLICY_RULES("rules/policy-rules"),
    /**
     * Unlike ZrRulePage entries, these paths are written out in full from the docs root. They
     * repeat the "rules/policy-rules" prefix that ZrRuleDocs.POLICY also holds, so moving that
     * section means editing both enums.
     */
    POLICY_RULES_GROUPS("rules/policy-rules/groups"),
    POLICY_RULES_NEXT("rules/policy-rules/next"),
    POLICY_RULES_ACTIONS("rules/policy-rules/actions"),
    ACTION_ADD_ATTACHMENT("rules/policy-rules/actions/add-attachment"),
    ACTION_ADD_HEADER("rules/policy-rules/actions/add-header"),
    ACTION_ADD_RECIPIENT("rules/policy-rules/actions/add-recipient"),
    ACTION_BLOCK_MESSAGE("rules/policy-rules/actions/block-message"),
    ACTION_COMPRESS_ATTACHMENTS("rules/policy-rules/actions/compress-attachments"),
    ACTION_FORWARD_MESSAGE("rules/policy-rules/actions/forward-message"),
    ACTION_MODIFY_HEADER("rules/policy-rules/actions/modify-header"),
    ACTION_MODIFY_SUBJECT("rules/policy-rules/actions/modify-subject"),
    ACTION_MOVE_ALL_RECIPIENTS_TO_BCC("rules/policy-rules/actions/move-all-recipients-to-bcc"),
    ACTION_NEW_MESSAGE("rules/policy-rules/actions/new-message"),
    ACTION_REMOVE_ATTACHMENTS_BY_NAME("rules/policy-rules/actions/remove-attachments-by-name"),
    ACTION_REMOVE_ATTACHMENTS_BY_SIZE("rules/policy-rules/actions/remove-attachments-by-size"),
    ACTION_REMOVE_ATTACHMENTS_BY_TYPE("rules/policy-rules/actions/remove-attachments-by-type"),
    ACTION_REMOVE_HEADERS("rules/policy-rules/actions/remove-headers"),
    ACTION_REMOVE_RECIPIENT("rules/policy-rules/actions/remove-recipient"),
    ACTION_REWRITE_SUBJECT("rules/policy-rules/actions/rewrite-subject"),
    ACTION_CHANGE_MESSAGE_FORMAT("rules/policy-rules/actions/change-message-format"),
    ACTION_RUN_EXECUTABLE("rules/policy-rules/actions/run-executable"),
    ACTION_SAVE_ATTACHMENTS("rules/policy-rules/actions/save-attachments"),
    ACTION_STRIP_ATTACHMENTS("rules/policy-rules/actions/strip-attachments"),

    /**
     * Points at a page inside the section, not at "rules/signature-rules" itself, which is the
     * path ZrRuleDocs.SIGNATURE uses.
     */
    SIGNATURE_RULES("rules/signature-rules/sig-rules"),
    SIGNATURE_RULES_SIGNATURE("rules/signature-rules/signature"),
    SIGNATURE_RULES_POSITIONING("rules/signature-rules/positioning"),

    DISCLAIMER_RULES("rules/disclaimer-rules/disclaim-rules"),
    DISCLAIMER_RULES_DISCLAIMER("rules/disclaimer-rules/disclaimer"),
    DISCLAIMER_RULES_DUPLICATES("rules/disclaimer-rules/duplicates"),

    AUTORESPONDER_RULES("rules/autoresponder-rules/auto-rules"),
    AUTORESPONDER_RULES_AUTOREPLY("rules/autoresponder-rules/autoreply"),
    /**
     * Two anchors on the same autoreply page select its headers and attachments sections.
     */
    AUTORESPONDER_RULES_AUTOREPLY_HEADERS("rules/autoresponder-rules/autoreply", "headers"),
    AUTORESPONDER_RULES_AUTOREPLY_ATTACHMENTS("rules/autoresponder-rules/autoreply", "attachments"),
    AUTORESPONDER_RULES_PROTECTION("rules/autoresponder-rules/protection");

    /**
     * Written without a leading or trailing slash, because url() inserts the slash on both sides.
     * An extra slash would produce "//" in the link.
     */
    private final String path;

    /**
     * A null anchor means no fragment. An empty string would pass the null check and append a bare
     * "#".
     */
    private final String anchor;

    /**
     * Delegates to the two-argument constructor that Lombok generates for both final fields,
     * passing null as the anchor.
     */
    ZrHelpPage(String path) {
        this(path, null);
    }

}
