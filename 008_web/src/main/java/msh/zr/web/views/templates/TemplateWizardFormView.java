/*
 * Edits a wizard-type signature template, reached at templates/wizard with an optional template
 * id. The wizard panel reports every change through applyWizardState, which stores the state as
 * JSON design source on the bean and writes the generated HTML into the inherited HTML area,
 * keeping the two in step. A Text tab holds the plain-text body. The toolbar shows Convert to text
 * on the Wizard tab and the insert-field menu on the other tab. On load the stored JSON is parsed
 * back into the panel, and before saving the bean is set to attach images.
 */
package msh.zr.web.views.templates;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.app.lib.templates.Template;
import msh.zr.web.service.HtmlTemplateSanitizer;
import msh.zr.web.service.SignatureWizardService;
import msh.zr.web.service.TemplateContentConverter;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.service.WizardState;
import msh.zr.web.views.MainLayout;

/** 
 * Router view for a wizard template.
 */
@Route(value = "templates/wizard/:templateId?", layout = MainLayout.class)
@PageTitle("Template - MSH Zimbra Rules")
@PermitAll
public class TemplateWizardFormView extends TemplateFormViewBase {

    /**
     * Converts between WizardState, its JSON form and the generated HTML; the same service is
     * handed to the panel.
     */
    private final SignatureWizardService wizardService;
    private final SignatureWizardPanel wndWizardPanel;

    private TabSheet wndTabs;
    private Tab wndTabWizard;
    private Tab wndTabText;

    /* Menubar to insert field "{name}"  */
    private MenuBar wndMenuBarInsert;

    private final Button wndButtonConvertToText = new Button("Convert to text", VaadinIcon.ALIGN_LEFT.create());

    public TemplateWizardFormView(TemplatesService templatesService,
                                  HtmlTemplateSanitizer sanitizer,
                                  TemplateContentConverter converter,
                                  SignatureWizardService wizardService) {
        super(templatesService, sanitizer, converter);
        this.wizardService = wizardService;
        // The panel is built here, before buildWizardSection runs, because that method places it
        // in the Wizard tab.
        this.wndWizardPanel = new SignatureWizardPanel(wizardService, sanitizer, this::applyWizardState);
        initForm(buildWizardSection());
    }

    private VerticalLayout buildWizardSection() {
        wndTabs = new TabSheet();
        wndTabs.setWidthFull();
        // The returned Tab handles are kept so that later code can compare the selected tab by
        // identity.
        wndTabWizard = wndTabs.add("Wizard", wndWizardPanel);
        wndTabText = wndTabs.add("Text", wndTextAreaText);
        wndTabs.addSelectedChangeListener(e ->
                onTabSelected(e.getSelectedTab()));

        // buildToolbar runs inside this call, so wndMenuBarInsert exists before onTabSelected uses
        // it on the next line.
        VerticalLayout section = buildSection("Signature wizard", buildToolbar(), wndTabs);
        // Sets the toolbar for the Wizard tab explicitly, since the listener above was registered
        // only after the first tab had been added.
        onTabSelected(wndTabWizard);
        return section;
    }

    private HorizontalLayout buildToolbar() {
        // After conversion the Text tab is shown so the produced text is visible, and the tab
        // listener then swaps the toolbar controls.
        wndButtonConvertToText.addClickListener(e -> {
            convertHtmlToText();
            wndTabs.setSelectedTab(wndTabText);
        });
        wndMenuBarInsert = buildInsertFieldMenu(this::insertField);
        HorizontalLayout wndToolbar = new HorizontalLayout(wndMenuBarInsert, wndButtonConvertToText);
        wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        wndToolbar.setSpacing(true);
        return wndToolbar;
    }

    /** Inserts a (Menu->variable) selected token at the caret position (only in the Text tab). */
    private void insertField(String token) {
        // Tokens picked while the Wizard tab is active are dropped.
        if (wndTabs.getSelectedTab() == wndTabText) {
            insertAtCursor(wndTextAreaText, token);
        }
    }

    private void onTabSelected(Tab selected) {
        // Exactly one of the two toolbar controls is visible at any time.
        wndButtonConvertToText.setVisible(selected == wndTabWizard);
        wndMenuBarInsert.setVisible(selected != wndTabWizard);
    }

    /** Generates HTML from the wizard; keeps the JSON source and the HTML content in sync. */
    private void applyWizardState(WizardState state) {
        // Both bean fields come from the same state on every call, so JSON and HTML cannot drift
        // apart.
        bean.setDesignerSource(wizardService.toJson(state));
        wndTextAreaHtml.setValue(wizardService.generate(state));
    }

    @Override
    protected Template.TemplateType templateType() {
        return Template.TemplateType.WIZARD;
    }

    @Override
    protected void onBeanLoaded() {
        // The parsed state is pushed into the panel first, and then JSON and HTML are regenerated
        // from it, so the HTML area reflects the stored wizard design.
        WizardState state = wizardService.parse(bean.getDesignerSource());
        wndWizardPanel.setState(state);
        applyWizardState(state);
        wndTabs.setSelectedTab(wndTabWizard);
        // Re-applies the toolbar visibility for whichever tab is now selected.
        onTabSelected(wndTabs.getSelectedTab());
    }

    @Override
    protected void beforeSave() {
        // The wizard always attaches its images.
        bean.setEmbedImagesType(Template.TemplateEmbedImagesType.ATTACH_IMAGES);
    }
}
