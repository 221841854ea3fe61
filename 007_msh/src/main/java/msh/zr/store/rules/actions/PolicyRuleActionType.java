/*
 * Lists the kinds of policy rule action, pairing each stable string value with a readable label,
 * and maps a stored value back to its constant. Lombok generates getters for both fields and a
 * private all-args constructor, so the constants are the only instances.
 */
package msh.zr.store.rules.actions;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum PolicyRuleActionType {
	BLOCK_MESSAGE("block-message", "Block message"), /*
													 * Envelope
													 */
	NEW_MESSAGE("new-message", "New message"), /*
												 * Message
												 */
	FORWARD_MESSAGE("forward-message", "Forward message"), MODIFY_SUBJECT("modify-subject", "Modify subject"),
	REWRITE_SUBJECT("rewrite-subject", "Rewrite subject"), CHANGE_MESSAGE_FORMAT("change-message-format",
			"Change message format"), ADD_RECIPIENT("add-recipient", "Add recipient"),
	REMOVE_RECIPIENT("remove-recipient", "Remove recipient"),
	MOVE_ALL_RECIPIENTS_TO_BCC("move-all-recipients-to-bcc", "Move all recipients to BCC"),
	ADD_ATTACHMENT("add-attachment", "Add attachment"), /*
														 * Attachments
														 */
	SAVE_ATTACHMENTS("save-attachments", "Save attachments"), STRIP_ATTACHMENTS("strip-attachments",
			"Strip attachments"),
	COMPRESS_ATTACHMENTS("compress-attachments", "Compress attachments"), REMOVE_ATTACHMENTS_BY_NAME(
			"remove-attachments-by-name", "Remove attachments by name"),
	REMOVE_ATTACHMENTS_BY_TYPE("remove-attachments-by-type", "Remove attachments by type"),
	REMOVE_ATTACHMENTS_BY_SIZE("remove-attachments-by-size", "Remove attachments by size"), ADD_HEADER("add-header",
			"Add header"), /*
							 * Header
							 */
	MODIFY_HEADER("modify-header", "Modify header"), REMOVE_HEADERS("remove-headers",
			"Remove headers"), RUN_EXECUTABLE("run-executable", "Run executable"); /*
																					 * Other
																					 */

	private final String value;
	/**
	 * The value field is the key that fromValue matches; label is display text only.
	 */
	private final String label;

	/**
	 * Scans the constants in declaration order and compares each value with Objects.equals, so
	 * matching is exact and case-sensitive. Null or unmatched input falls back to MODIFY_SUBJECT:
	 * "remove-headers" gives REMOVE_HEADERS, but the label "Remove headers" or "" gives
	 * MODIFY_SUBJECT.
	 */
	public static PolicyRuleActionType fromValue(String value) {
		return Optional.ofNullable(value)
				.flatMap(v -> Arrays.stream(PolicyRuleActionType.values())
						.filter(t -> Objects.equals(t.value, v))
						.findFirst())
				.orElse(MODIFY_SUBJECT);
	}
}
