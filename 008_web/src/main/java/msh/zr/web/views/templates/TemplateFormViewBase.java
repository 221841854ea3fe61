package msh.zr.web.views.templates;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import msh.app.lib.templates.Template;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.HtmlTemplateSanitizer;
import msh.zr.web.service.TemplateContentConverter;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.Breadcrumb;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.HtmlPreviewNoticeLine;

// -----------------------------------------------------------------------------
// Shared base for template forms. Holds the binder, page layout, standard
// button row, and loads the bean from the template id path parameter (creates
// a new template when the parameter is absent; returns to the listing when it
// does not match a stored template).
// -----------------------------------------------------------------------------
abstract class TemplateFormViewBase extends VerticalLayout implements BeforeEnterObserver {

    protected final TemplatesService templatesService;
    protected final HtmlTemplateSanitizer sanitizer;
    protected final TemplateContentConverter converter;
    protected final Binder<TemplateItem> binder = new Binder<>(TemplateItem.class);

    private final H2 wndTitle = new H2();
    private final ContentColumn wndContent = new ContentColumn("900px");
    private final Span wndBreadcrumbCurrent = new Span();
    private final TextField wndTextFieldName = new TextField("Template Name");
    protected final TextArea wndTextAreaHtml = new TextArea();
    protected final TextArea wndTextAreaText = new TextArea();
    protected final IFrame wndPreview = new IFrame();

    /**
     * Null until beforeEnter runs, and null again after a lookup that found nothing, just before
     * the view navigates away.
     */
    protected TemplateItem bean;

    protected TemplateFormViewBase(TemplatesService templatesService, HtmlTemplateSanitizer sanitizer, TemplateContentConverter converter) {
        this.templatesService = templatesService;
        this.sanitizer = sanitizer;
        this.converter = converter;
        setWidthFull();
        setPadding(true);

        // ------------------------------------------------------------------
        // Template name field. Bound to TemplateItem.getName / setName.
        // ------------------------------------------------------------------
        wndTextFieldName.setWidthFull();
        // An empty name blocks save(), since validate() reports this field as failed.
        this.binder.forField(wndTextFieldName)
                .asRequired("Template name is required")
                .bind(TemplateItem::getName, TemplateItem::setName);

        // ------------------------------------------------------------------
        // Html content area. Bound to TemplateItem.getHtmlContent / setHtmlContent.
        // ------------------------------------------------------------------
        wndTextAreaHtml.setWidthFull();
        wndTextAreaHtml.setMinHeight("260px");
        wndTextAreaHtml.getStyle().set("font-family", "monospace");
        this.binder.forField(wndTextAreaHtml)
                .bind(TemplateItem::getHtmlContent, TemplateItem::setHtmlContent);

        // ------------------------------------------------------------------
        // Text content area. Can be filled from the Html via convertHtmlToText.
        // ------------------------------------------------------------------
        wndTextAreaText.setWidthFull();
        wndTextAreaText.setMinHeight("220px");
        wndTextAreaText.getStyle().set("font-family", "monospace");
        this.binder.forField(wndTextAreaText)
                .bind(TemplateItem::getTextContent, TemplateItem::setTextContent);
    }

    // -----------------------------------------------------------------------------
    // Hooks for subclasses.
    // -----------------------------------------------------------------------------

    /// Type written to {@link TemplateItem#setType} and used when creating a new
    /// template (absent {@code :templateId} parameter).
    protected abstract Template.TemplateType templateType();

    /// Runs after the bean's type is forced and before binder.setBean.
    protected void beforeBeanBound() {
        // no-op by default
    }

    /// Runs after binder.setBean. Populate per-subclass fields (text area, preview).
    protected abstract void onBeanLoaded();

    /// Runs before templatesService.save.
    protected abstract void beforeSave();

    // -----------------------------------------------------------------------------
    // Layout init helper. Subclasses pass the section components between name
    // field and button bar. Call from subclass constructor after super call.
    // -----------------------------------------------------------------------------
    protected void initForm(Component... sections) {
        // Call once per view: each call appends the header, breadcrumb, sections and button bar
        // again.
        add(OnlineHelpLinks.header(wndTitle, ZrHelpPage.TEMPLATES), wndContent);
        wndContent.add(new Breadcrumb()
                .link("Templates", TemplatesView.class)
                .current(wndBreadcrumbCurrent), wndTextFieldName);
        wndContent.add(sections);
        wndContent.add(buildButtonBar());
    }

