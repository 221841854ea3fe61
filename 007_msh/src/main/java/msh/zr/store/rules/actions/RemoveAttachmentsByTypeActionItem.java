package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.action.desc.AttachRemoveTypeActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.lib.base.SearchPatternType;

/**
 * Holds a rule action that removes attachments whose type matches a pattern, builds its display
 * text and converts it to an AttachRemoveTypeActionDesc.
 */
public record RemoveAttachmentsByTypeActionItem(String type, SearchPatternType searchType)
		implements PolicyRuleActionData {

	/**
	 * A missing type becomes "" and a missing search type becomes WILDCARDS, so getDisplayName can
	 * call toStringDisplayable on a non-null value.
	 */
	@JsonCreator
	public RemoveAttachmentsByTypeActionItem(
			@JsonProperty("type") String type,
			@JsonProperty("searchType") SearchPatternType searchType) {
		this.type = Objects.isNull(type) ? "" : type;
		this.searchType = Objects.isNull(searchType) ? SearchPatternType.WILDCARDS : searchType;
	}

	@Override
	public String getDisplayName() {
		return "Remove attachments by type: \"" + type + "\" [" + searchType.toStringDisplayable() + "]";
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new AttachRemoveTypeActionDesc(type, searchType != null ? searchType : SearchPatternType.WILDCARDS);
	}
}
