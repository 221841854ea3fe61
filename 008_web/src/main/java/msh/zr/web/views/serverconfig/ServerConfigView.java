/*
 * Admin-only page that edits the SMTP host and port held in one bean fetched from
 * ServerConfigService. The constructor builds the form and the button bar, binds both fields, then
 * loads the settings. Because the bean is attached with setBean, each field change that passes
 * validation is written straight into it. Save therefore only validates and hands that same object
 * back to the service. When validation fails the binder marks the bad fields, and nothing is saved
 * or announced.
 */
package msh.zr.web.views.serverconfig;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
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
import msh.zr.web.service.ServerConfigService;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;

@Route(value = "server-config", layout = MainLayout.class)
@PageTitle("Server Config - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class ServerConfigView extends VerticalLayout {

    private final ServerConfigService service;
    /**
     * The binder is the only link between the two fields and the bean; save never reads the fields
     * themselves.
     */
    private final Binder<ServerConfigItem> binder = new Binder<>(ServerConfigItem.class);
    private final TextField wndTextFieldSmtpHost = new TextField("SMTP host");
    private final IntegerField wndIntegerFieldSmtpPort = new IntegerField("SMTP port");

    /**
     * This is the same instance the binder holds. It is set in loadSettings and passed to
     * saveSettings, so replacing it without calling setBean again would save stale values.
     */
    private ServerConfigItem bean;

    public ServerConfigView(ServerConfigService service) {
        this.service = service;

        setSizeFull();
        add(
                OnlineHelpLinks.header("Server Config", ZrHelpPage.SERVER_CONFIG),
                new ContentColumn("760px", buildForm(), buildButtonBar())
        );

        // The bindings exist before loadSettings calls setBean, which then copies the stored host
        // and port into both fields.
        bindFields();
        loadSettings();
    }

    private VerticalLayout buildForm() {
        wndTextFieldSmtpHost.setWidthFull();
        wndIntegerFieldSmtpPort.setStepButtonsVisible(true);
        // The field's own limits mirror the validator in bindFields, and that validator is what
        // save checks.
        wndIntegerFieldSmtpPort.setMin(1);
        wndIntegerFieldSmtpPort.setMax(65535);
        wndIntegerFieldSmtpPort.setWidth("160px");

        Span wndHint = new Span("Endpoint used to send autoreplies, forwards, and notifications.");
        wndHint.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        wndHint.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");

        VerticalLayout wndForm = new VerticalLayout(wndTextFieldSmtpHost, wndIntegerFieldSmtpPort, wndHint);
        wndForm.setPadding(false);
        wndForm.setSpacing(false);
        return wndForm;
    }

    private void bindFields() {
        // asRequired treats an empty host as missing, so a cleared field stops save with this
        // message.
        binder.forField(wndTextFieldSmtpHost)
              .asRequired("SMTP host is required")
              .bind(ServerConfigItem::getSmtpHost, ServerConfigItem::setSmtpHost);

        // asRequired rejects an empty field, and the validator then rejects numbers outside
        // 1–65535: 0 or 70000 fail, while 587 passes.
        binder.forField(wndIntegerFieldSmtpPort)
              .asRequired("SMTP port is required")
              .withValidator(value -> Objects.nonNull(value)
                      && value >= 1 && value <= 65535, "Port must be between 1 and 65535")
              .bind(ServerConfigItem::getSmtpPort, ServerConfigItem::setSmtpPort);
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
        // The service result is edited in place by the binder and is not copied, so it must not be
        // shared elsewhere while the page is open.
        bean = service.getSettings();
        binder.setBean(bean);
    }

    private void save() {
        // validate() checks every binding. When it passes, the bean already holds all the field
        // values, so it is saved as it stands.
        if (binder.validate()
                  .isOk()) {
            service.saveSettings(bean);
            // The 3000 ms success toast appears only if saveSettings returns without throwing.
            Notification.show("Settings saved", 3000, Notification.Position.BOTTOM_START)
                        .addThemeVariants(NotificationVariant.LUMO_SUCCESS);
        }
    }
}
