/*
 * Turns a stored rule action, given as an action type and a JSON payload, into its typed action
 * record. The type picks a record class from a fixed table, and the caller's Jackson ObjectMapper
 * binds the JSON to that class, so each record's own JSON constructor applies its defaults. A type
 * with no table entry gives null instead of an object.
 */
package msh.zr.store.rules.actions;

import static java.util.Map.entry;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

@UtilityClass
public class ActionDataMapper {
	/**
	 * Built with Map.ofEntries, so the table is immutable and a repeated key would fail class
	 * initialisation. A new action type needs an entry here, or fromPayload returns null for it.
	 */
	private static final Map<PolicyRuleActionType, Class<? extends PolicyRuleActionData>> TYPES = Map.ofEntries(
			entry(PolicyRuleActionType.BLOCK_MESSAGE, BlockMessageActionItem.class),
			entry(PolicyRuleActionType.MODIFY_SUBJECT, ModifySubjectActionItem.class),
			entry(PolicyRuleActionType.REWRITE_SUBJECT, RewriteSubjectActionItem.class),
			entry(PolicyRuleActionType.CHANGE_MESSAGE_FORMAT, ChangeMessageFormatActionItem.class),
			entry(PolicyRuleActionType.ADD_RECIPIENT, AddRecipientActionItem.class),
			entry(PolicyRuleActionType.REMOVE_RECIPIENT, RemoveRecipientActionItem.class),
			entry(PolicyRuleActionType.MOVE_ALL_RECIPIENTS_TO_BCC, MoveAllRecipientsToBccActionItem.class),
			entry(PolicyRuleActionType.REMOVE_ATTACHMENTS_BY_NAME, RemoveAttachmentsByNameActionItem.class),
			entry(PolicyRuleActionType.REMOVE_ATTACHMENTS_BY_TYPE, RemoveAttachmentsByTypeActionItem.class),
			entry(PolicyRuleActionType.REMOVE_ATTACHMENTS_BY_SIZE, RemoveAttachmentsBySizeActionItem.class),
			entry(PolicyRuleActionType.COMPRESS_ATTACHMENTS, CompressAttachmentsActionItem.class),
			entry(PolicyRuleActionType.SAVE_ATTACHMENTS, SaveAttachmentsActionItem.class),
			entry(PolicyRuleActionType.STRIP_ATTACHMENTS, StripAttachmentsActionItem.class),
			entry(PolicyRuleActionType.ADD_ATTACHMENT, AttachAddActionItem.class),
			entry(PolicyRuleActionType.NEW_MESSAGE, NewMessageActionItem.class),
			entry(PolicyRuleActionType.FORWARD_MESSAGE, ForwardMessageActionItem.class),
			entry(PolicyRuleActionType.ADD_HEADER, AddHeaderActionItem.class),
			entry(PolicyRuleActionType.MODIFY_HEADER, ModifyHeaderActionItem.class),
			entry(PolicyRuleActionType.REMOVE_HEADERS, RemoveHeadersActionItem.class),
			entry(PolicyRuleActionType.RUN_EXECUTABLE, RunExecutableActionItem.class)
			);

	/**
	 * Lets Jackson's checked parse and binding exceptions escape without being declared, so
	 * malformed JSON reaches the caller as a thrown exception, not as null.
	 */
	@SneakyThrows
	public static PolicyRuleActionData fromPayload(PolicyRuleActionType type, String json, ObjectMapper objectMapper) {
		// The immutable map rejects a null key, so a null type throws here before the null check
		// is reached.
		Class<? extends PolicyRuleActionData> clazz = TYPES.get(type);

		if (clazz == null) {
			return null;
		}

		return objectMapper.readValue(json, clazz);
	}
}
