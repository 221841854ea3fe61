package msh.app.lib.attachments;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The stored attachments of the settings, by id.
 */
public class StoredAttachmentCollection implements Serializable {

	@Serial
	private static final long serialVersionUID = -4752913346218093302L;

	private final Map<String, StoredAttachment> attachments = new LinkedHashMap<>();

	/**
	 * An attachment with the same id replaces the earlier one.
	 */
	public void putAttachment(StoredAttachment attachment) {
		attachments.put(attachment.id(), attachment);
	}

	public Optional<StoredAttachment> findById(String id) {
		return Optional.ofNullable(id).map(attachments::get);
	}
}
