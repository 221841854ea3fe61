/*
 * One attachment reference inside a new-message action, holding a stored id or a file path with
 * the same precedence as AttachAddActionItem. NewMessageActionItem converts each entry through
 * toMilterFile.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.FilePath;
import msh.app.lib.StoredAttachmentRef;
import msh.app.lib.iface.IFile;

import org.apache.commons.lang3.StringUtils;

public record AttachmentEntry(String attachmentId, String filePath) {
	@JsonCreator
	public AttachmentEntry(@JsonProperty("attachmentId") String attachmentId, @JsonProperty("filePath") String filePath) {
		this.attachmentId = Objects.isNull(attachmentId) ? "" : attachmentId;
		this.filePath = Objects.isNull(filePath) ? "" : filePath;
	}

	@JsonIgnore
	public boolean isStoredAttachment() {
		return StringUtils.isNotEmpty(attachmentId);
	}

	/**
	 * A non-empty id gives a StoredAttachmentRef; otherwise, for example an empty id with path
	 * "x.pdf" gives a FilePath for "x.pdf".
	 */
	public IFile toMilterFile() {
		if (isStoredAttachment()) {
			return new StoredAttachmentRef(attachmentId);
		}

		return new FilePath(filePath);
	}
}
