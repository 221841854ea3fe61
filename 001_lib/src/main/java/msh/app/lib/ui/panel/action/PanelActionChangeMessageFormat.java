/*
 * Edits the description of an action that converts a message body between plain text and Html: two
 * radio buttons pick the direction, and each direction has its own option set. The constructor
 * builds a direction row and a CardLayout panel with one tabbed card per direction. It then copies
 * the stored description into the widgets, attaches listeners and clears the loading flag. After
 * that, every widget change runs updateControlsState, which shows the card for the chosen
 * direction, enables dependent controls, renders a preview of fixed sample content through
 * MessageFormatTextConverter and reports whether OK may be pressed. getDesc builds a new
 * description from the widgets and always keeps both option sets, whatever the direction.
 */
package msh.app.lib.ui.panel.action;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.Serial;
import java.util.Objects;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import msh.app.lib.action.desc.ChangeMessageFormatActionDesc;
import msh.app.lib.action.iface.IActionDesc;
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
import msh.app.lib.ui.DescPanelEvent;
import msh.app.lib.ui.panel.AbstractDescPanel;
import msh.app.lib.ui.panel.VerticalForm;
import msh.lib.base.iface.IContext;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;

/**
 * Action panel: converts the message body between plain text and Html.
 * <p>
 * The radio buttons pick the direction; each direction has its own card of
 * option tabs with a live preview.
 */
public class PanelActionChangeMessageFormat extends AbstractDescPanel<IActionDesc> {

	@Serial
	private static final long serialVersionUID = 1873390125641708843L;
	// Card keys
	static final String CARD_TEXT_TO_HTML = "text-to-html";
	/**
	 * updateControlsState passes these keys to CardLayout.show, so they must match the names the
	 * two cards were added under in the constructor.
	 */
	static final String CARD_HTML_TO_TEXT = "html-to-text";
	// Tab titles
	static final String TAB_LOOK = "Look";
	static final String TAB_CONTENT = "Content";
	static final String TAB_OPTIONS = "Options";
	/**
	 * Both cards use this title, each for its own preview tab.
	 */
	static final String TAB_PREVIEW = "Preview";
	// Sample text of the preview: links, an address, a table, nested quotes
	// and a signature after the "-- " line.
	static final String SAMPLE_TEXT = """
			Hello Anna,

			the report is ready: https://intranet.example.com/reports/42
			Questions? Write to support@example.com.

			Item       Qty
			Apples       3
			Pears       12

			> Can you send the report today?
			> > Reminder from Monday

			--\s
			John Smith
			ACME Ltd.""";
	// Sample Html of the preview, with a picture
	static final String SAMPLE_HTML = "<p>Hello <b>Anna</b>,</p>"
			+ "<p>the report is <a href=\"https://intranet.example.com/r/42\">ready</a>.</p>"
			+ "<table><tr><th>Item</th><th>Qty</th></tr>"
			+ "<tr><td>Apples</td><td>3</td></tr></table>"
			+ "<blockquote>Can you send the report today?</blockquote>"
			+ "<p><img src=\"cid:logo\" alt=\"ACME logo\"><br>John Smith</p>";
	// Widgets: direction and parameters for the body processing
	private final JRadioButton wndRadioTextToHtml = new JRadioButton("Text to Html");
	/**
	 * The constructor puts both radio buttons into one ButtonGroup and load selects one of them,
	 * so exactly one direction is selected; getDesc treats "not Html to text" as text to Html.
	 */
	private final JRadioButton wndRadioHtmlToText = new JRadioButton("Html to text");
	/**
	 * Holds the two tabbed cards. Only the card named by the selected radio button is visible, and
	 * updateControlsState switches between them.
	 */
	private final JPanel wndPanelCards = new JPanel(new CardLayout());

