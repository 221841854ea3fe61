package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.action.desc.AttachSaveActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Holds a rule action that saves attachments to a directory path and converts it to an
 * AttachSaveActionDesc.
 */
public record SaveAttachmentsActionItem(String dirPath) implements PolicyRuleActionData {

	/**
	 * A null directory path becomes "", so both the display text and the action description
	 * receive a non-null string.
	 */
	@JsonCreator
	public SaveAttachmentsActionItem(
			@JsonProperty("dirPath") String dirPath) {
		this.dirPath = Objects.isNull(dirPath) ? "" : dirPath;
	}

	@Override
	@JsonIgnore
	public String getDisplayName() {
		return "Save attachments - %s".formatted(dirPath);
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new AttachSaveActionDesc(dirPath);
	}
}
