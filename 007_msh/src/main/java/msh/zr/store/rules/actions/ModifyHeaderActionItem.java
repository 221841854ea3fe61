/*
 * Rule action that sets a header to a new value through HeaderReplaceActionDesc, unlike the
 * HeaderAddActionDesc of AddHeaderActionItem. A null name or value is stored as empty text, so the
 * display line never prints "null".
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.action.desc.HeaderReplaceActionDesc;
import msh.app.lib.action.iface.IActionDesc;

public record ModifyHeaderActionItem(String name, String value) implements PolicyRuleActionData {
	@JsonCreator
	public ModifyHeaderActionItem(@JsonProperty("name") String name, @JsonProperty("value") String value) {
		this.name = Objects.isNull(name) ? "" : name;
		this.value = Objects.isNull(value) ? "" : value;
	}

	@Override
	public String getDisplayName() {
		return "Modify header \"" + name + "\": \"" + value + "\"";
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new HeaderReplaceActionDesc(name, value);
	}
}
