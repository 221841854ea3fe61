/*
 * Name and value of one extra header for NewMessageActionItem, with nulls turned into empty text
 * before they reach MimeHeader.of.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public record HeaderEntry(String name, String value) {
	@JsonCreator
	public HeaderEntry(@JsonProperty("name") String name, @JsonProperty("value") String value) {
		this.name = Objects.isNull(name) ? "" : name;
		this.value = Objects.isNull(value) ? "" : value;
	}
}
