package msh.app.lib.action.template;

import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;

import msh.app.lib.iface.ITemplateInserter;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.app.lib.variables.VariablesParser;

/**
 * Renders the text body of a template and inserts it into a plain-text message body.
 */
@AllArgsConstructor
public class TextTemplateProcessor {

	private final Template template;

	private final ITemplateInserter templateInserter;

	/**
	 * A template without text body leaves the body unchanged.
	 */
	public String prepare(String text, VariablesParser variablesParser) {
		final var content = Optional.ofNullable(template.text()).map(Template.TemplateBody::content).orElse("");
		if (content.isBlank()) {
			return text;
		}
		final var rendered = variablesParser.proceed(content, ContentFormatType.TEXT);
		return templateInserter.addTemplate(ContentFormatType.TEXT, Objects.toString(text, ""), rendered);
	}
}