	// Widgets: styling of the converted body
	private final JComboBox<String> wndComboBoxFontFace = new JComboBox<>(
			TextToHtmlOptions.FONT_FACES.toArray(String[]::new));
	/**
	 * Font size in steps of 0.5 from 6 to 72, 11 by default. textToHtmlOptions reads it through
	 * Number, so the stored value is a double.
	 */
	private final JSpinner wndSpinnerFontSize = new JSpinner(
			new SpinnerNumberModel(11.0, 6.0, 72.0, 0.5));
	private final JComboBox<FontSizeUnit> wndComboBoxFontSizeUnit = new JComboBox<>(FontSizeUnit.values());
	/**
	 * The text colour is required; the background and link colours are optional and accept an
	 * empty value.
	 */
	private final ColorField wndColorFieldText = new ColorField(false);
	private final ColorField wndColorFieldBackground = new ColorField(true);
	/**
	 * Line height factor from 1.0 to 2.0 in steps of 0.05.
	 */
	private final JSpinner wndSpinnerLineHeight = new JSpinner(
			new SpinnerNumberModel(1.15, 1.0, 2.0, 0.05));
	private final JComboBox<TextAlignment> wndComboBoxAlignment = new JComboBox<>(TextAlignment.values());
	private final JComboBox<TextDirection> wndComboBoxDirection = new JComboBox<>(TextDirection.values());
	private final JCheckBox wndCheckBoxAutoLinks = new JCheckBox("Convert URLs and email addresses to links");
	/**
	 * Enabled only while auto-links is checked. An empty value leaves the link colour to the mail
	 * client, as the hint under it says.
	 */
	private final ColorField wndColorFieldLink = new ColorField(true);
	private final JCheckBox wndCheckBoxQuotedAsBlockquote = new JCheckBox(
			"Show quoted lines (starting with >) as quotes");
	private final JCheckBox wndCheckBoxPreserveWhitespace = new JCheckBox(
			"Keep spaces and line breaks (tables and reports stay aligned)");
	private final JCheckBox wndCheckBoxMonospace = new JCheckBox("Use a monospace font");
	private final JCheckBox wndCheckBoxStyleSignature = new JCheckBox(
			"Show the signature (after the \"-- \" line) smaller and grey");
	private final JComboBox<HtmlOutputStructure> wndComboBoxOutputStructure = new JComboBox<>(HtmlOutputStructure.values());
	private final JEditorPane wndEditorPanePreview = new JEditorPane();

	// Widgets: extraction of the body to text
	private final JComboBox<TextSource> wndComboBoxSource = new JComboBox<>(TextSource.values());
	private final JComboBox<LinksMode> wndComboBoxLinksMode = new JComboBox<>(LinksMode.values());
	private final JCheckBox wndCheckBoxWrap = new JCheckBox("Wrap long lines at column");
	/**
	 * Wrap column from 40 to 998, 76 by default. It is only used while the wrap check box is
	 * selected; otherwise the options carry 0.
	 */
	private final JSpinner wndSpinnerWrapColumn = new JSpinner(new SpinnerNumberModel(76, 40, 998, 1));
	private final JComboBox<TablesMode> wndComboBoxTablesMode = new JComboBox<>(TablesMode.values());
	private final JComboBox<ImagesMode> wndComboBoxImagesMode = new JComboBox<>(ImagesMode.values());
	private final JComboBox<InlineImagesMode> wndComboBoxInlineImagesMode = new JComboBox<>(InlineImagesMode.values());
	/**
	 * Besides showing the Html to text preview, this field is the null test in
	 * updateControlsState.
	 */
	private final JTextArea wndTextAreaPreview = new JTextArea();
	// Loading guard
	private boolean loading = true;

	/**
	 * Constructor
	 */
	public PanelActionChangeMessageFormat(final IContext context, final ChangeMessageFormatActionDesc desc) {
		super();
		// Direction form goes to the north and the cards fill the centre.
		setLayout(new BorderLayout());
		// Direction
		var group = new ButtonGroup();
		group.add(wndRadioTextToHtml);
		group.add(wndRadioHtmlToText);
		var directionForm = new VerticalForm();
		var wndPanelDirection = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		wndPanelDirection.add(wndRadioTextToHtml);
		wndPanelDirection.add(wndRadioHtmlToText);
		// The label is tied to the first radio button, and the row below holds both buttons side
		// by side.
		directionForm.label("Convert the message body:", wndRadioTextToHtml);
		directionForm.row(wndPanelDirection, false);
		var wndPanelDirectionForm = directionForm.done();
		add(wndPanelDirectionForm, BorderLayout.NORTH);
		// Cards
		wndPanelCards.add(buildTextToHtmlCard(), CARD_TEXT_TO_HTML);
		wndPanelCards.add(buildHtmlToTextCard(), CARD_HTML_TO_TEXT);
		add(wndPanelCards, BorderLayout.CENTER);
		// Load and listen
		load(desc);
		listen();
		// Only after this does updateControlsState do real work; the call that follows sets the
		// first card, the enabled states, the preview and the OK state.
		loading = false;
		// Update controls state
		updateControlsState();
	}

