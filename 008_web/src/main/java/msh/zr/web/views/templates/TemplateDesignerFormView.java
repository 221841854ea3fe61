/*
 * Builds the designer part of the template form, where an outer tab sheet switches between an HTML
 * editor and a plain-text editor, each placed beside a sandboxed iframe preview. The HTML side has
 * its own Design tab (the Quill WYSIWYG editor) and Source tab (the inherited HTML text area). The
 * text area is the copy the previews render from: client edits in Quill are copied into it, and
 * Quill is reloaded from it whenever Design is shown. Tab-selection listeners decide which toolbar
 * buttons are visible and re-render the matching preview, and onBeanLoaded resets both tab sheets
 * to Html/Design.
 */
package msh.zr.web.views.templates;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.app.lib.templates.Template;
import msh.zr.web.service.HtmlTemplateSanitizer;
import msh.zr.web.service.TemplateContentConverter;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.HtmlPreviewNoticeLine;
import msh.zr.web.views.MainLayout;

/** Add/edit form for HTML+Text (WYSIWYG) templates. */
@Route(value = "templates/designer/:templateId?", layout = MainLayout.class)
@PageTitle("Template - MSH Zimbra Rules")
@PermitAll
public class TemplateDesignerFormView extends TemplateFormViewBase {

	/**
	 * Holds only a working copy of the HTML; the source text area is refreshed from it on client
	 * edits, and it is reloaded from the source area on tab switches.
	 */
	private final QuillEditor wndQuillEditor = new QuillEditor();
	private final IFrame wndLivePreviewHtml = new IFrame();
	private final IFrame wndLivePreviewText = new IFrame();
	/**
	 * The tab fields are assigned in buildDesignerSection and compared by identity in every
	 * listener, so they must be set before onTabSelected first runs.
	 */
	private TabSheet wndTabs;
	private TabSheet wndHtmlTabs;
	private Tab wndTabHtml;
	private Tab wndTabText;
	private Tab wndTabDesign;
	private Tab wndTabSource;
	private MenuBar wndMenuBarInsert;
	private final Button wndButtonConvertToText = new Button("Convert to text", VaadinIcon.ALIGN_LEFT.create());
	private final Button wndButtonConvertToHtml = new Button("Convert to Html", VaadinIcon.CODE.create());
	private final Button wndButtonFormatHtml = new Button("Format Html", VaadinIcon.MAGIC.create());

	public TemplateDesignerFormView(
		TemplatesService templatesService,
		HtmlTemplateSanitizer sanitizer,
		TemplateContentConverter converter
	) {
		super(templatesService, sanitizer, converter);
		setContentMaxWidth("1400px"); // wide layout: editor + live preview side by side
		initForm(buildDesignerSection());
	}

	private VerticalLayout buildDesignerSection() {
		// Only client-side edits are copied, so the server-side setValue calls made on tab
		// switches do not echo back into the source area.
		wndQuillEditor.addValueChangeListener(e -> {
			if (e.isFromClient()) {
				wndTextAreaHtml.setValue(nullToEmpty(e.getValue()));
			}
		});

		// LAZY fires a value change after a pause in typing, so the previews refresh while the
		// user types without a round trip per keystroke.
		wndTextAreaHtml.setValueChangeMode(ValueChangeMode.LAZY);
		wndTextAreaHtml.addValueChangeListener(e -> renderPreview(wndLivePreviewHtml));
		wndTextAreaText.setValueChangeMode(ValueChangeMode.LAZY);
		wndTextAreaText.addValueChangeListener(e -> renderTextPreview(wndLivePreviewText));

		wndHtmlTabs = new TabSheet();
		wndHtmlTabs.setWidthFull();
		wndTabDesign = wndHtmlTabs.add("Design", wndQuillEditor);
		wndTabSource = wndHtmlTabs.add("Source", wndTextAreaHtml);
		wndHtmlTabs.addSelectedChangeListener(e -> onHtmlTabSelected(e.getSelectedTab()));

		wndTabs = new TabSheet();
		wndTabs.setWidthFull();
		wndTabHtml = wndTabs.add("Html", withLivePreview(wndHtmlTabs, wndLivePreviewHtml));
		wndTabText = wndTabs.add("Text", withLivePreview(wndTextAreaText, wndLivePreviewText));
		wndTabs.addSelectedChangeListener(e -> onTabSelected(e.getSelectedTab()));

		VerticalLayout section = buildSection("Designer", buildToolbar(), wndTabs);
		// The selection listener was registered after the tabs were added, so the initial
		// selection never reached it and is applied here by hand.
		onTabSelected(wndTabHtml); // initial button visibility and preview
		return section;
	}

