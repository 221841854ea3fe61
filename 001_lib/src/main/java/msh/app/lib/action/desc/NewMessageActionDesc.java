package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.FileCollection;
import msh.app.lib.MimeHeaderCollection;

/**
 * Sends a new message built from the template, with its own headers and attachments.
 */
@Getter
@Setter
public class NewMessageActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = -1480952270370566317L;

	private String from;

	private String to;

	private String cc;

	private String bcc;

	private String subject;

	private String templateId;

	private MimeHeaderCollection headers = new MimeHeaderCollection();

	private FileCollection attachments = new FileCollection();

	@Override
	public String getActionName() {
		return "New Message";
	}
}
