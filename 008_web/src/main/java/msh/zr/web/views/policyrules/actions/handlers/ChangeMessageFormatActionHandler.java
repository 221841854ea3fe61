/*
 * Builds and opens the settings dialog for a rule action that converts a message body between
 * plain text and Html, then hands the edited settings back through a callback. openDialog starts
 * from the existing item or the defaults and creates one control per option. Controls are grouped
 * into tabs, and every control is wired to a single update runnable that switches tabs by
 * direction, enables dependent controls, gates OK and re-renders a sample preview. OK builds a new
 * item from two suppliers that read the controls; Cancel only closes. Static helpers build
 * validated color fields with a synced native picker, combo boxes and tab layouts.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Input;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import msh.app.lib.format.FontSizeUnit;
import msh.app.lib.format.HtmlOutputStructure;
import msh.app.lib.format.HtmlToTextOptions;
import msh.app.lib.format.ImagesMode;
import msh.app.lib.format.InlineImagesMode;
import msh.app.lib.format.LinksMode;
import msh.app.lib.format.MessageFormatConvertType;
import msh.app.lib.format.MessageFormatTextConverter;
import msh.app.lib.format.TablesMode;
import msh.app.lib.format.TextAlignment;
import msh.app.lib.format.TextDirection;
import msh.app.lib.format.TextSource;
import msh.app.lib.format.TextToHtmlOptions;
import msh.zr.store.rules.actions.ChangeMessageFormatActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;
import msh.zr.web.service.HtmlTemplateSanitizer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

/**
 * Settings of the <b>Change message format</b> action: one dialog, tabs by meaning.
 * <p>
 * The tabs shown depend on the chosen direction (see {@code update} below). A <b>Preview</b> tab renders
 * a sample message live; it lives only in the dialog and is never stored.
 */
@Component
public class ChangeMessageFormatActionHandler extends JsonPayloadActionHandler<ChangeMessageFormatActionItem> {

	/**
	 * Used both as the dialog header and as the menu label.
	 */
	static final String TITLE = "Change message format";
	static final String DIRECTION_LABEL = "Convert the message body";

	static final String TAB_LOOK = "Look";
	static final String TAB_CONTENT = "Content";
	static final String TAB_OPTIONS = "Options";
	static final String TAB_PREVIEW = "Preview";

	static final String FONT_LABEL = "Font";
	static final String FONT_SIZE_LABEL = "Font size";
	static final String FONT_SIZE_UNIT_LABEL = "Unit";
	static final String TEXT_COLOR_LABEL = "Text color";
	static final String BACKGROUND_COLOR_LABEL = "Background color";
	static final String LINE_HEIGHT_LABEL = "Line height";
	static final String ALIGNMENT_LABEL = "Alignment";
	static final String DIRECTION_TEXT_LABEL = "Direction";

	static final String AUTO_LINKS_LABEL = "Convert URLs and email addresses to links";
	static final String LINK_COLOR_LABEL = "Link color";
	static final String QUOTES_LABEL = "Show quoted lines (starting with >) as quotes";
	static final String WHITESPACE_LABEL = "Keep spaces and line breaks (tables and reports stay aligned)";
	static final String MONOSPACE_LABEL = "Use a monospace font";
	static final String SIGNATURE_LABEL = "Show the signature (after the \"-- \" line) smaller and grey";
	static final String OUTPUT_LABEL = "The converted message carries";

	static final String SOURCE_LABEL = "Text of the converted message";
	static final String LINKS_LABEL = "Links";
	static final String WRAP_LABEL = "Wrap long lines";
	static final String WRAP_COLUMN_LABEL = "At column";
	static final String TABLES_LABEL = "Tables";
	static final String IMAGES_LABEL = "Images";
	static final String INLINE_IMAGES_LABEL = "Images embedded in the message";

