/*
 * Rule action that attaches either a stored attachment, named by id, or a file at a path. A
 * non-empty attachmentId takes precedence over filePath in both the display text and the milter
 * description, so filePath is used only when the id is null or empty.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.iface.IActionDesc;

import org.apache.commons.lang3.StringUtils;

public record AttachAddActionItem(String attachmentId, String filePath) implements PolicyRuleActionData {
	@JsonCreator
	public AttachAddActionItem(@JsonProperty("attachmentId") String attachmentId, @JsonProperty("filePath") String filePath) {
		this.attachmentId = Objects.isNull(attachmentId) ? "" : attachmentId;
		this.filePath = Objects.isNull(filePath) ? "" : filePath;
	}

	@JsonIgnore
	public boolean isStoredAttachment() {
		return StringUtils.isNotEmpty(attachmentId);
	}

	@Override
	@JsonIgnore
	public String getDisplayName() {
		return "Add attachment - %s".formatted(isStoredAttachment() ? attachmentId : filePath);
	}

	@Override
	public IActionDesc toMilterDesc() {
		if (isStoredAttachment()) {
			return AttachAddActionDesc.forStoredAttachment(attachmentId);
		}

		return new AttachAddActionDesc(filePath);
	}
}