	/**
	 * Load
	 * @param desc Description
	 */
	private void load(final ChangeMessageFormatActionDesc desc) {
		(desc.getConvertType() == MessageFormatConvertType.HTML_TO_TEXT
			? wndRadioHtmlToText : wndRadioTextToHtml).setSelected(true);
		// Text to Html half of the stored description.
		var text = desc.getTextToHtml();
		// The editable combo is set explicitly, a stored font face need not be in the list
		wndComboBoxFontFace.setEditable(true);
		wndComboBoxFontFace.setSelectedItem(text.fontFace());
		// Values are set as stored, with no clamping by this code.
		wndSpinnerFontSize.setValue(text.fontSize());
		wndComboBoxFontSizeUnit.setSelectedItem(text.fontSizeUnit());
		wndColorFieldText.setColor(text.textColor());
		wndColorFieldBackground.setColor(text.backgroundColor());
		wndSpinnerLineHeight.setValue(text.lineHeight());
		wndComboBoxAlignment.setSelectedItem(text.alignment());
		wndComboBoxDirection.setSelectedItem(text.direction());
		wndCheckBoxAutoLinks.setSelected(text.autoLinks());
		wndColorFieldLink.setColor(text.linkColor());
		wndCheckBoxQuotedAsBlockquote.setSelected(text.quotedAsBlockquote());
		wndCheckBoxPreserveWhitespace.setSelected(text.preserveWhitespace());
		wndCheckBoxMonospace.setSelected(text.monospace());
		wndCheckBoxStyleSignature.setSelected(text.styleSignature());
		wndComboBoxOutputStructure.setSelectedItem(text.outputStructure());
		// Html to text half; both halves are loaded whatever the stored direction, so switching
		// the radio button shows stored values.
		var html = desc.getHtmlToText();
		wndComboBoxSource.setSelectedItem(html.source());
		wndComboBoxLinksMode.setSelectedItem(html.links());
		// A column of 0 means no wrapping; the spinner then keeps its default
		wndCheckBoxWrap.setSelected(html.wrapColumn() > 0);
		if (html.wrapColumn() > 0) {
			wndSpinnerWrapColumn.setValue(html.wrapColumn());
		}
		// The remaining Html to text modes are set directly from the stored enum values.
		wndComboBoxTablesMode.setSelectedItem(html.tables());
		wndComboBoxImagesMode.setSelectedItem(html.images());
		wndComboBoxInlineImagesMode.setSelectedItem(html.inlineImages());
	}

	/**
	 * Add listeners
	 */
	private void listen() {
		// One shared callback: any change to any option re-runs the whole state update, including
		// both previews.
		Runnable update = this::updateControlsState;
		wndRadioTextToHtml.addActionListener(e -> update.run());
		wndRadioHtmlToText.addActionListener(e -> update.run());
		wndComboBoxFontFace.addActionListener(e -> update.run());
		// Spinners report through change listeners, the combos, check boxes and radio buttons
		// through action listeners.
		wndSpinnerFontSize.addChangeListener(e -> update.run());
		wndComboBoxFontSizeUnit.addActionListener(e -> update.run());
		// ColorField reports each document change, so every keystroke in a colour field refreshes
		// the preview and the OK state.
		wndColorFieldText.onChange(update);
		wndColorFieldBackground.onChange(update);
		wndSpinnerLineHeight.addChangeListener(e -> update.run());
		wndComboBoxAlignment.addActionListener(e -> update.run());
		wndComboBoxDirection.addActionListener(e -> update.run());
		wndCheckBoxAutoLinks.addActionListener(e -> update.run());
		wndColorFieldLink.onChange(update);
		wndCheckBoxQuotedAsBlockquote.addActionListener(e -> update.run());
		wndCheckBoxPreserveWhitespace.addActionListener(e -> update.run());
		wndCheckBoxMonospace.addActionListener(e -> update.run());
		wndCheckBoxStyleSignature.addActionListener(e -> update.run());
		wndComboBoxOutputStructure.addActionListener(e -> update.run());
		wndComboBoxSource.addActionListener(e -> update.run());
		wndComboBoxLinksMode.addActionListener(e -> update.run());
		wndCheckBoxWrap.addActionListener(e -> update.run());
		wndSpinnerWrapColumn.addChangeListener(e -> update.run());
		wndComboBoxTablesMode.addActionListener(e -> update.run());
		wndComboBoxImagesMode.addActionListener(e -> update.run());
		wndComboBoxInlineImagesMode.addActionListener(e -> update.run());
	}

