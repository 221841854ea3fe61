package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.action.desc.HeaderRemoveActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.lib.base.SearchPatternType;

/**
 * Holds a rule action that removes message headers whose name matches a pattern, builds its
 * display text and converts it to a HeaderRemoveActionDesc.
 */
public record RemoveHeadersActionItem(String name, SearchPatternType searchPattern)
		implements PolicyRuleActionData {

	/**
	 * A missing name becomes "" and a missing pattern type becomes WILDCARDS, so neither field is
	 * null after construction.
	 */
	@JsonCreator
	public RemoveHeadersActionItem(
			@JsonProperty("name") String name,
			@JsonProperty("searchPattern") SearchPatternType searchPattern) {
		this.name = Objects.isNull(name) ? "" : name;
		this.searchPattern = Objects.isNull(searchPattern) ? SearchPatternType.WILDCARDS : searchPattern;
	}

	@Override
	public String getDisplayName() {
		return "Remove headers: \"" + name + "\" [" + searchPattern.toStringDisplayable() + "]";
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new HeaderRemoveActionDesc(name, searchPattern != null ? searchPattern : SearchPatternType.WILDCARDS);
	}
}
