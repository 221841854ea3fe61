/*
 * Renders an admin-only page for editing directory server connection settings and starting a user
 * and group sync. The constructor builds the form, then loads one settings object and binds it
 * with setBean, so each valid field edit is written straight into that shared object. Save, Test
 * Connection and Sync each validate the form first and then hand that same object to a service.
 * Sync saves and then runs on a TaskExecutor thread while the page polls, and the worker reports
 * back through ui.access. In demo mode the form and all three buttons are frozen.
 */
package msh.zr.web.views.directoryservice;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.Command;

import jakarta.annotation.security.RolesAllowed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import msh.zr.web.demo.DemoMode;
import msh.zr.web.demo.DemoNotice;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.DirectoryServiceService;
import msh.zr.web.service.DirectoryServiceSyncService;
import msh.zr.web.views.MainLayout;

import org.springframework.core.task.TaskExecutor;

@Slf4j
@Route(value = "directory-service", layout = MainLayout.class)
@PageTitle("Directory Service - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class DirectoryServiceView extends VerticalLayout {

    private final DirectoryServiceService directoryServiceService;
    private final DirectoryServiceSyncService directoryServiceSyncService;
    /**
     * Transient, so Java serialization of the view skips it.
     */
    private final transient TaskExecutor taskExecutor;

    private final Binder<DirectoryServiceItem> binder = new Binder<>(DirectoryServiceItem.class);
    private final TextField wndTextFieldHost = new TextField("Host");
    private final IntegerField wndIntegerFieldPort = new IntegerField("Port");
    private final TextField wndTextFieldBindDn = new TextField("Bind DN");
    private final PasswordField wndPasswordFieldPassword = new PasswordField("Password");
    private final TextField wndTextFieldDiscoveryBaseDn = new TextField("Discovery Base DN");
    private final Checkbox wndCheckboxUseSsl = new Checkbox("Use SSL (LDAPS)");
    private final FormLayout wndFormLayout = new FormLayout();
    private final Button wndButtonTest = new Button("Test Connection", VaadinIcon.CONNECT.create());
    private final Button wndButtonSync = new Button("Sync", VaadinIcon.REFRESH.create());
    private final Button wndButtonSave = new Button("Save Settings", VaadinIcon.CHECK.create());
    /**
     * The object the binder edits in place; only loadSettings assigns it, and save, test and sync
     * pass it on as it is, holding the last valid value of each field.
     */
    private DirectoryServiceItem bean;

    public DirectoryServiceView(DirectoryServiceService directoryServiceService,
                                DirectoryServiceSyncService directoryServiceSyncService,
                                TaskExecutor taskExecutor) {
        this.directoryServiceService = directoryServiceService;
        this.directoryServiceSyncService = directoryServiceSyncService;
        this.taskExecutor = taskExecutor;

        setSizeFull();

        if (DemoMode.enabled()) {
            add(DemoNotice.bar("Demo", "The directory service settings of the demo cannot be changed."));
        }
        add(OnlineHelpLinks.header("Directory Service", ZrHelpPage.DIRECTORY_SERVICE),
                wndFormLayout, buildButtonBar());

        // The bindings must exist before loadSettings calls setBean, because setBean fills only
        // bound fields; freezeForDemo comes last so it acts on the filled form.
        buildForm();
        loadSettings();

        if (DemoMode.enabled()) {
            freezeForDemo();
        }
    }

    private void freezeForDemo() {
        // Read-only on the binder covers every bound field, including the password and the
        // checkbox; the buttons are not bound, so they are disabled one by one.
        binder.setReadOnly(true);
        wndButtonSave.setEnabled(false);
        wndButtonTest.setEnabled(false);
        wndButtonSync.setEnabled(false);
    }

    private void buildForm() {
        wndIntegerFieldPort.setStepButtonsVisible(true);
        wndIntegerFieldPort.setMin(1);
        wndIntegerFieldPort.setMax(65_535);
        wndTextFieldHost.setPlaceholder("zimbra.example.com");
        wndTextFieldBindDn.setPlaceholder("uid=zimbra,cn=admins,cn=zimbra");
        wndTextFieldDiscoveryBaseDn.setPlaceholder("dc=example,dc=com");
        wndTextFieldDiscoveryBaseDn.setHelperText("Optional - root DSE is used when empty. Domain bases are auto-detected per domain.");

        // Swaps only the standard ports: checking SSL with port 389 sets 636, unchecking it with
        // 636 sets 389, and any other port, such as 10389, is left alone.
        wndCheckboxUseSsl.addValueChangeListener(event -> {
            if (Boolean.TRUE.equals(event.getValue()) && Integer.valueOf(389).equals(wndIntegerFieldPort.getValue())) {
                wndIntegerFieldPort.setValue(636);
            } else if (Boolean.FALSE.equals(event.getValue()) && Integer.valueOf(636).equals(wndIntegerFieldPort.getValue())) {
                wndIntegerFieldPort.setValue(389);
            }
        });

        // One column below 600px width and two from 600px; the base DN and SSL rows span both
        // columns, so each sits on a line of its own.
        wndFormLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("600px", 2));
        wndFormLayout.add(wndTextFieldHost, wndIntegerFieldPort);
        wndFormLayout.add(wndTextFieldBindDn, wndPasswordFieldPassword);
        wndFormLayout.add(wndTextFieldDiscoveryBaseDn);
        wndFormLayout.setColspan(wndTextFieldDiscoveryBaseDn, 2);
        wndFormLayout.add(wndCheckboxUseSsl);
        wndFormLayout.setColspan(wndCheckboxUseSsl, 2);
        wndFormLayout.setMaxWidth("900px");

        // Host uses asRequired, which rejects an empty string; the port needs its own null check
        // because an empty IntegerField yields null rather than a number.
        binder.forField(wndTextFieldHost)
                .asRequired("Host is required")
                .bind(DirectoryServiceItem::getHost, DirectoryServiceItem::setHost);
        binder.forField(wndIntegerFieldPort)
                .withValidator((value, context) ->
                        Objects.isNull(value) ? ValidationResult.error("Port is required") : ValidationResult.ok())
                .bind(DirectoryServiceItem::getPort, DirectoryServiceItem::setPort);
        // Bind DN, password and base DN have no validator, so empty values pass validation and
        // reach the bean.
        binder.forField(wndTextFieldBindDn)
                .bind(DirectoryServiceItem::getBindDn, DirectoryServiceItem::setBindDn);
        binder.forField(wndPasswordFieldPassword)
                .bind(DirectoryServiceItem::getPassword, DirectoryServiceItem::setPassword);
        binder.forField(wndTextFieldDiscoveryBaseDn)
                .bind(DirectoryServiceItem::getDiscoveryBaseDn, DirectoryServiceItem::setDiscoveryBaseDn);
        binder.forField(wndCheckboxUseSsl)
                .bind(DirectoryServiceItem::isUseSsl, DirectoryServiceItem::setUseSsl);
    }

    private HorizontalLayout buildButtonBar() {
        wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonSave.addClickListener(event -> save());
        wndButtonTest.addClickListener(event -> testConnection());
        wndButtonSync.addClickListener(event -> syncUsers());

        HorizontalLayout bar = new HorizontalLayout(wndButtonSave, wndButtonTest, wndButtonSync);
        bar.setAlignItems(FlexComponent.Alignment.CENTER);
        return bar;
    }

    private void loadSettings() {
        // setBean rather than readBean: later edits land directly in this object, so save, test
        // and sync need no copy step from the form.
        bean = directoryServiceService.getSettings();
        binder.setBean(bean);
    }

    private void save() {
        // validate() runs every binding's checks and marks the failing fields; on failure nothing
        // is saved and no notification appears.
        if (binder.validate().isOk()) {
            directoryServiceService.saveSettings(bean);
            Notification.show("Settings saved", 3000, Notification.Position.BOTTOM_START)
                        .addThemeVariants(NotificationVariant.LUMO_SUCCESS);
        }
    }

    private void testConnection() {
        if (!binder.validate().isOk()) {
            return;
        }
        try {
            directoryServiceService.testConnection(bean);
            Notification.show("Connection successful", 3000, Notification.Position.BOTTOM_START)
                        .addThemeVariants(NotificationVariant.LUMO_SUCCESS);
        } catch (Exception ex) {
            log.warn("Directory service test connection failed", ex);
            Notification.show("Connection failed: " + ex.getMessage(), 5000, Notification.Position.BOTTOM_START)
                        .addThemeVariants(NotificationVariant.LUMO_ERROR);
        }
    }

    private void syncUsers() {
        if (!binder.validate().isOk()) {
            return;
        }
        // Persist the current form values so the sync uses what is on screen
        directoryServiceService.saveSettings(bean);
        // Disabled before the task is queued so a second click cannot start another run from this
        // view; runSync enables it again.
        wndButtonSync.setEnabled(false);
        Notification.show("Synchronization started...", 3000, Notification.Position.BOTTOM_START);

        // UI.getCurrent() works only on the request thread, so the UI is captured here and handed
        // to the worker thread.
        UI ui = UI.getCurrent();
        // Polling every 500 ms lets the browser fetch the changes runSync makes through ui.access,
        // since those do not come from a browser request; -1 later turns it off.
        ui.setPollInterval(500);
        taskExecutor.execute(() -> runSync(ui));
    }

    /**
     * Runs the (potentially long-running) directory sync off the request thread and pushes the
     * result back to the UI via {@code ui.access()}. The whole body is wrapped in try/finally so
     * the sync button is always re-enabled and polling is always stopped — even if the sync, the
     * success notification, or the error handling itself throws.
     */
    private void runSync(UI ui) {
        try {
            DirectoryServiceSyncService.SyncResult result = directoryServiceSyncService.sync();
            accessUi(ui, () -> showSyncResult(result));
        } catch (Exception ex) {
            log.warn("Directory service sync failed", ex);
            // The lambda keeps ex so the detail dialog can show its full trace; only Exception is
            // caught, so an Error goes straight to finally.
            accessUi(ui, () -> showErrorNotification("Sync failed: " + ex.getMessage(), ex));
        } finally {
            // Queued after the result or error command; if the UI is already detached, accessUi
            // drops this command as well.
            accessUi(ui, () -> {
                wndButtonSync.setEnabled(true);
                ui.setPollInterval(-1);
            });
        }
    }

    private void showSyncResult(DirectoryServiceSyncService.SyncResult result) {
        // For 3 domains, 120 users, 15 groups and 1 failed domain this gives "Synced 3 domain(s):
        // 120 user(s), 15 group(s) - 1 domain(s) failed" in warning style; with 0 failed domains
        // the suffix is empty and the style is success.
        String summary = "Synced " + result.domains() + " domain(s): "
                + result.totalUsers() + " user(s), " + result.totalGroups() + " group(s)"
                + (result.failedDomains() > 0 ? " - " + result.failedDomains() + " domain(s) failed" : "");
        Notification.show(summary, 5000, Notification.Position.BOTTOM_START)
                    .addThemeVariants(result.failedDomains() > 0
                            ? NotificationVariant.LUMO_WARNING
                            : NotificationVariant.LUMO_SUCCESS);
    }

    /**
     * Pushes {@code command} to the client UI, tolerating the case where the UI was detached (the
     * user navigated away) while the worker thread was still running.
     */
    private void accessUi(UI ui, Command command) {
        try {
            // access runs the command under the session lock, which makes component changes from a
            // worker thread allowed, and it throws UIDetachedException once the UI is gone.
            ui.access(command);
        } catch (UIDetachedException ex) {
            log.debug("UI detached before sync update could be delivered", ex);
        }
    }

    /**
     * Shows a permanent error notification with the message and a detail link that opens a dialog
     * with the full stack trace.
     */
    private void showErrorNotification(String message, Throwable throwable) {
        // Built by hand rather than with Notification.show so it can hold buttons; no duration is
        // set, so the close button is what dismisses it.
        Notification wndNotification = new Notification();
        wndNotification.setPosition(Notification.Position.BOTTOM_START);
        wndNotification.addThemeVariants(NotificationVariant.LUMO_ERROR);

        Span wndMessage = new Span(message);
        Button wndButtonDetails = new Button("More details...",
                event -> openErrorDetails(throwable));
        wndButtonDetails.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_CONTRAST);
        Button wndButtonClose = new Button(VaadinIcon.CLOSE_SMALL.create(),
                event -> wndNotification.close());
        wndButtonClose.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);

        HorizontalLayout wndLayout = new HorizontalLayout(wndMessage, wndButtonDetails, wndButtonClose);
        wndLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        wndLayout.setSpacing(true);
        wndNotification.add(wndLayout);
        wndNotification.open();
    }

    private void openErrorDetails(Throwable throwable) {
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Error details");
        wndDialog.setWidth("800px");
        wndDialog.setHeight("600px");
        wndDialog.setResizable(true);
        wndDialog.setDraggable(true);

        // Computed once and used both for the shown text and for the copy button, so the clipboard
        // gets exactly what is displayed.
        String stackTraceText = stackTraceOf(throwable);
        // A null exception message gives an empty heading instead of the text null.
        H3 wndHeading = new H3(Objects.isNull(throwable.getMessage()) ? "" : throwable.getMessage());
        wndHeading.getStyle().set("margin-top", "0");

        Pre wndStackTrace = new Pre(stackTraceText);
        // pre-wrap keeps the trace's line breaks while wrapping long lines, overflow-wrap anywhere
        // breaks long unbroken names, and each var() has a fallback value for when the theme does
        // not define it.
        wndStackTrace.getStyle()
                .set("font-family", "monospace")
                .set("white-space", "pre-wrap")
                .set("overflow-wrap", "anywhere")
                .set("margin", "0")
                .set("padding", "1rem")
                .set("background", "var(--vaadin-background-container, #f6f6f8)")
                .set("border", "1px solid var(--vaadin-border-color, #c2c2cc)")
                .set("border-radius", "var(--vaadin-radius-m, 8px)")
                .set("font-size", "var(--aura-font-size-s, 13px)");

        VerticalLayout wndContent = new VerticalLayout(wndHeading, wndStackTrace);
        wndContent.setSizeFull();
        wndContent.setPadding(false);
        wndContent.setSpacing(false);
        // expand gives the trace all the height left after the heading, and overflow auto lets the
        // content scroll when the trace is longer than the 600px dialog.
        wndContent.expand(wndStackTrace);
        wndContent.getStyle().set("overflow", "auto");

        Button wndButtonCopy = new Button("Copy to clipboard", VaadinIcon.COPY.create());
        wndButtonCopy.addClickListener(event -> copyToClipboard(stackTraceText));
        Button wndButtonClose = new Button("Close",
                event -> wndDialog.close());
        wndButtonClose.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        wndDialog.add(wndContent);
        wndDialog.getFooter().add(wndButtonCopy, wndButtonClose);
        msh.zr.web.help.OnlineHelpLinks.addToDialog(wndDialog, msh.zr.web.help.ZrHelpPage.DIRECTORY_SERVICE);
        wndDialog.open();
    }

    private void copyToClipboard(String text) {
        // The text is passed as the $0 argument rather than pasted into the script, so quotes and
        // line breaks in the trace need no escaping.
        UI.getCurrent().getPage().executeJs("navigator.clipboard.writeText($0)", text);
        Notification.show("Copied to clipboard", 2000, Notification.Position.BOTTOM_START);
    }

    private String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the trace and its cause chain through the PrintWriter into the
        // StringWriter, so toString returns it all as one string.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