    /// Overrides the default content max width (900px).
    protected void setContentMaxWidth(String maxWidth) {
        wndContent.setMaxWidth(maxWidth);
    }

    // -----------------------------------------------------------------------------
    // Lifecycle. Loads the bean, binds, and delegates to onBeanLoaded().
    // -----------------------------------------------------------------------------
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // An absent parameter means "add"; a present id that matches no stored template sends the
        // user back to the listing without binding anything.
        String templateId = event.getRouteParameters().get("templateId").orElse(null);
        if (Objects.isNull(templateId)) {
            // A fresh random id and empty fields. The empty name fails the required check, so a
            // new template cannot be saved until it is named.
            this.bean = new TemplateItem(UUID.randomUUID().toString(), "",
                    templateType(), "", "", Template.TemplateEmbedImagesType.ATTACH_IMAGES, "");
            setPageTitle("Add Template");
        } else {
            this.bean = this.templatesService.findById(templateId).orElse(null);
            if (Objects.isNull(this.bean)) {
                // Returning here skips beforeBeanBound, setBean and onBeanLoaded, so subclass
                // hooks never run with a null bean.
                UI.getCurrent().navigate(TemplatesView.class);
                return;
            }
            // Authoritative type: set by the form that opened the template.
            this.bean.setType(templateType());
            setPageTitle("Edit Template");
        }
        // Order matters: setBean can fire value-change listeners on bound fields, so subclass
        // state those listeners read must be reset first. onBeanLoaded runs last so it sees the
        // bound field values.
        beforeBeanBound();
        this.binder.setBean(this.bean);
        onBeanLoaded();
    }

    private void setPageTitle(String text) {
        this.wndTitle.setText(text);
        this.wndBreadcrumbCurrent.setText(text);
    }

    // -----------------------------------------------------------------------------
    // Standard button bar. Save persists the bean, Cancel returns to listing.
    // -----------------------------------------------------------------------------
    private HorizontalLayout buildButtonBar() {
        Button wndButtonSave = new Button("Save", VaadinIcon.CHECK.create());
        wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonSave.addClickListener(e -> save());

        Button wndButtonCancel = new Button("Cancel");
        wndButtonCancel.addClickListener(e -> UI.getCurrent().navigate(TemplatesView.class));

        HorizontalLayout wndButtonBar = new HorizontalLayout(wndButtonSave, wndButtonCancel);
        wndButtonBar.setAlignItems(FlexComponent.Alignment.CENTER);
        return wndButtonBar;
    }

    private void save() {
        // With setBean the binder writes each valid field change straight into the bean, so this
        // only stops an invalid form from being persisted. Earlier valid edits are already on the
        // bean.
        if (!this.binder.validate().isOk()) {
            return;
        }
        // Runs before sanitizing, so any Html a subclass writes in beforeSave is sanitized too.
        beforeSave();
        // Sanitize Html content before persisting.
        this.bean.setHtmlContent(this.sanitizer.sanitize(this.bean.getHtmlContent()));
        this.templatesService.save(this.bean);
        UI.getCurrent().navigate(TemplatesView.class);
    }

    // -----------------------------------------------------------------------------
    // Html preview for subclasses. Renders the current Html with sample
    // placeholder values inside a sandboxed IFrame srcdoc.
    // -----------------------------------------------------------------------------
    protected VerticalLayout buildPreviewTab() {
        this.wndPreview.setWidthFull();
        this.wndPreview.setHeight("360px");
        this.wndPreview.getStyle().set("border", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)");
        // An empty sandbox disallows scripts in addition to the sanitizer;
        // CSS and typography still render.
        this.wndPreview.getElement().setAttribute("sandbox", "");
        Span wndPreviewHint = new Span("Preview with sample data. Real values are resolved from the directory at send time.");
        styleStatus(wndPreviewHint);
        VerticalLayout wndPreviewTab = new VerticalLayout(wndPreviewHint, HtmlPreviewNoticeLine.create(), this.wndPreview);
        wndPreviewTab.setPadding(false);
        wndPreviewTab.setWidthFull();
        return wndPreviewTab;
    }

    protected void renderPreview() {
        renderPreview(this.wndPreview);
    }

    protected void renderPreview(IFrame target) {
        // Placeholders are filled in before sanitizing, so the sample values also pass through the
        // sanitizer before reaching srcdoc.
        String resolved = TemplatePreview.render(nullToEmpty(this.wndTextAreaHtml.getValue()));
        target.getElement().setAttribute("srcdoc", this.sanitizer.sanitize(resolved));
    }

    // Text-body counterpart: renders as escaped preformatted text so line
    // breaks are kept in the preview.
    protected void renderTextPreview(IFrame target) {
        String resolved = TemplatePreview.render(nullToEmpty(this.wndTextAreaText.getValue()));
        // "&" must be replaced first, or the "&" in "&lt;" would be escaped again. For example,
        // "a<b & c" becomes "a&lt;b &amp; c".
        String escaped = resolved.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // pre-wrap keeps the text's line breaks and still wraps long lines to the frame width.
        target.getElement().setAttribute("srcdoc",
                "<pre style=\"margin:0;white-space:pre-wrap;font-family:monospace\">" + escaped + "</pre>");
    }

    // -----------------------------------------------------------------------------
    // "Insert field" dropdown. Menu tree mirrors the TemplateVariableCatalog
    // groups, nested recursively. Picking an entry hands the variable's token
    // to onInsert.
    // -----------------------------------------------------------------------------
    protected MenuBar buildInsertFieldMenu(Consumer<String> onInsert) {
        MenuBar wndMenuBar = new MenuBar();
        SubMenu wndInsertMenu = wndMenuBar.addItem("Insert field").getSubMenu();

        // Each top-level catalog group becomes a submenu under "Insert field".
        TemplateVariableCatalog.groups().forEach(group -> addInsertFieldGroup(wndInsertMenu, group, onInsert));
        return wndMenuBar;
    }

    /**
     * Recurses to any depth the catalog has. Within a submenu, a group's variables come before its
     * child groups.
     */
    private void addInsertFieldGroup(SubMenu parentMenu, TemplateVariableCatalog.Group group, Consumer<String> onInsert) {
        SubMenu wndGroupMenu = parentMenu.addItem(group.name()).getSubMenu();
        group.variables().forEach(variable ->
                wndGroupMenu.addItem(variable.label(), e -> onInsert.accept(variable.token())));
        group.groups().forEach(child -> addInsertFieldGroup(wndGroupMenu, child, onInsert));
    }

    // -----------------------------------------------------------------------------
    // Inserts token at the cursor of the given text area. Focuses the component,
    // then reads/writes selectionStart/End through executeJs on its
    // inputElement, dispatching an input event that bubbles to the field, which
    // syncs its value on "input".
    // -----------------------------------------------------------------------------
    protected void insertAtCursor(TextArea area, String token) {
        // Focus comes first so the caret that the script reads belongs to this area.
        area.focus();
        area.getElement().executeJs(
                "const ta = this.inputElement;" +
                        "if (!ta) { this.value = (this.value || '') + $0; return; }" +
                        "const s = ta.selectionStart != null ? ta.selectionStart : ta.value.length;" +
                        "const e = ta.selectionEnd != null ? ta.selectionEnd : ta.value.length;" +
                        "ta.value = ta.value.slice(0, s) + $0 + ta.value.slice(e);" +
                        "const pos = s + $0.length; " +
                        "ta.selectionStart = pos; ta.selectionEnd = pos;" +
                        "ta.dispatchEvent(new Event('input', { bubbles: true }));",
                token
        );
    }

    // -----------------------------------------------------------------------------
    // Converts the Html text area into the Text text area using the injected
    // TemplateContentConverter, replacing the previous text body.
    // -----------------------------------------------------------------------------
    protected void convertHtmlToText() {
        // Overwrites any text body the user wrote; a null Html value converts as "".
        this.wndTextAreaText.setValue(this.converter.htmlToText(nullToEmpty(this.wndTextAreaHtml.getValue())));
        Notification.show("Converted Html to text.");
    }

    // -----------------------------------------------------------------------------
    // Small helpers for subclasses.
    // -----------------------------------------------------------------------------
    protected String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }

    // Small grey status line.
    protected void styleStatus(Span span) {
        span.getStyle()
                .set("font-size", "var(--aura-font-size-s, 13px)")
                .set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
    }

    // Bordered block with a small h4 caption.
    protected VerticalLayout buildSection(String title, Component... components) {
        VerticalLayout section = new VerticalLayout();
        section.setPadding(true);
        section.setSpacing(true);
        section.setWidthFull();
        section.getStyle()
                .set("border", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)")
                .set("border-radius", "var(--vaadin-radius-m, 8px)");
        H4 wndSectionTitle = new H4(title);
        wndSectionTitle.getStyle().set("margin", "0 0 var(--vaadin-gap, 8px) 0");
        section.add(wndSectionTitle);
        section.add(components);
        return section;
    }
}
