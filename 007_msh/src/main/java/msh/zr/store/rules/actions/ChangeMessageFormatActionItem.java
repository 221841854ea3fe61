/*
 * Rule action that converts a message body between text and HTML, keeping option sets for both
 * directions whatever conversion is chosen. The JSON constructor fills each missing part with a
 * default (TEXT_TO_HTML and each options type's defaults()). The display line and the milter
 * description are built from the same kind of ChangeMessageFormatActionDesc, so they describe the
 * same settings.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.action.desc.ChangeMessageFormatActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.format.HtmlToTextOptions;
import msh.app.lib.format.MessageFormatConvertType;
import msh.app.lib.format.TextToHtmlOptions;

public record ChangeMessageFormatActionItem(MessageFormatConvertType convertType,
		TextToHtmlOptions textToHtml,
		HtmlToTextOptions htmlToText) implements PolicyRuleActionData {
	@JsonCreator
	public ChangeMessageFormatActionItem(@JsonProperty("convertType") MessageFormatConvertType convertType,
			@JsonProperty("textToHtml") TextToHtmlOptions textToHtml,
			@JsonProperty("htmlToText") HtmlToTextOptions htmlToText) {
		this.convertType = Objects.isNull(convertType) ? MessageFormatConvertType.TEXT_TO_HTML : convertType;
		this.textToHtml = Objects.isNull(textToHtml) ? TextToHtmlOptions.defaults() : textToHtml;
		this.htmlToText = Objects.isNull(htmlToText) ? HtmlToTextOptions.defaults() : htmlToText;
	}

	/**
	 * Passing all nulls sends the record through the constructor's defaults, giving the same
	 * result as binding a JSON payload of {}.
	 */
	public static ChangeMessageFormatActionItem defaults() {
		return new ChangeMessageFormatActionItem(null, null, null);
	}

	@Override
	@JsonIgnore
	public String getDisplayName() {
		return "Change message format - " + desc().summary();
	}

	@Override
	public IActionDesc toMilterDesc() {
		return desc();
	}

	/**
	 * Builds a new descriptor on every call; getDisplayName uses only its summary.
	 */
	private ChangeMessageFormatActionDesc desc() {
		return new ChangeMessageFormatActionDesc(convertType, textToHtml, htmlToText);
	}
}
