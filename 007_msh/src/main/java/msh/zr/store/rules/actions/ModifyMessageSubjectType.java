/*
 * Subject edit modes, each with a hyphenated value string and a long label.
 * ModifySubjectActionItem passes the value string to the milter library's enum of the same name.
 */
package msh.zr.store.rules.actions;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ModifyMessageSubjectType {
	PREPEND_TEXT("prepend-text", "Use the original subject and prepend text to it"),
	APPEND_TEXT("append-text", "Use the original subject and append text to it"),
	USE_THIS("use-this", "Use this subject");

	private final String value;
	private final String label;

	/**
	 * Exact match on value; null or unmatched text falls back to PREPEND_TEXT.
	 */
	public static ModifyMessageSubjectType fromValue(String value) {
		return Optional.ofNullable(value)
			.flatMap(v -> Arrays.stream(values())
				.filter(t -> Objects.equals(t.value, v))
				.findFirst())
			.orElse(PREPEND_TEXT);
	}
}
