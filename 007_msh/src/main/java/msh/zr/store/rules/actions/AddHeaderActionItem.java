/*
 * Rule action that adds one message header, with a null name or value read as empty text; it gives
 * both a display line and a HeaderAddActionDesc for the milter.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.action.iface.IActionDesc;

public record AddHeaderActionItem(String name, String value) implements PolicyRuleActionData {
	@JsonCreator
	public AddHeaderActionItem(@JsonProperty("name") String name, @JsonProperty("value") String value) {
		// Defaulting nulls here keeps getDisplayName from printing "null" and the descriptor from
		// getting null.
		this.name = Objects.isNull(name) ? "" : name;
		this.value = Objects.isNull(value) ? "" : value;
	}

	@Override
	public String getDisplayName() {
		return "Add header \"" + name + "\": \"" + value + "\"";
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new HeaderAddActionDesc(name, value);
	}
}
