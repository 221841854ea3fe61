package msh.zr.web.views.rulestester;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.rulestester.TestMessageProtection;

// The test message as plain strings, together with its headers, attachments and protection.
public record MessagePicture(
		int size,
		String from, String to, String cc, String bcc, String subject,
		String html, String text,
		MimeHeaderCollection headers,
		AttachmentCollection attachments,
		TestMessageProtection protection) {
}