	@Override
	public IActionDesc getDesc() {
		// Both option sets are always built; the selected radio button only chooses the convert
		// type. An unchecked wrap box is stored as column 0.
		return new ChangeMessageFormatActionDesc(
			wndRadioHtmlToText.isSelected() ? MessageFormatConvertType.HTML_TO_TEXT : MessageFormatConvertType.TEXT_TO_HTML,
			textToHtmlOptions(), htmlToTextOptions());
	}

	@Override
	public String getDescription() {
		return "Convert the message body between plain text and Html.";
	}

	@Override
	public String getWindowTitle() {
		return "Change Message Format";
	}

	@Override
	public OnlineHelpUrl getHelpUrl() {
		return OnlineHelpUrl.ACTION_CHANGE_MESSAGE_FORMAT;
	}

	@Override
	public void updateControlsState() {
		// Field initialisers run only after the superclass constructor, so a call made earlier
		// finds this field null and loading still false (its default); the null test covers that
		// case. The loading flag covers the rest of the constructor.
		if (Objects.isNull(wndTextAreaPreview) || loading) {
			return;
		}
		// Every step below depends on the direction, so it is read once.
		var textToHtml = wndRadioTextToHtml.isSelected();
		((CardLayout) wndPanelCards.getLayout()).show(wndPanelCards,
			textToHtml ? CARD_TEXT_TO_HTML : CARD_HTML_TO_TEXT);
		// Dependent controls: link colour needs auto-links, an explicit font face is disabled when
		// monospace is on, and the wrap column needs wrapping. Their values are still stored.
		wndColorFieldLink.setEnabled(wndCheckBoxAutoLinks.isSelected());
		wndComboBoxFontFace.setEnabled(!wndCheckBoxMonospace.isSelected());
		wndSpinnerWrapColumn.setEnabled(wndCheckBoxWrap.isSelected());
		// A colour never typed or typed unparsable would save as garbage
		var valid = !textToHtml || !fontFace().isBlank() && wndColorFieldText.isValidColor()
			&& wndColorFieldBackground.isValidColor() && wndColorFieldLink.isValidColor();
		// Styling preview
		if (textToHtml && valid) {
			// Rendered only while the options are valid, so an invalid colour keeps the last good
			// preview. The first meta tag, matched case-insensitively, is removed before the text
			// reaches the editor pane.
			wndEditorPanePreview.setText(MessageFormatTextConverter
				.textToHtml(SAMPLE_TEXT, textToHtmlOptions()).replaceFirst("(?i)<meta[^>]*>", ""));
			// setText leaves the caret at the end; putting it back at 0 keeps the preview scrolled
			// to the top.
			wndEditorPanePreview.setCaretPosition(0);
		}
		// Html-to-text preview
		if (!textToHtml) {
			// The Html to text options have no invalid state, so this preview is refreshed on
			// every change in that mode.
			wndTextAreaPreview.setText(MessageFormatTextConverter
				.htmlToText(SAMPLE_HTML, htmlToTextOptions()));
			wndTextAreaPreview.setCaretPosition(0);
		}
		// In Html to text mode valid is always true, so OK is only ever blocked by the text to
		// Html fields.
		var event = new DescPanelEvent(this);
		event.enableButtonOK = valid;
		fireUpdateControlsEvent(event);
	}

