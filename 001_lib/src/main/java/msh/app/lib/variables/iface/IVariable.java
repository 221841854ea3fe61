package msh.app.lib.variables.iface;

import msh.app.lib.Message;
import msh.app.lib.templates.ContentFormatType;

/**
 * A template variable, or a family of variables sharing a name prefix such as {@code message}.
 */
public interface IVariable {

	String getName();

	/**
	 * The value of the variable for the message, or null when this variable does not know it.
	 *
	 * @param variable The part of the placeholder after this variable's name and ":", or the
	 *                 whole placeholder when it equals the name.
	 */
	String proceed(Message message, ContentFormatType format, String variable);
}
