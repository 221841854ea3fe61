/*
 * Converts a change-message-format action description to and from XML. parse reads the type
 * attribute and two optional child elements, text-to-html and html-to-text, and uses each options
 * type's defaults when a child is absent. createElement always writes both children with every
 * attribute, so an element it produced is parsed back with all values present. Within a present
 * child, missing or unparsable numeric and boolean attributes take default values, while string
 * and enum attributes are passed on as read, as an empty string when missing.
 */
package msh.app.lib.xml.actions;

import java.util.Optional;

import msh.app.lib.action.desc.ChangeMessageFormatActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.format.FontSizeUnit;
import msh.app.lib.format.HtmlOutputStructure;
import msh.app.lib.format.HtmlToTextOptions;
import msh.app.lib.format.ImagesMode;
import msh.app.lib.format.InlineImagesMode;
import msh.app.lib.format.LinksMode;
import msh.app.lib.format.MessageFormatConvertType;
import msh.app.lib.format.TablesMode;
import msh.app.lib.format.TextAlignment;
import msh.app.lib.format.TextDirection;
import msh.app.lib.format.TextSource;
import msh.app.lib.format.TextToHtmlOptions;
import msh.app.lib.xml.iface.IActionDescXml;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangeMessageFormatActionDescXml implements IActionDescXml {
	private static final String NODE = "change-message-format";
	private static final String TYPE_ATTR = "type";
	private static final String TEXT_TO_HTML_NODE = "text-to-html";
	private static final String HTML_TO_TEXT_NODE = "html-to-text";

	@Override
	public String getNodeName() {
		return NODE;
	}

	@Override
	public IActionDesc parse(Element el) {
		// child uses getElementsByTagName, which searches all descendants and not only direct
		// children, and takes the first match in document order.
		Optional<Element> textToHtml = child(el, TEXT_TO_HTML_NODE);
		Optional<Element> htmlToText = child(el, HTML_TO_TEXT_NODE);
		return new ChangeMessageFormatActionDesc(
				MessageFormatConvertType.fromValue(el.getAttribute(TYPE_ATTR)),
				textToHtml.map(ChangeMessageFormatActionDescXml::textToHtml).orElseGet(TextToHtmlOptions::defaults),
				htmlToText.map(ChangeMessageFormatActionDescXml::htmlToText).orElseGet(HtmlToTextOptions::defaults));
	}

	@Override
	public Element createElement(Document doc, IActionDesc at) {
		// Returns null for any other description type, leaving that case to the caller.
		if (!(at instanceof ChangeMessageFormatActionDesc desc)) return null;
		Element node = doc.createElement(NODE);
		node.setAttribute(TYPE_ATTR, desc.getConvertType().value());

		TextToHtmlOptions text = desc.getTextToHtml();
		Element textNode = doc.createElement(TEXT_TO_HTML_NODE);
		textNode.setAttribute("font-face", text.fontFace());
		textNode.setAttribute("font-size", TextToHtmlOptions.formatNumber(text.fontSize()));
		textNode.setAttribute("font-size-unit", text.fontSizeUnit().value());
		textNode.setAttribute("text-color", text.textColor());
		textNode.setAttribute("background-color", text.backgroundColor());
		textNode.setAttribute("line-height", TextToHtmlOptions.formatNumber(text.lineHeight()));
		textNode.setAttribute("alignment", text.alignment().value());
		textNode.setAttribute("direction", text.direction().value());
		// Boolean.toString writes "true" or "false", which bool reads back with
		// Boolean.parseBoolean.
		textNode.setAttribute("auto-links", Boolean.toString(text.autoLinks()));
		textNode.setAttribute("link-color", text.linkColor());
		textNode.setAttribute("quoted-as-blockquote", Boolean.toString(text.quotedAsBlockquote()));
		textNode.setAttribute("preserve-whitespace", Boolean.toString(text.preserveWhitespace()));
		textNode.setAttribute("monospace", Boolean.toString(text.monospace()));
		textNode.setAttribute("style-signature", Boolean.toString(text.styleSignature()));
		textNode.setAttribute("output", text.outputStructure().value());
		node.appendChild(textNode);

		HtmlToTextOptions html = desc.getHtmlToText();
		Element htmlNode = doc.createElement(HTML_TO_TEXT_NODE);
		htmlNode.setAttribute("source", html.source().value());
		htmlNode.setAttribute("links", html.links().value());
		// Written as a decimal integer; htmlToText falls back to 0 when it is missing or not a
		// number.
		htmlNode.setAttribute("wrap-column", Integer.toString(html.wrapColumn()));
		htmlNode.setAttribute("tables", html.tables().value());
		htmlNode.setAttribute("images", html.images().value());
		htmlNode.setAttribute("inline-images", html.inlineImages().value());
		node.appendChild(htmlNode);
		return node;
	}

	private static TextToHtmlOptions textToHtml(Element el) {
		TextToHtmlOptions defaults = TextToHtmlOptions.defaults();
		return new TextToHtmlOptions(
				el.getAttribute("font-face"),
				NumberUtils.toDouble(el.getAttribute("font-size"), defaults.fontSize()),
				FontSizeUnit.fromValue(el.getAttribute("font-size-unit")),
				el.getAttribute("text-color"),
				el.getAttribute("background-color"),
				NumberUtils.toDouble(el.getAttribute("line-height"), defaults.lineHeight()),
				TextAlignment.fromValue(el.getAttribute("alignment")),
				TextDirection.fromValue(el.getAttribute("direction")),
				bool(el, "auto-links", defaults.autoLinks()),
				el.getAttribute("link-color"),
				bool(el, "quoted-as-blockquote", defaults.quotedAsBlockquote()),
				bool(el, "preserve-whitespace", defaults.preserveWhitespace()),
				bool(el, "monospace", defaults.monospace()),
				bool(el, "style-signature", defaults.styleSignature()),
				HtmlOutputStructure.fromValue(el.getAttribute("output")));
	}

	/**
	 * wrap-column falls back to 0 rather than to the value in HtmlToTextOptions.defaults(), so an
	 * html-to-text element without that attribute gets 0.
	 */
	private static HtmlToTextOptions htmlToText(Element el) {
		return new HtmlToTextOptions(
				TextSource.fromValue(el.getAttribute("source")),
				LinksMode.fromValue(el.getAttribute("links")),
				NumberUtils.toInt(el.getAttribute("wrap-column"), 0),
				TablesMode.fromValue(el.getAttribute("tables")),
				ImagesMode.fromValue(el.getAttribute("images")),
				InlineImagesMode.fromValue(el.getAttribute("inline-images")));
	}

	/**
	 * hasAttribute separates a missing attribute from a present one: only a missing attribute gets
	 * the default, while a present value such as "yes" is parsed as false.
	 */
	private static boolean bool(Element el, String name, boolean defaultValue) {
		return el.hasAttribute(name) ? Boolean.parseBoolean(el.getAttribute(name)) : defaultValue;
	}

	private static Optional<Element> child(Element el, String name) {
		NodeList children = el.getElementsByTagName(name);
		return children.getLength() > 0 ? Optional.of((Element) children.item(0)) : Optional.empty();
	}
}
