/*
 * Holds a rule action that removes attachments whose file name matches a pattern, builds its
 * display text and converts it to an AttachRemoveNameActionDesc.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.action.desc.AttachRemoveNameActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.lib.base.SearchPatternType;

public record RemoveAttachmentsByNameActionItem(String filename, SearchPatternType searchType)
		implements PolicyRuleActionData {

	/**
	 * Jackson builds the record through this canonical constructor. A missing filename becomes ""
	 * and a missing search type becomes WILDCARDS, so neither field is null afterwards.
	 */
	@JsonCreator
	public RemoveAttachmentsByNameActionItem(
			@JsonProperty("filename") String filename,
			@JsonProperty("searchType") SearchPatternType searchType) {
		this.filename = Objects.isNull(filename) ? "" : filename;
		this.searchType = Objects.isNull(searchType) ? SearchPatternType.WILDCARDS : searchType;
	}

	@Override
	public String getDisplayName() {
		// For filename "*.exe" this yields the quoted name followed by the search type's
		// displayable text in brackets.
		return "Remove attachments by name: \"" + filename + "\" [" + searchType.toStringDisplayable() + "]";
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new AttachRemoveNameActionDesc(filename, searchType != null ? searchType : SearchPatternType.WILDCARDS);
	}

}
