package msh.zr.web.views.attachments;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A stored attachment for the grid and the attachment pickers; the content stays in its file.
 */
@Getter
@ToString
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class StoredAttachmentItem {

	private String id;
	private String name;
	private String fileName;
	private String contentType;
	private long size;
}