	/** Pairs an editor with a live preview side by side (wraps to stacking on narrow screens). */
	private FlexLayout withLivePreview(Component wndEditor, IFrame wndFrame) {
		wndEditor.getElement().getStyle()
			.set("flex", "1 1 400px")  // basis 400px, grows and shrinks with the row
			.set("min-width", "320px")
			.set("width", "auto");

		wndFrame.setWidthFull();
		wndFrame.setMinHeight("360px");
		wndFrame.getStyle().set("border", "none");
		// An empty sandbox attribute turns on every iframe restriction, such as blocking scripts
		// and forms, so previewed template HTML cannot act on the page.
		wndFrame.getElement().setAttribute("sandbox", "");

		Span wndHint = new Span("Preview with sample data.");
		styleStatus(wndHint);

		VerticalLayout wndPreviewPane = new VerticalLayout(wndHint, wndFrame);
		// Identity check: only the HTML preview gets the notice, inserted at index 1 between the
		// hint and the frame.
		if (wndFrame == wndLivePreviewHtml) {
			wndPreviewPane.addComponentAtIndex(1, HtmlPreviewNoticeLine.create());
		}
		wndPreviewPane.setPadding(false);
		wndPreviewPane.setSpacing(false);
		// Clearing the width lets the 300px flex basis size the pane instead of full width.
		wndPreviewPane.setWidth(null);
		wndPreviewPane.getStyle()
			.set("flex", "1 1 300px")
			.set("min-width", "280px")
			.set("border", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)")
			.set("border-radius", "var(--vaadin-radius-m, 8px)")
			.set("padding", "var(--vaadin-padding, 12px)");

		FlexLayout wndRow = new FlexLayout(wndEditor, wndPreviewPane);
		// The editor basis of 400px plus the pane basis of 300px plus the 12px gap is 712px, so on
		// narrower rows the preview wraps below the editor.
		wndRow.setFlexWrap(FlexLayout.FlexWrap.WRAP);
		wndRow.setWidthFull();
		wndRow.getStyle().set("gap", "var(--vaadin-gap, 12px)");
		return wndRow;
	}

	private HorizontalLayout buildToolbar() {
		wndButtonConvertToText.addClickListener(e -> {
			convertHtmlToText();
			// Selecting the Text tab triggers onTabSelected, which re-renders the text preview
			// with the converted content.
			wndTabs.setSelectedTab(wndTabText);
		});
		wndButtonConvertToHtml.addClickListener(e -> {
			convertTextToHtml();
			wndTabs.setSelectedTab(wndTabHtml);
		});
		wndButtonFormatHtml.addClickListener(e -> formatHtmlSource());
		wndMenuBarInsert = buildInsertFieldMenu(this::insertField);

		HorizontalLayout wndToolbar = new HorizontalLayout(wndMenuBarInsert, wndButtonConvertToText, wndButtonConvertToHtml, wndButtonFormatHtml);
		wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
		wndToolbar.setSpacing(true);
		return wndToolbar;
	}

	private void formatHtmlSource() {
		// The Quill listener only copies editor to source, so after reformatting, a visible Design
		// tab has to be reloaded explicitly.
		wndTextAreaHtml.setValue(converter.formatHtml(nullToEmpty(wndTextAreaHtml.getValue())));
		if (wndHtmlTabs.getSelectedTab() == wndTabDesign) {
			wndQuillEditor.setValue(nullToEmpty(wndTextAreaHtml.getValue()));
		}
	}

	/** Inserts a field into the text tab's cursor, or into the WYSIWYG field (Design/Source) based on the active tab. */
	private void insertField(String token) {
		// The outer Text tab takes precedence; the inner HTML tab keeps its selection even while
		// Text is shown.
		if (wndTabs.getSelectedTab() == wndTabText) {
			insertAtCursor(wndTextAreaText, token);
		} else if (wndHtmlTabs.getSelectedTab() == wndTabDesign) {
			wndQuillEditor.insertVariable(token);
		} else {
			insertAtCursor(wndTextAreaHtml, token);
		}
	}

	/** Text -> HTML: fills the HTML source and the editor from the Text field. */
	private void convertTextToHtml() {
		// Overwrites both HTML copies, so any existing HTML is replaced, not merged.
		String html = converter.textToHtml(nullToEmpty(wndTextAreaText.getValue()));
		wndTextAreaHtml.setValue(html);
		wndQuillEditor.setValue(html);
		Notification.show("Converted text to Html.");
	}

	private void onTabSelected(Tab selected) {
		wndButtonConvertToText.setVisible(selected == wndTabHtml);
		// Format Html is shown only when the outer Html tab and the inner Source tab are both
		// selected.
		wndButtonFormatHtml.setVisible(selected == wndTabHtml && wndHtmlTabs.getSelectedTab() == wndTabSource);
		wndButtonConvertToHtml.setVisible(selected == wndTabText);
		if (selected == wndTabHtml) {
			if (wndHtmlTabs.getSelectedTab() == wndTabDesign) {
				// Reloads the editor so that changes made through Source or Convert to Html while
				// another tab was shown appear in Design.
				wndQuillEditor.setValue(nullToEmpty(wndTextAreaHtml.getValue()));
			}
			renderPreview(wndLivePreviewHtml);
		} else {
			renderTextPreview(wndLivePreviewText);
		}
	}

	private void onHtmlTabSelected(Tab selected) {
		wndButtonFormatHtml.setVisible(selected == wndTabSource);
		if (selected == wndTabDesign) {
			wndQuillEditor.setValue(nullToEmpty(wndTextAreaHtml.getValue()));
		} else {
			// Opening Source reformats the HTML, which rewrites the text area and so fires its own
			// preview listener as well.
			formatHtmlSource();
		}
		renderPreview(wndLivePreviewHtml);
	}

	@Override
	protected Template.TemplateType templateType() {
		return Template.TemplateType.DESIGNER;
	}

	@Override
	protected void onBeanLoaded() {
		// Selecting a tab that is already selected fires no event, so the editor reload and
		// onTabSelected are also called directly.
		wndTabs.setSelectedTab(wndTabHtml);
		wndHtmlTabs.setSelectedTab(wndTabDesign);
		wndQuillEditor.setValue(nullToEmpty(wndTextAreaHtml.getValue()));
		onTabSelected(wndTabs.getSelectedTab());
	}

	@Override
	protected void beforeSave() {
		// Designer templates are always saved with DONT_EMBED, whatever value the bean had before.
		bean.setEmbedImagesType(Template.TemplateEmbedImagesType.DONT_EMBED);
	}
}