	/**
	 * A plain-text sample with a URL, an email address, space-aligned columns, quotes at two
	 * levels and a signature after a "-- " line, so each Text → Html option has a visible effect
	 * in the preview.
	 */
	static final String SAMPLE_TEXT = "Hello Anna,\n\nthe report is ready: https://intranet.example.com/reports/42\nQuestions? Write to support@example.com.\n\nItem       Qty\nApples       3\nPears       12\n\n> Can you send the report today?\n> > Reminder from Monday\n\n-- \nJohn Smith\nACME Ltd.";
	/**
	 * An Html sample with a link, a table, a blockquote and a cid: inline image, matching the Html
	 * → Text options for links, tables, images and embedded images.
	 */
	static final String SAMPLE_HTML = "<p>Hello <b>Anna</b>,</p>"
			+ "<p>the report is <a href=\"https://intranet.example.com/r/42\">ready</a>.</p>"
			+ "<table><tr><th>Item</th><th>Qty</th></tr><tr><td>Apples</td><td>3</td></tr></table>"
			+ "<blockquote>Can you send the report today?</blockquote>"
			+ "<p><img src=\"cid:logo\" alt=\"ACME logo\"><br>John Smith</p>";

	static final String PREVIEW_ID = "wndDivPreviewHtml";
	static final String PREVIEW_NOTICE = "A sample message converted with these options.";
	static final String PREVIEW_NOTICE_HTML = "Mail clients show Html a little differently.";

	/** The default wrap column. */
	private static final int DEFAULT_WRAP_COLUMN = 76;

	// …… К О Н С Т Р У К Т О Р ……………………………………………………………………………………………………………………………………………………………………
	public ChangeMessageFormatActionHandler(final PolicyRuleActionDetailsRepository repository,
			final ObjectMapper objectMapper) {
		super(repository, objectMapper);
	}

	// …… R E A D I N G ………………………………………………………………………………………………………………………………………………………………………………………
	@Override
	public PolicyRuleActionType actionType() {
		// Ties this handler to the change-format action type.
		return PolicyRuleActionType.CHANGE_MESSAGE_FORMAT;
	}

	@Override
	public String menuLabel() {
		return TITLE;
	}

	@Override
	protected Class<ChangeMessageFormatActionItem> dataClass() {
		// The payload class the base handler works with for this action.
		return ChangeMessageFormatActionItem.class;
	}