	/* ══════════════════════════════════════════════════════════
	 *  Descriptions being built
	 * ══════════════════════════════════════════════════════════ */

	/**
	 * The styling half of the description
	 * @return Options
	 */
	private TextToHtmlOptions textToHtmlOptions() {
		// Uses the same widget values as getDesc and the preview, so the preview shows what will
		// be saved. The colours are the trimmed typed strings and may be empty.
		return new TextToHtmlOptions(
			fontFace(),
			((Number) wndSpinnerFontSize.getValue()).doubleValue(),
			(FontSizeUnit) wndComboBoxFontSizeUnit.getSelectedItem(),
			wndColorFieldText.getColor(), wndColorFieldBackground.getColor(),
			((Number) wndSpinnerLineHeight.getValue()).doubleValue(),
			(TextAlignment) wndComboBoxAlignment.getSelectedItem(),
			(TextDirection) wndComboBoxDirection.getSelectedItem(),
			wndCheckBoxAutoLinks.isSelected(), wndColorFieldLink.getColor(),
			wndCheckBoxQuotedAsBlockquote.isSelected(),
			wndCheckBoxPreserveWhitespace.isSelected(),
			wndCheckBoxMonospace.isSelected(),
			wndCheckBoxStyleSignature.isSelected(),
			(HtmlOutputStructure) wndComboBoxOutputStructure.getSelectedItem());
	}

	/**
	 * The extraction half of the description
	 * @return Options
	 */
	private HtmlToTextOptions htmlToTextOptions() {
		// A column of 0 stands for no wrapping, matching load: stored 0 means unchecked and gives
		// 0 again; stored 72 means checked with the spinner at 72 and gives 72.
		return new HtmlToTextOptions(
			(TextSource) wndComboBoxSource.getSelectedItem(),
			(LinksMode) wndComboBoxLinksMode.getSelectedItem(),
			wndCheckBoxWrap.isSelected() ? ((Number) wndSpinnerWrapColumn.getValue()).intValue() : 0,
			(TablesMode) wndComboBoxTablesMode.getSelectedItem(),
			(ImagesMode) wndComboBoxImagesMode.getSelectedItem(),
			(InlineImagesMode) wndComboBoxInlineImagesMode.getSelectedItem());
	}

	/**
	 * The typed face wins over the selected item
	 * @return Font face, trimmed, may be blank
	 */
	private String fontFace() {
		// Uses the editor's current item first and the selected item only when that is null, then
		// trims. For example, a typed "  Arial " gives "Arial", and both being null gives "". A
		// blank result makes the text to Html settings invalid.
		var editor = wndComboBoxFontFace.getEditor().getItem();
		return Optional.ofNullable(editor)
			.or(() -> Optional.ofNullable(wndComboBoxFontFace.getSelectedItem()))
			.map(String::valueOf).map(String::trim).orElse("");
	}

	/* ══════════════════════════════════════════════════════════
	 *  Tabs
	 * ══════════════════════════════════════════════════════════ */

	/**
	 * Tabs of the Text to Html mode: look, content and preview
	 */
	private JTabbedPane buildTextToHtmlCard() {
		// Look tab: font, size with unit, colours, line height, alignment and direction.
		var look = new VerticalForm();
		look.field("Font:", wndComboBoxFontFace);
		var wndPanelSize = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		// Only the width is fixed at 70; the spinner keeps its own preferred height.
		wndSpinnerFontSize.setPreferredSize(new Dimension(70, wndSpinnerFontSize.getPreferredSize().height));
		wndPanelSize.add(wndSpinnerFontSize);
		wndPanelSize.add(wndComboBoxFontSizeUnit);
		look.label("Font size:", wndSpinnerFontSize);
		look.row(wndPanelSize, false);
		look.item("Text color:", wndColorFieldText);
		look.item("Background color:", wndColorFieldBackground);
		look.hint("Leave empty for no background.");
		wndSpinnerLineHeight.setPreferredSize(new Dimension(70, wndSpinnerLineHeight.getPreferredSize().height));
		look.item("Line height:", wndSpinnerLineHeight);
		look.field("Alignment:", wndComboBoxAlignment);
		look.field("Direction:", wndComboBoxDirection);
		// Content tab: link, quote, whitespace, monospace and signature handling, plus what the
		// converted message carries.
		var content = new VerticalForm();
		content.row(wndCheckBoxAutoLinks, false);
		content.item("Link color:", wndColorFieldLink);
		content.hint("Leave empty for the mail client's link color.");
		content.row(wndCheckBoxQuotedAsBlockquote, false);
		content.row(wndCheckBoxPreserveWhitespace, false);
		content.row(wndCheckBoxMonospace, false);
		content.row(wndCheckBoxStyleSignature, false);
		content.field("The converted message carries:", wndComboBoxOutputStructure);
		content.hint("Html + Text keeps the original text for text-only mail clients and spam filters.");
		// With the Html content type, setText renders the converter output as markup instead of
		// showing the tags.
		wndEditorPanePreview.setContentType("text/html");
		wndEditorPanePreview.setEditable(false);
		var wndTabbedPane = new JTabbedPane(JTabbedPane.TOP);
		wndTabbedPane.addTab(TAB_LOOK, look.done());
		wndTabbedPane.addTab(TAB_CONTENT, content.done());
		wndTabbedPane.addTab(TAB_PREVIEW, preview(wndEditorPanePreview));
		return wndTabbedPane;
	}

