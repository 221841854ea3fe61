package msh.app.lib.variables;

import java.util.Objects;

import msh.app.lib.Message;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.variables.iface.IVariable;

/**
 * The {@code message:subject} variable: the decoded subject, empty when the message has none.
 */
public class MessageSubjectVar implements IVariable {

	@Override
	public String getName() {
		return "message:subject";
	}

	@Override
	public String proceed(Message message, ContentFormatType format, String variable) {
		return Objects.isNull(message) ? null : Objects.toString(message.getSubject(), "");
	}
}
