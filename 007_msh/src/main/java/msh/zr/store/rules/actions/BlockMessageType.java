/*
 * Block modes, each with a stored value string and a display label that BlockMessageActionItem
 * reads.
 */
package msh.zr.store.rules.actions;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum BlockMessageType {
	DISCARD("discard", "Discard"),
	REJECT("reject", "Reject"),
	TEMPFAIL("tempfail", "Tempfail"),
	CUSTOM("custom", "Custom");

	private final String value;
	private final String label;

	/**
	 * Case-sensitive exact match on value: "reject" gives REJECT, while "Reject", null or unknown
	 * text give DISCARD.
	 */
	public static BlockMessageType fromValue(String value) {
		return Optional.ofNullable(value)
			.flatMap(v -> Arrays.stream(values())
				.filter(t -> Objects.equals(t.value, v))
				.findFirst())
			.orElse(DISCARD);
	}
}