	/**
	 * Tabs of the Html to text mode
	 */
	private JTabbedPane buildHtmlToTextCard() {
		// Options tab of the Html to text card.
		var options = new VerticalForm();
		options.field("Text of the converted message:", wndComboBoxSource);
		options.hint("Most Html messages already carry a text version written by the sender.");
		options.field("Links:", wndComboBoxLinksMode);
		var wndPanelWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		wndPanelWrap.add(wndCheckBoxWrap);
		// The wrap spinner shares a row with its check box; updateControlsState enables it only
		// while the box is selected.
		wndSpinnerWrapColumn.setPreferredSize(new Dimension(70, wndSpinnerWrapColumn.getPreferredSize().height));
		wndPanelWrap.add(wndSpinnerWrapColumn);
		options.row(wndPanelWrap, false);
		options.field("Tables:", wndComboBoxTablesMode);
		options.field("Images:", wndComboBoxImagesMode);
		options.field("Images embedded in the message:", wndComboBoxInlineImagesMode);
		wndTextAreaPreview.setEditable(false);
		// A monospaced font keeps columns and tables in the text preview aligned.
		wndTextAreaPreview.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		var wndTabbedPane = new JTabbedPane(JTabbedPane.TOP);
		wndTabbedPane.addTab(TAB_OPTIONS, options.done());
		wndTabbedPane.addTab(TAB_PREVIEW, preview(wndTextAreaPreview));
		return wndTabbedPane;
	}

	/**
	 * Scrollable preview area
	 * @param component Preview area
	 * @return Panel
	 */
	private static JComponent preview(final JComponent component) {
		// Wraps the preview in a scroll pane with a preferred size of 420 by 260 and an 8 pixel
		// empty margin.
		var wndPanel = new JPanel(new BorderLayout());
		var wndScrollPane = new JScrollPane(component);
		wndScrollPane.setPreferredSize(new Dimension(420, 260));
		wndPanel.add(wndScrollPane, BorderLayout.CENTER);
		wndPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		return wndPanel;
	}

	/* ══════════════════════════════════════════════════════════
	 *  Widgets
	 * ══════════════════════════════════════════════════════════ */

	/**
	 * Colour input: a typed Html colour, a swatch showing the parsed colour
	 * (empty on an unparsable value) and a button opening the colour chooser.
	 * Optional fields accept an empty value.
	 */
	static final class ColorField extends JPanel {

		@Serial
		private static final long serialVersionUID = 4419630512998162211L;
		/**
		 * When true, an empty value counts as valid in isValidColor.
		 */
		private final boolean optional;
		private final JTextField wndTextFieldColor = new JTextField(8);
		private final JButton wndButtonPick = new JButton("...");
		private final JPanel wndPanelSwatch = new JPanel();

