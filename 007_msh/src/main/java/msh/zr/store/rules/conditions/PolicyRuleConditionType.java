/*
 * Lists the rule condition kinds, each with a kebab-case key used for lookup and a readable label.
 * Lombok generates the getters and the two-argument constructor. fromValue turns a stored key back
 * into a constant.
 */
package msh.zr.store.rules.conditions;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum PolicyRuleConditionType {
    ALL_MESSAGES("all-messages", "All messages"),
    MESSAGE_SENDER("message-sender", "Message sender"),
    MESSAGE_RECIPIENT("message-recipient", "Message recipient"),
    MESSAGE_DIRECTION("message-direction", "Message direction"),
    MESSAGE_TYPE("message-type", "Message type"),
    MESSAGE_HEADER("message-header", "Message header"),
    MESSAGE_KEYWORDS("message-keywords", "Message subject or body contains"),
    MESSAGE_RECIPIENTS_COUNT("message-recipients-count", "Message recipients count"),
    MESSAGE_SIZE("message-size", "Message size"),
    MESSAGE_COUNT_BASED_ON_SENDER("message-count-based-on-sender", "Message count based on sender"),
    MESSAGE_COUNT_BASED_ON_RECIPIENT("message-count-based-on-recipient", "Message count based on recipient"),
    ATTACHMENT_NAME("attachment-name", "Attachment name"),
    ATTACHMENT_TYPE("attachment-type", "Attachment type"),
    ATTACHMENT_SIZE("attachment-size", "Attachment size"),
    ATTACHMENTS_COUNT("attachments-count", "Attachments count"),
    ARCHIVE_CONTENT("archive-content", "Archive content"),
    ATTACHMENT_ENCRYPTED("attachment-encrypted", "Attachment encrypted"),
    EXTERNAL_SCRIPT("external-script", "External script");

    /**
     * This is the key compared by fromValue, so two constants sharing a key would make only the
     * first reachable.
     */
    private final String value;
    private final String label;

    /**
     * Keys match exactly and case-sensitively, for example "message-size" gives MESSAGE_SIZE.
     * "Message-Size", an unknown key or null all fall back to ALL_MESSAGES instead of failing. The
     * search walks the constants in declaration order.
     */
    public static PolicyRuleConditionType fromValue(String value) {
        return Optional.ofNullable(value)
                .flatMap(v -> Arrays.stream(values()).filter(t -> Objects.equals(t.value, v)).findFirst())
                .orElse(ALL_MESSAGES);
    }
}
