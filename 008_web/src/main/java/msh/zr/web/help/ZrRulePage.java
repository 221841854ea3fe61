package msh.zr.web.help;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Documentation page of each step of the rule editors.
 *
 * <p>The path is relative to the section of a {@link ZrRuleDocs}.
 *
 * <p><b>Maintenance:</b> when a documentation page is added, removed or moved, update
 * the matching entry here. A stale path silently produces a link to a non-existent
 * docs page.
 */
@Getter
@RequiredArgsConstructor
public enum ZrRulePage {

    /**
     * These paths are shared by every ZrRuleDocs section, so each page must exist under all four
     * sections. A page missing from one section gives a dead link only for that rule kind.
     */
    NAME("name"),
    SCHEDULER("scheduler"),

    CONDITIONS("conditions"),
    /**
     * Each condition has its own page, nested under the conditions page.
     */
    CONDITION_ALL_MESSAGES("conditions/all-messages"),
    CONDITION_ATTACHMENT_NAME("conditions/attachment-name"),
    CONDITION_ATTACHMENT_SIZE("conditions/attachment-size"),
    CONDITION_ATTACHMENT_TYPE("conditions/attachment-type"),
    CONDITION_ATTACHMENTS_COUNT("conditions/attachments-count"),
    CONDITION_ARCHIVE_CONTENT("conditions/archive-content"),
    CONDITION_ATTACHMENT_ENCRYPTED("conditions/attachment-encrypted"),
    CONDITION_EXTERNAL_SCRIPT("conditions/external-script"),
    CONDITION_MESSAGE_COUNT_BASED_ON_RECIPIENT("conditions/message-count-based-on-recipient"),
    CONDITION_MESSAGE_COUNT_BASED_ON_SENDER("conditions/message-count-based-on-sender"),
    CONDITION_MESSAGE_DIRECTION("conditions/message-direction"),
    CONDITION_MESSAGE_HEADER("conditions/message-header"),
    CONDITION_MESSAGE_RECIPIENT("conditions/message-recipient"),
    CONDITION_MESSAGE_RECIPIENTS_COUNT("conditions/message-recipients-count"),
    CONDITION_MESSAGE_SENDER("conditions/message-sender"),
    CONDITION_MESSAGE_SIZE("conditions/message-size"),
    CONDITION_MESSAGE_SUBJECT_OR_BODY_CONTAINS("conditions/message-subject-or-body-contains"),
    CONDITION_MESSAGE_TYPE("conditions/message-type");

    /**
     * The path has no leading or trailing slash, because OnlineHelpLinks adds the separators.
     */
    private final String path;

}
