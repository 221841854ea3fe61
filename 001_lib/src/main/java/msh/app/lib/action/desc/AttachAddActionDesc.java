package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.Getter;

import msh.app.lib.FilePath;
import msh.app.lib.StoredAttachmentRef;
import msh.app.lib.iface.IFile;

/**
 * Adds one file to the message: a file on disk or an attachment stored in the settings.
 */
@Getter
public class AttachAddActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = -5327796520913472620L;

	private final IFile file;

	public AttachAddActionDesc(String filePath) {
		this(new FilePath(filePath));
	}

	private AttachAddActionDesc(IFile file) {
		this.file = file;
	}

	public static AttachAddActionDesc forStoredAttachment(String attachmentId) {
		return new AttachAddActionDesc(new StoredAttachmentRef(attachmentId));
	}

	@Override
	public String getActionName() {
		return "Add Attachment";
	}
}