	// …… D I A L O G ………………………………………………………………………………………………………………………………………………………………………………………
	@Override
	public void openDialog(final PolicyRuleActionData existing, final Consumer<PolicyRuleActionData> onSave) {
		// A null or differently typed existing payload fails the pattern match, so the dialog
		// opens on the defaults.
		ChangeMessageFormatActionItem item = existing instanceof ChangeMessageFormatActionItem current
				? current : ChangeMessageFormatActionItem.defaults();
		// Both option sets are loaded whatever the stored direction, so switching direction in the
		// dialog shows the other side's stored values, and OK writes both back.
		TextToHtmlOptions text = item.textToHtml();
		HtmlToTextOptions html = item.htmlToText();

		/* Окно */ Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle(TITLE);
		wndDialog.setWidth("640px");

		/* Radio */ RadioButtonGroup<MessageFormatConvertType> wndRadioDirection
				= new RadioButtonGroup<>(DIRECTION_LABEL);
		// Every conversion type is offered; the stored one is preselected just below.
		wndRadioDirection.setItems(MessageFormatConvertType.values());
		wndRadioDirection.setItemLabelGenerator(given -> given.displayName());
		wndRadioDirection.setValue(item.convertType());

		/* ComboBox */ ComboBox<String> wndComboBoxFontFace = new ComboBox<>(FONT_LABEL);
		wndComboBoxFontFace.setWidthFull();
		wndComboBoxFontFace.setItems(TextToHtmlOptions.FONT_FACES);
		// Font stacks that are not in the list are accepted as typed; a stored one is added to the items.
		wndComboBoxFontFace.setAllowCustomValue(true);
		// A typed value outside the list does not become the value by itself; this listener makes
		// it the value, so it reaches the options supplier and the non-blank check.
		wndComboBoxFontFace.addCustomValueSetListener(
				event -> wndComboBoxFontFace.setValue(event.getDetail()));
		// A stored face missing from the list is appended before setValue below, so the combo box
		// can show it as its value.
		if (!TextToHtmlOptions.FONT_FACES.contains(text.fontFace())) {
			wndComboBoxFontFace.setItems(Stream.concat(TextToHtmlOptions.FONT_FACES.stream(),
					Stream.of(text.fontFace())).toList());
		}
		wndComboBoxFontFace.setValue(text.fontFace());

		/* NumberField */ NumberField wndNumberFieldFontSize = new NumberField(FONT_SIZE_LABEL);
		// Font size range 6–72 in steps of 0.5; the OK check in update does not look at these
		// bounds.
		wndNumberFieldFontSize.setMin(6);
		wndNumberFieldFontSize.setMax(72);
		wndNumberFieldFontSize.setStep(0.5);
		wndNumberFieldFontSize.setStepButtonsVisible(true);
		wndNumberFieldFontSize.setWidth("160px");
		// An emptied size field reaches the options as 0, since the supplier replaces a null with
		// 0; line height is handled the same way.
		wndNumberFieldFontSize.setValue(text.fontSize());

		/* ComboBox */ ComboBox<FontSizeUnit> wndComboBoxFontSizeUnit = new ComboBox<>(FONT_SIZE_UNIT_LABEL);
		wndComboBoxFontSizeUnit.setItems(FontSizeUnit.values());
		wndComboBoxFontSizeUnit.setItemLabelGenerator(given -> given.displayName());
		wndComboBoxFontSizeUnit.setWidth("100px");
		wndComboBoxFontSizeUnit.setValue(text.fontSizeUnit());

		/* Layout */ HorizontalLayout wndLayoutFontSize = new HorizontalLayout(
				wndNumberFieldFontSize, wndComboBoxFontSizeUnit);
		wndLayoutFontSize.setPadding(false);

		/* TextField */ TextField wndTextFieldTextColor = colorField(TEXT_COLOR_LABEL, text.textColor(), false);
		/* TextField */ TextField wndTextFieldBackgroundColor
				= colorField(BACKGROUND_COLOR_LABEL, text.backgroundColor(), true);
		// Background and link color are built as optional, so a blank value stays valid; text
		// color is required.
		wndTextFieldBackgroundColor.setHelperText("Leave empty for no background");

		/* NumberField */ NumberField wndNumberFieldLineHeight = new NumberField(LINE_HEIGHT_LABEL);
		// Line height range 1–2 in steps of 0.05.
		wndNumberFieldLineHeight.setMin(1);
		wndNumberFieldLineHeight.setMax(2);
		wndNumberFieldLineHeight.setStep(0.05);
		wndNumberFieldLineHeight.setStepButtonsVisible(true);
		wndNumberFieldLineHeight.setWidth("160px");
		wndNumberFieldLineHeight.setValue(text.lineHeight());

		/* ComboBox */ ComboBox<TextAlignment> wndComboBoxAlignment
				= combo(ALIGNMENT_LABEL, TextAlignment.values(), text.alignment());
		wndComboBoxAlignment.setItemLabelGenerator(given -> given.displayName());
		/* ComboBox */ ComboBox<TextDirection> wndComboBoxDirection
				= combo(DIRECTION_TEXT_LABEL, TextDirection.values(), text.direction());
		wndComboBoxDirection.setItemLabelGenerator(given -> given.displayName());

		/* Checkbox */ Checkbox wndCheckboxAutoLinks = new Checkbox(AUTO_LINKS_LABEL, text.autoLinks());
		/* TextField */ TextField wndTextFieldLinkColor = colorField(LINK_COLOR_LABEL, text.linkColor(), true);
		wndTextFieldLinkColor.setHelperText("Leave empty for the mail client's link color");
		/* Checkbox */ Checkbox wndCheckboxQuotes = new Checkbox(QUOTES_LABEL, text.quotedAsBlockquote());
		/* Checkbox */ Checkbox wndCheckboxWhitespace = new Checkbox(WHITESPACE_LABEL, text.preserveWhitespace());
		/* Checkbox */ Checkbox wndCheckboxMonospace = new Checkbox(MONOSPACE_LABEL, text.monospace());
		/* Checkbox */ Checkbox wndCheckboxSignature = new Checkbox(SIGNATURE_LABEL, text.styleSignature());

		/* ComboBox */ ComboBox<HtmlOutputStructure> wndComboBoxOutput
				= combo(OUTPUT_LABEL, HtmlOutputStructure.values(), text.outputStructure());
		wndComboBoxOutput.setItemLabelGenerator(given -> given.displayName());
		wndComboBoxOutput.setHelperText(
				"Html + Text keeps the original text for text-only mail clients and spam filters");

		/* ComboBox */ ComboBox<TextSource> wndComboBoxSource = combo(SOURCE_LABEL, TextSource.values(), html.source());
		wndComboBoxSource.setItemLabelGenerator(given -> given.displayName());
		wndComboBoxSource.setHelperText("Most Html messages already carry a text version written by the sender");

		/* ComboBox */ ComboBox<LinksMode> wndComboBoxLinks = combo(LINKS_LABEL, LinksMode.values(), html.links());
		wndComboBoxLinks.setItemLabelGenerator(given -> given.displayName());
		/* Checkbox */ Checkbox wndCheckboxWrap = new Checkbox(WRAP_LABEL, html.wrapColumn() > 0);
		/* NumberField */ NumberField wndNumberFieldWrapColumn = new NumberField(WRAP_COLUMN_LABEL);
		// Wrap column range 40–998.
		wndNumberFieldWrapColumn.setMin(40);
		wndNumberFieldWrapColumn.setMax(998);
		wndNumberFieldWrapColumn.setStep(1);
		wndNumberFieldWrapColumn.setStepButtonsVisible(true);
		wndNumberFieldWrapColumn.setWidth("160px");
		// A stored column of 0 means no wrapping: the checkbox starts unchecked and the field
		// shows 76, so checking it starts from the default. A stored 100 gives a checked box with
		// 100.
		wndNumberFieldWrapColumn.setValue((double) (html.wrapColumn() > 0 ? html.wrapColumn() : DEFAULT_WRAP_COLUMN));
		/* ComboBox */ ComboBox<TablesMode> wndComboBoxTables = combo(TABLES_LABEL, TablesMode.values(), html.tables());
		wndComboBoxTables.setItemLabelGenerator(given -> given.displayName());
		/* ComboBox */ ComboBox<ImagesMode> wndComboBoxImages
				= combo(IMAGES_LABEL, ImagesMode.values(), html.images());
		wndComboBoxImages.setItemLabelGenerator(given -> given.displayName());
		/* ComboBox */ ComboBox<InlineImagesMode> wndComboBoxInlineImages
				= combo(INLINE_IMAGES_LABEL, InlineImagesMode.values(), html.inlineImages());
		wndComboBoxInlineImages.setItemLabelGenerator(given -> given.displayName());

		/* DIV */ Div wndDivPreviewHtml = new Div();
		wndDivPreviewHtml.setId("wndDivPreviewHtml");
		wndDivPreviewHtml.setWidthFull();
		// A fixed white background and black text keep the rendered sample readable whatever the
		// app theme; taller content scrolls inside 320px.
		wndDivPreviewHtml.getStyle().set("border", "1px solid var(--vaadin-border-color, #c2c2cc)")
				.set("border-radius", "var(--vaadin-radius-m, 8px)").set("padding", "12px")
				.set("background", "#ffffff")
				.set("color", "#000000")
				.set("box-sizing", "border-box")
				.set("max-height", "320px")
				.set("overflow", "auto");

		/* Pre */ Pre wndPreText = new Pre();
		wndPreText.setWidthFull();
		// pre-wrap keeps the converted text's spaces and line breaks but wraps long lines inside
		// the box.
		wndPreText.getStyle().set("border", "1px solid var(--vaadin-border-color, #c2c2cc)")
				.set("border-radius", "var(--vaadin-radius-m, 8px)").set("padding", "12px").set("margin", "0")
				.set("box-sizing", "border-box")
				.set("max-height", "320px")
				.set("overflow", "auto")
				.set("white-space", "pre-wrap");
		/* Вкладки */ TabSheet wndTabSheet = new TabSheet();
		wndTabSheet.setWidthFull();
		/* Вкладка */ Tab wndTabLook = wndTabSheet.add(TAB_LOOK,
				buildTab(wndComboBoxFontFace, wndLayoutFontSize,
						colorRow(wndTextFieldTextColor), colorRow(wndTextFieldBackgroundColor),
						wndNumberFieldLineHeight, wndComboBoxAlignment, wndComboBoxDirection));
		/* Вкладка */ Tab wndTabContent = wndTabSheet.add(TAB_CONTENT,
				buildTab(wndCheckboxAutoLinks, colorRow(wndTextFieldLinkColor),
						wndCheckboxQuotes, wndCheckboxWhitespace, wndCheckboxMonospace, wndCheckboxSignature,
						wndComboBoxOutput));
		/* Вкладка */ Tab wndTabOptions = wndTabSheet.add(TAB_OPTIONS,
				buildTab(wndComboBoxSource, wndComboBoxLinks,
						wndCheckboxWrap, wndNumberFieldWrapColumn,
						wndComboBoxTables, wndComboBoxImages, wndComboBoxInlineImages));
		/* Span */ Span wndSpanPreviewNotice;
		// The Preview tab stays visible in both directions, so its handle is not kept; the notice
		// span is captured here so update can change its text.
		wndTabSheet.add(TAB_PREVIEW, buildTab(wndSpanPreviewNotice = previewNotice(),
				wndDivPreviewHtml, wndPreText));

		// …… О Ж И В Л Е Н И Е …………………………………………………………………………………………………………………………………………………………………………
		// ⚙ OK
		//
		/* Кнопка */ Button wndButtonOk = new Button("OK");
		// Created before update is defined, because update enables or disables it.
		wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

		// Collects the «Text → Html» options from the controls
		//
		Supplier<TextToHtmlOptions> textToHtmlOptions = () -> new TextToHtmlOptions(
				Optional.ofNullable(wndComboBoxFontFace.getValue()).orElse(""),
				Optional.ofNullable(wndNumberFieldFontSize.getValue()).orElse(0.),
				wndComboBoxFontSizeUnit.getValue(),
				wndTextFieldTextColor.getValue(), wndTextFieldBackgroundColor.getValue(),
				Optional.ofNullable(wndNumberFieldLineHeight.getValue()).orElse(0.),
				wndComboBoxAlignment.getValue(), wndComboBoxDirection.getValue(),
				wndCheckboxAutoLinks.getValue(), wndTextFieldLinkColor.getValue(),
				wndCheckboxQuotes.getValue(), wndCheckboxWhitespace.getValue(), wndCheckboxMonospace.getValue(),
				wndCheckboxSignature.getValue(), wndComboBoxOutput.getValue());

		// Collects the «Html → Text» options from the controls; an unchecked wrap gives column 0
		//
		Supplier<HtmlToTextOptions> htmlToTextOptions = () -> new HtmlToTextOptions(
				wndComboBoxSource.getValue(), wndComboBoxLinks.getValue(),
				wndCheckboxWrap.getValue() ? (int) Math.round(Optional.ofNullable(
						wndNumberFieldWrapColumn.getValue()).orElse((double) DEFAULT_WRAP_COLUMN)) : 0,
				wndComboBoxTables.getValue(), wndComboBoxImages.getValue(), wndComboBoxInlineImages.getValue());

		// Updates the tabs, the dependent controls, the OK button and the preview
		//
		Runnable update = () -> {
			/* boolean */ var textToHtml = wndRadioDirection.getValue() != MessageFormatConvertType.HTML_TO_TEXT;
			//
			// … … tabs by direction
			//
			wndTabLook.setVisible(textToHtml);
			// Look and Content hold the Text → Html options, Options holds Html → Text. Any value
			// other than HTML_TO_TEXT, including no selection, counts as Text → Html.
			wndTabContent.setVisible(textToHtml);
			wndTabOptions.setVisible(!textToHtml);
			// A tab hidden by the switch could stay selected, so the selection moves to the first
			// tab of the current direction.
			if (textToHtml && wndTabSheet.getSelectedTab() == wndTabOptions) {
				wndTabSheet.setSelectedTab(wndTabLook);
			}
			if (!textToHtml && (wndTabSheet.getSelectedTab() == wndTabLook
					|| wndTabSheet.getSelectedTab() == wndTabContent)) {
				wndTabSheet.setSelectedTab(wndTabOptions);
			}
			//
			// …… dependent controls
			//
			wndTextFieldLinkColor.setEnabled(wndCheckboxAutoLinks.getValue());
			// The row holds the field and its picker, so disabling it disables the picker as well.
			wndTextFieldLinkColor.getParent()
					.ifPresent(row -> row.getElement().setEnabled(wndCheckboxAutoLinks.getValue()));
			// A monospace font overrides the face, so the face is disabled; its value is still
			// collected and stored.
			wndComboBoxFontFace.setEnabled(!wndCheckboxMonospace.getValue());
			// When wrap is unchecked the supplier writes column 0 whatever this field holds. When
			// it is checked, an empty field gives 76 and 80.4 rounds to 80.
			wndNumberFieldWrapColumn.setEnabled(wndCheckboxWrap.getValue());
			//
			// …… OK button and preview
			//
			/* boolean */ var colorsValid = Stream.of(wndTextFieldTextColor, wndTextFieldBackgroundColor,
					wndTextFieldLinkColor).allMatch(field -> !field.isInvalid());
			/* boolean */ var valid = !textToHtml
					|| colorsValid && Optional.ofNullable(wndComboBoxFontFace.getValue())
							.filter(value -> !value.isBlank()).isPresent();
			// Html → Text is always accepted. Text → Html needs all three color fields free of the
			// invalid mark, even the disabled link color, plus a non-blank font face. A blank face
			// therefore disables OK and stops the preview from refreshing.
			wndButtonOk.setEnabled(valid);
			// Only one preview surface is shown: the rendered Html div or the plain-text block.
			wndDivPreviewHtml.setVisible(textToHtml);
			// The Html caveat about mail client rendering is appended only in the Text → Html
			// direction.
			wndSpanPreviewNotice.setText(textToHtml ? PREVIEW_NOTICE + " " + PREVIEW_NOTICE_HTML : PREVIEW_NOTICE);
			wndPreText.setVisible(!textToHtml);
			// The Html preview is rebuilt only for valid settings, so invalid input leaves the
			// last valid render in place.
			if (textToHtml && valid) {
				/* Документ */ Document document = Jsoup.parse(
						MessageFormatTextConverter.textToHtml(SAMPLE_TEXT, textToHtmlOptions.get()));
				// Only the body's inner Html is taken from the parsed converter output, and it is
				// passed through the sanitizer before being set as the div's innerHTML.
				wndDivPreviewHtml.getElement().setProperty("innerHTML",
						new HtmlTemplateSanitizer().sanitize(document.body().html()));
			}
			if (!textToHtml) {
				// setText shows the converted text literally; it is recomputed on every change.
				wndPreText.setText(MessageFormatTextConverter.htmlToText(SAMPLE_HTML, htmlToTextOptions.get()));
			}
		};
		// Every value control triggers the same update. Color fields run in eager mode, so update
		// fires on each keystroke. Their validation listener was registered in colorField, earlier
		// than this one, so isInvalid is already current when update reads it.
		Stream.<HasValue<?, ?>>of(wndRadioDirection, wndComboBoxFontFace, wndNumberFieldFontSize,
				wndComboBoxFontSizeUnit,
				wndTextFieldTextColor, wndTextFieldBackgroundColor, wndNumberFieldLineHeight,
				wndComboBoxAlignment, wndComboBoxDirection,
				wndCheckboxAutoLinks, wndTextFieldLinkColor, wndCheckboxQuotes, wndCheckboxWhitespace,
				wndCheckboxMonospace, wndCheckboxSignature, wndComboBoxOutput,
				wndComboBoxSource, wndComboBoxLinks, wndCheckboxWrap, wndNumberFieldWrapColumn,
				wndComboBoxTables, wndComboBoxImages, wndComboBoxInlineImages)
				.forEach(field -> field.addValueChangeListener(
						event -> update.run()));
		// A first run applies tab visibility, enabled states, the OK state and the preview to the
		// loaded values before the dialog opens.
		update.run();

		// …… К Н О П К И
		//
		wndButtonOk.addClickListener(event -> {
			// The item carries the chosen direction and both option sets, so the settings for the
			// inactive direction are saved too; onSave runs before the dialog closes.
			onSave.accept(new ChangeMessageFormatActionItem(wndRadioDirection.getValue(),
					textToHtmlOptions.get(), htmlToTextOptions.get()));
			wndDialog.close();
		});

		// …… П О Р Я Д О К
		//
		/* Layout */ VerticalLayout wndLayoutContent = new VerticalLayout(wndRadioDirection, wndTabSheet);
		wndLayoutContent.setPadding(false);
		wndLayoutContent.setSpacing(false);
		// The direction choice sits above the tabs, without padding or spacing.
		wndDialog.add(wndLayoutContent);
		/* Кнопка */ Button wndButtonCancel = new Button("Cancel",
				event -> wndDialog.close());
		// Cancel discards all edits: onSave is never called.
		wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

		// Attaches the help link for this action's page before the dialog opens.
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_CHANGE_MESSAGE_FORMAT);
		wndDialog.open();
	}

	/** A color field: <i>value as the user typed</i>, an invalid input is highlighted immediately. */
	private static TextField colorField(final String label, final String value, final boolean optional) {
		/* TextField */ TextField wndTextField = new TextField(label);
		wndTextField.setWidth("300px");
		wndTextField.setPlaceholder(optional ? "None" : "#000000");
		wndTextField.setValueChangeMode(ValueChangeMode.EAGER);
		// A null stored color is shown as an empty field.
		wndTextField.setValue(Optional.ofNullable(value).orElse(""));
		// The validation rule in the listener below: a required field is invalid unless
		// TextToHtmlOptions.isColor accepts the value, and an optional one is also accepted when
		// blank. The check runs only on change, so the value set above is first checked when the
		// user edits it.
		wndTextField.setErrorMessage("Use a color like #1F3864");
		wndTextField.addValueChangeListener(
				event -> wndTextField.setInvalid(
						(!optional || !event.getValue().isBlank())
						&& !TextToHtmlOptions.isColor(event.getValue())));
		return wndTextField;
	}

	/** A color field with a color picker next to it that follows the typed value. */
	private static HorizontalLayout colorRow(final TextField wndTextField) {
		// …… “Нативный”	браузерный	ввод	цвета
		//
		/* Input */ Input wndInputPicker;
		// Eager mode sends the picker's value on every change, not only on blur.
		wndInputPicker = new Input(ValueChangeMode.EAGER);
		wndInputPicker.setType("color");
		wndInputPicker.getStyle()
				.set("width", "40px")
				.set("height", "36px")
				.set("padding", "0")
				.set("border", "none")
				.set("background", "none")
				.set("cursor", "pointer");
		/* Лямбда */ Runnable syncPicker = () -> {
			/* Optional */ Optional<String> color = TextToHtmlOptions.color(wndTextField.getValue());
			// Only a value that TextToHtmlOptions.color accepts moves the picker, after fullHex
			// widens it to six digits.
			color.map(ChangeMessageFormatActionHandler::fullHex).ifPresent(wndInputPicker::setValue);
			// With no usable color the picker keeps its last value but is dimmed to 0.25 opacity.
			wndInputPicker.getStyle().set("opacity", color.isPresent() ? "1" : "0.25");
		};
		// Syncs the picker to the initial field value before any change happens.
		syncPicker.run();
		wndTextField.addValueChangeListener(
				event -> syncPicker.run());
		wndInputPicker.addValueChangeListener(
				event -> {
					// Only user picks are copied into the field. The picker value set by
					// syncPicker comes from the server, so it does not write back. A pick of
					// #1f3864 puts #1F3864 in the field, and the field's listener then sets the
					// same color back into the picker.
					if (event.isFromClient() && TextToHtmlOptions.isColor(event.getValue())) {
						wndTextField.setValue(event.getValue().toUpperCase());
					}
				});
		// The picker takes the field's enabled state when the field's value changes; a disabled row
		// disables it as well.
		wndTextField.addValueChangeListener(
				event -> wndInputPicker.setEnabled(wndTextField.isEnabled()));
		/* Layout */ HorizontalLayout wndLayout = new HorizontalLayout(wndTextField, wndInputPicker);
		wndLayout.setPadding(false);
		// Baseline alignment lines the picker up with the text field's input rather than its
		// label.
		wndLayout.setAlignItems(FlexComponent.Alignment.BASELINE);
		return wndLayout;
	}

	/** `#1f2` to `#11ff22` — the picker wants six digits. */
	private static String fullHex(final String hex) {
		String r;

		// "#1f2" becomes "#11ff22". Any other length passes through unchanged, and the result is
		// always lower case, so "#1F3864" becomes "#1f3864".
		r = hex.length() == 4
				? "#" + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2) + hex.charAt(3) + hex.charAt(3)
				: hex;
		return r.toLowerCase();
	}

	// …… О Ф О Р М Л Е Н И Е …………………………………………………………………………………………………………………………………………………………………………
	/** The caption above the preview. */
	private static Span previewNotice() {
		/* Span */ Span wndSpan = new Span(PREVIEW_NOTICE);
		// Uses the theme's small font size when the variable is defined, otherwise 13px.
		wndSpan.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");
		return wndSpan;
	}

	/** A full-width combo box with the given items and value. */
	private static <T> ComboBox<T> combo(final String label, final T[] items, final T value) {
		/* ComboBox */ ComboBox<T> wndComboBox = new ComboBox<>(label);
		wndComboBox.setWidthFull();
		wndComboBox.setItems(items);
		// The value is set after the items, so the preselected entry is one of the listed ones.
		wndComboBox.setValue(value);
		return wndComboBox;
	}

	/** A tab page without padding and spacing. */
	private static VerticalLayout buildTab(final com.vaadin.flow.component.Component... components) {
		/* Layout */ VerticalLayout wndLayout = new VerticalLayout(components);
		wndLayout.setPadding(false);
		// Spacing is turned off as well, so the fields on each tab sit close together.
		wndLayout.setSpacing(false);
		return wndLayout;
	}
}