		/**
		 * Constructor
		 * @param optional Whether an empty value is valid
		 */
		ColorField(final boolean optional) {
			// Swatch, text field and pick button sit on one left-aligned row with 4 pixel gaps.
			super(new FlowLayout(FlowLayout.LEFT, 4, 0));
			this.optional = optional;
			wndPanelSwatch.setPreferredSize(new Dimension(18, 18));
			wndPanelSwatch.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			add(wndPanelSwatch);
			add(wndTextFieldColor);
			add(wndButtonPick);
			wndButtonPick.addActionListener(e -> pick());
			// The swatch follows every edit of the text field, including text set by setColor or
			// pick.
			onChange(this::paintSwatch);
		}

		/**
		 * Set the value, leave it empty when it is no colour
		 * @param color Value
		 */
		void setColor(final String color) {
			// The stored value goes through TextToHtmlOptions.color; a value it does not accept
			// leaves the field empty.
			wndTextFieldColor.setText(TextToHtmlOptions.color(color).orElse(""));
			// Repaints explicitly as well, alongside the document listener registered in the
			// constructor.
			paintSwatch();
		}

		/**
		 * Current value, trimmed
		 * @return Typed value, may be empty
		 */
		String getColor() {
			// The value is the trimmed typed text, not a normalised form, and may be empty or
			// unparsable.
			return wndTextFieldColor.getText().trim();
		}

		/**
		 * @return Whether the current value is OK: empty on an optional field,
		 * otherwise a valid colour
		 */
		boolean isValidColor() {
			var text = getColor();
			// Parsed as (optional and empty) or a colour that isColor accepts.
			return optional && text.isEmpty() || TextToHtmlOptions.isColor(text);
		}

		/**
		 * Listen to value changes
		 * @param listener Listener
		 */
		void onChange(final Runnable listener) {
			// Each of the three document notifications runs the listener, so typing, deleting and
			// attribute changes all count.
			wndTextFieldColor.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(final DocumentEvent e) {
					listener.run();
				}
				@Override
				public void removeUpdate(final DocumentEvent e) {
					listener.run();
				}
				@Override
				public void changedUpdate(final DocumentEvent e) {
					listener.run();
				}
			});
		}

		@Override
		public void setEnabled(final boolean enabled) {
			// JPanel.setEnabled does not pass the state to child components, so the text field and
			// button are switched here; the swatch is left as it is.
			super.setEnabled(enabled);
			wndTextFieldColor.setEnabled(enabled);
			wndButtonPick.setEnabled(enabled);
		}

		/**
		 * Open the colour chooser, the typed value colours the initial choice
		 */
		private void pick() {
			// An unparsable or empty value opens the chooser at black.
			var current = TextToHtmlOptions.color(getColor()).map(this::decode).orElse(Color.BLACK);
			// showDialog returns null when the dialog is cancelled, and then the field is left
			// unchanged.
			var chosen = JColorChooser.showDialog(this, "Choose a color", current);
			if (Objects.nonNull(chosen)) {
				// Writes the choice as uppercase #RRGGBB, for example red 255, green 128, blue 0
				// gives "#FF8000". Setting the text fires the document listeners, which repaint
				// the swatch and refresh the panel.
				wndTextFieldColor.setText("#%02X%02X%02X".formatted(chosen.getRed(), chosen.getGreen(), chosen.getBlue()));
			}
		}

		/**
		 * Reflect the current value, an unparsable value shows an empty swatch
		 */
		private void paintSwatch() {
			var color = TextToHtmlOptions.color(getColor());
			// A non-opaque panel does not paint its background, so an unparsable value shows an
			// empty swatch; the old background colour is kept but not drawn.
			wndPanelSwatch.setOpaque(color.isPresent());
			color.map(this::decode).ifPresent(wndPanelSwatch::setBackground);
			wndPanelSwatch.repaint();
		}

		/**
		 * Decode '#RGB' and '#RRGGBB'
		 * @param hex Value
		 * @return Colour
		 */
		private Color decode(final String hex) {
			// Only values returned by TextToHtmlOptions.color are decoded here. A 4-character
			// value is expanded by doubling each digit, for example "#F80" becomes "#FF8800".
			var full = hex.length() == 4
				? "#" + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2) + hex.charAt(3) + hex.charAt(3)
				: hex;
			// Color.decode reads the '#'-prefixed hexadecimal value as one RGB integer.
			return Color.decode(full);
		}
	}

}
