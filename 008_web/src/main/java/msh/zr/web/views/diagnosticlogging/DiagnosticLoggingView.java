/*
 * Admin-only page that edits the diagnostic logging settings held in a DiagnosticLoggingItem. The
 * constructor builds the form and the save bar, binds every control to a property of the item, and
 * then loads the item from the service with setBean, so edits in the controls write straight into
 * that same instance. Checkbox changes re-run refreshControlsState, which enables nested controls
 * only when their parent checkboxes are ticked. Saving validates the binder and hands the edited
 * instance back to the service.
 */
package msh.zr.web.views.diagnosticlogging;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Objects;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.DiagnosticLoggingService;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;

@Route(value = "diagnostic-logging", layout = MainLayout.class)
@PageTitle("Diagnostic Logging - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class DiagnosticLoggingView extends VerticalLayout {

    private final DiagnosticLoggingService service;
    /**
     * In bean mode, set through setBean, each valid change in a control is written into the bound
     * item at once, so save never needs writeBean.
     */
    private final Binder<DiagnosticLoggingItem> binder = new Binder<>(DiagnosticLoggingItem.class);

    private final Checkbox wndCheckboxEnable = new Checkbox("Enable diagnostic logging (message history)");

    /**
     * Retention period in hours, shown between the "Persist log files for" and "hour(s)." labels.
     */
    private final IntegerField wndIntegerFieldLogsOld = new IntegerField();
    private final Checkbox wndCheckboxStoreErrors = new Checkbox("Store logs with errors regardless of the message sender");
    private final Checkbox wndCheckboxStoreTrace = new Checkbox("Store the message processing trace only for a specific sender");
    private final TextField wndTextFieldSender = new TextField("Message sender");
    private final Checkbox wndCheckboxSubjectWord = new Checkbox("And message subject must contain word");
    private final TextField wndTextFieldSubjectWord = new TextField("Subject word");
    private final Checkbox wndCheckboxPersistBody = new Checkbox("Persist whole message body");
    private final Span wndLabelMsh = new Span("Message must contain the word \"MSH\" in the subject.");

    /**
     * This is the same instance that was given to binder.setBean; the binder edits it in place,
     * and loadSettings replaces it.
     */
    private DiagnosticLoggingItem bean;

    public DiagnosticLoggingView(DiagnosticLoggingService service) {
        this.service = service;

        setSizeFull();

        add(OnlineHelpLinks.header("Diagnostic Logging", ZrHelpPage.DIAGNOSTIC_LOGGING),
                new ContentColumn("760px", buildForm(), buildButtonBar()));

        // Bindings are registered before the bean is loaded so that setBean fills every control
        // from the stored settings, and refreshControlsState then sees the loaded checkbox values.
        bindFields();
        loadSettings();
    }

    private VerticalLayout buildForm() {
        wndIntegerFieldLogsOld.setStepButtonsVisible(true);
        // The lower bound of one hour is set on the field only; the binding adds no range
        // validator of its own.
        wndIntegerFieldLogsOld.setMin(1);
        wndIntegerFieldLogsOld.setWidth("120px");
        HorizontalLayout wndRetentionRow = new HorizontalLayout(new Span("Persist log files for"),
                wndIntegerFieldLogsOld, new Span("hour(s)."));
        wndRetentionRow.setAlignItems(FlexComponent.Alignment.CENTER);

        wndTextFieldSender.setWidthFull();
        wndTextFieldSubjectWord.setWidthFull();

        // The theme variables carry fallbacks, so the notice keeps a muted colour and small size
        // when the theme does not define them.
        wndLabelMsh.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        wndLabelMsh.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");

        HorizontalLayout wndSubjectRow = new HorizontalLayout(wndCheckboxSubjectWord, wndTextFieldSubjectWord);
        wndSubjectRow.setAlignItems(FlexComponent.Alignment.BASELINE);
        wndSubjectRow.setWidthFull();

        // The trace details get a second 1.5rem indent, so they sit visually beneath the
        // store-trace checkbox, which in turn sits beneath the enable checkbox.
        VerticalLayout wndTraceDetails = new VerticalLayout(wndTextFieldSender, wndSubjectRow, wndCheckboxPersistBody, wndLabelMsh);
        wndTraceDetails.setPadding(false);
        wndTraceDetails.setSpacing(false);
        wndTraceDetails.getStyle().set("padding-left", "1.5rem");

        VerticalLayout wndIndented = new VerticalLayout(wndRetentionRow, wndCheckboxStoreErrors, wndCheckboxStoreTrace, wndTraceDetails);
        wndIndented.setPadding(false);
        wndIndented.setSpacing(false);
        wndIndented.getStyle().set("padding-left", "1.5rem");

        VerticalLayout wndForm = new VerticalLayout(wndCheckboxEnable, wndIndented);
        wndForm.setPadding(false);
        wndForm.setSpacing(false);

        // Only the checkboxes that other controls depend on get listeners; the store-errors
        // checkbox gates nothing, so it needs none.
        wndCheckboxEnable.addValueChangeListener(e -> refreshControlsState());
        wndCheckboxStoreTrace.addValueChangeListener(e -> refreshControlsState());
        wndCheckboxSubjectWord.addValueChangeListener(e -> refreshControlsState());
        wndCheckboxPersistBody.addValueChangeListener(e -> refreshControlsState());

        return wndForm;
    }

    private void bindFields() {
        binder.forField(wndCheckboxEnable).bind(DiagnosticLoggingItem::isDiagnosticsEnabled,
                DiagnosticLoggingItem::setDiagnosticsEnabled);
        // an empty retention field falls back to 24 hours
        binder.forField(wndIntegerFieldLogsOld).bind(DiagnosticLoggingItem::getLogsOld,
                (item, value) -> item.setLogsOld(Objects.isNull(value) ? 24 : value));
        binder.forField(wndCheckboxStoreErrors).bind(DiagnosticLoggingItem::isStoreOnlyErrors,
                DiagnosticLoggingItem::setStoreOnlyErrors);

        // The "specific sender" checkbox drives the filterBySenderEmail flag, and the sender text
        // beneath it fills filterSenderEmail.
        binder.forField(wndCheckboxStoreTrace).bind(DiagnosticLoggingItem::isFilterBySenderEmail,
                DiagnosticLoggingItem::setFilterBySenderEmail);
        binder.forField(wndTextFieldSender).bind(DiagnosticLoggingItem::getFilterSenderEmail,
                DiagnosticLoggingItem::setFilterSenderEmail);
        binder.forField(wndCheckboxSubjectWord).bind(DiagnosticLoggingItem::isFilterBySubjectWord,
                DiagnosticLoggingItem::setFilterBySubjectWord);
        binder.forField(wndTextFieldSubjectWord).bind(DiagnosticLoggingItem::getFilterSubjectWord,
                DiagnosticLoggingItem::setFilterSubjectWord);
        binder.forField(wndCheckboxPersistBody).bind(DiagnosticLoggingItem::isDumpMessagesEnabled,
                DiagnosticLoggingItem::setDumpMessagesEnabled);
    }

    private HorizontalLayout buildButtonBar() {
        Button wndButtonSave = new Button("Save Settings", VaadinIcon.CHECK.create());
        wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonSave.addClickListener(e -> save());

        HorizontalLayout bar = new HorizontalLayout(wndButtonSave);
        bar.setAlignItems(FlexComponent.Alignment.CENTER);
        return bar;
    }

    private void loadSettings() {
        // The service supplies the item that will be edited, and binding it copies its values into
        // the controls.
        bean = service.getSettings();
        binder.setBean(bean);
        // setBean fires value-change events only for controls whose value actually changes, so
        // this explicit call keeps the enabled states right even when every checkbox stays
        // unchecked.
        refreshControlsState();
    }

    private void save() {
        // If any binding reports an error, the method returns without saving and without a
        // notification; the user sees only the error marking on the field.
        if (!binder.validate().isOk()) {
            return;
        }
        // The bound item already holds every edit, so it is passed as it is.
        service.saveSettings(bean);
        // The confirmation stays for 3000 ms in the bottom-start corner.
        Notification.show("Settings saved", 3000, Notification.Position.BOTTOM_START)
                .addThemeVariants(NotificationVariant.LUMO_SUCCESS);
    }

    private void refreshControlsState() {
        // Boolean.TRUE.equals treats a null checkbox value as unticked.
        boolean enable = Boolean.TRUE.equals(wndCheckboxEnable.getValue());
        boolean storeTrace = Boolean.TRUE.equals(wndCheckboxStoreTrace.getValue());
        boolean subjectWord = Boolean.TRUE.equals(wndCheckboxSubjectWord.getValue());
        boolean persistBody = Boolean.TRUE.equals(wndCheckboxPersistBody.getValue());

        // The enable checkbox gates everything, store-trace gates the sender details, and the
        // subject checkbox gates its word field. For example, with enable on, trace off and
        // subject on, the word field is disabled because true && false && true is false. Disabling
        // a control does not clear its value, so the bean keeps it.
        wndIntegerFieldLogsOld.setEnabled(enable);
        wndCheckboxStoreErrors.setEnabled(enable);
        wndCheckboxStoreTrace.setEnabled(enable);
        wndTextFieldSender.setEnabled(enable && storeTrace);
        wndCheckboxSubjectWord.setEnabled(enable && storeTrace);
        wndTextFieldSubjectWord.setEnabled(enable && storeTrace && subjectWord);
        wndCheckboxPersistBody.setEnabled(enable && storeTrace);
        // The notice about "MSH" is hidden rather than disabled, and it appears only while body
        // persistence is ticked and reachable under both parent checkboxes.
        wndLabelMsh.setVisible(enable && storeTrace && persistBody);
    }

}
