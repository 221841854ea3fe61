package msh.app.lib.attachments;

import java.io.Serializable;

import lombok.Builder;

/**
 * A file uploaded in the web admin that actions attach by id.
 */
@Builder
public record StoredAttachment(String id, String name, String fileName, String contentType, byte[] content)
		implements Serializable {
}
