/*
 * Turns a stored condition payload into its typed record. The condition type selects a record
 * class from a fixed lookup table, and Jackson deserializes the JSON into that class, whose own
 * creators then apply defaults. Callers supply the ObjectMapper, so its configuration governs
 * parsing.
 */
package msh.zr.store.rules.conditions;

import static java.util.Map.entry;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

@UtilityClass
public class ConditionDataMapper {

    /**
     * Immutable table with one entry per supported condition type. Map.ofEntries throws on
     * duplicate keys at class initialization, so each type maps to exactly one record class;
     * adding a condition needs a new entry here.
     */
    private static final Map<PolicyRuleConditionType, Class<? extends PolicyRuleConditionData>> TYPES = Map.ofEntries(
            entry(PolicyRuleConditionType.ALL_MESSAGES, AllMessagesConditionItem.class),
            entry(PolicyRuleConditionType.MESSAGE_SENDER, MessageSenderConditionItem.class),
            entry(PolicyRuleConditionType.MESSAGE_RECIPIENT, MessageRecipientConditionItem.class),
            entry(PolicyRuleConditionType.MESSAGE_DIRECTION, MessageDirectionConditionItem.class),
            entry(PolicyRuleConditionType.MESSAGE_TYPE, MessageTypeConditionItem.class),
            entry(PolicyRuleConditionType.MESSAGE_HEADER, MessageHeaderConditionItem.class),
            entry(PolicyRuleConditionType.MESSAGE_KEYWORDS, MessageKeywordSearchingConditionItem.class),
            entry(PolicyRuleConditionType.MESSAGE_RECIPIENTS_COUNT, MessageRecipientsCountConditionItem.class),
            entry(PolicyRuleConditionType.MESSAGE_SIZE, MessageSizeConditionItem.class),
            entry(PolicyRuleConditionType.MESSAGE_COUNT_BASED_ON_SENDER, MessageCountBasedOnSenderConditionItem.class),
            entry(PolicyRuleConditionType.MESSAGE_COUNT_BASED_ON_RECIPIENT, MessageCountBasedOnRecipientConditionItem.class),
            entry(PolicyRuleConditionType.ATTACHMENT_NAME, AttachmentNameConditionItem.class),
            entry(PolicyRuleConditionType.ATTACHMENT_TYPE, AttachmentTypeConditionItem.class),
            entry(PolicyRuleConditionType.ATTACHMENT_SIZE, AttachmentSizeConditionItem.class),
            entry(PolicyRuleConditionType.ATTACHMENTS_COUNT, AttachmentsCountConditionItem.class),
            entry(PolicyRuleConditionType.ARCHIVE_CONTENT, ArchiveContentConditionItem.class),
            entry(PolicyRuleConditionType.ATTACHMENT_ENCRYPTED, AttachmentEncryptedConditionItem.class),
            entry(PolicyRuleConditionType.EXTERNAL_SCRIPT, ExternalScriptConditionItem.class)
    );

    /**
     * SneakyThrows lets the checked Jackson exceptions from readValue propagate without being
     * declared, so malformed JSON surfaces as an exception rather than as null.
     */
    @SneakyThrows
    public static PolicyRuleConditionData fromPayload(PolicyRuleConditionType type, String json, ObjectMapper objectMapper) {
        // A null type throws NullPointerException here, because maps built by Map.ofEntries reject
        // null lookups.
        Class<? extends PolicyRuleConditionData> clazz = TYPES.get(type);
        // A type with no table entry yields null, so callers must handle a missing result.
        if (clazz == null) {
            return null;
        }
        return objectMapper.readValue(json, clazz);
    }

}
