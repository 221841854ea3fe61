package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.action.desc.AttachStripActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Holds a rule action that strips attachments, with a directory path, a template id and a
 * skipInline string. It converts them unchanged to an AttachStripActionDesc.
 */
public record StripAttachmentsActionItem(String dirPath, String templateId,
		String skipInline) implements PolicyRuleActionData {

	/**
	 * Each null field becomes "". SkipInline is kept as a string rather than a boolean and is
	 * passed through as given.
	 */
	@JsonCreator
	public StripAttachmentsActionItem(
			@JsonProperty("dirPath") String dirPath,
			@JsonProperty("templateId") String templateId,
			@JsonProperty("skipInline") String skipInline) {
		this.dirPath = Objects.isNull(dirPath) ? "" : dirPath;
		this.templateId = Objects.isNull(templateId) ? "" : templateId;
		this.skipInline = Objects.isNull(skipInline) ? "" : skipInline;
	}

	@Override
	@JsonIgnore
	public String getDisplayName() {
		// Only dirPath appears in the display text; templateId and skipInline are left out.
		return "Strip attachments - %s".formatted(dirPath);
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new AttachStripActionDesc(dirPath, templateId, skipInline);
	}
}
