package msh.app.lib.iface;

import msh.app.lib.templates.ContentFormatType;

/**
 * Puts a rendered template into a message body of the given format.
 */
public interface ITemplateInserter {

	/**
	 * @return the body with the template in it
	 */
	String addTemplate(ContentFormatType format, String body, String template);
}
