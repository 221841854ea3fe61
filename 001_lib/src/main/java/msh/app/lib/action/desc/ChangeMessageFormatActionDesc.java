/*
 * Holds the settings of a message-format-change action and shows them as a one-line summary. The
 * settings are the conversion direction and one options object for each direction, and each falls
 * back to a default when not given. Lombok generates the getters and setters. The display methods
 * delegate to getActionName and summary.
 */
package msh.app.lib.action.desc;

import java.io.Serial;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.format.HtmlToTextOptions;
import msh.app.lib.format.MessageFormatConvertType;
import msh.app.lib.format.TextToHtmlOptions;
import msh.app.lib.req.iface.IDescDisplayable;
import msh.lib.base.iface.IContext;

@Getter
@Setter
public class ChangeMessageFormatActionDesc extends ActionDescAdapter implements IDescDisplayable {

	@Serial
	private static final long serialVersionUID = 5184025871165302217L;

	private MessageFormatConvertType convertType = MessageFormatConvertType.TEXT_TO_HTML;

	private TextToHtmlOptions textToHtml = TextToHtmlOptions.defaults();

	private HtmlToTextOptions htmlToText = HtmlToTextOptions.defaults();

	public ChangeMessageFormatActionDesc() {
		super();
	}

	/**
	 * Any null argument falls back to the same default that the field initialisers use, so a
	 * constructed instance never starts with a null direction or options object.
	 */
	public ChangeMessageFormatActionDesc(MessageFormatConvertType convertType,
			TextToHtmlOptions textToHtml, HtmlToTextOptions htmlToText) {
		super();
		this.convertType = Objects.isNull(convertType) ? MessageFormatConvertType.TEXT_TO_HTML : convertType;
		this.textToHtml = Objects.isNull(textToHtml) ? TextToHtmlOptions.defaults() : textToHtml;
		this.htmlToText = Objects.isNull(htmlToText) ? HtmlToTextOptions.defaults() : htmlToText;
	}

	@Override
	public String getActionName() {
		return "Change Message Format";
	}

	/**
	 * Passes the current references to the constructor, so the copy shares this instance's option
	 * objects rather than getting new ones.
	 */
	@Override
	public ChangeMessageFormatActionDesc clone() throws CloneNotSupportedException {
		return new ChangeMessageFormatActionDesc(this.convertType, this.textToHtml, this.htmlToText);
	}

	@Override
	public String getDisplayName() {
		return getActionName();
	}

	@Override
	public String getDisplayValue(IContext context) {
		return summary();
	}

	/**
	 * Only the options for the chosen direction appear. Any direction other than TEXT_TO_HTML is
	 * shown as Html -> Text, with that direction's options summary inside the brackets.
	 */
	public String summary() {
		return this.convertType == MessageFormatConvertType.TEXT_TO_HTML
				? "Text -> Html [%s]".formatted(this.textToHtml.summary())
				: "Html -> Text [%s]".formatted(this.htmlToText.summary());
	}
}
