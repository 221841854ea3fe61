/*
 * Shows the installation's current license on the "license" route and lets administrators fetch or
 * upload a license key. The constructor builds a details section of read-only labels. It adds a
 * manage section only for admins. On each navigation, beforeEnter calls refresh, which reads one
 * LicenseItem from LicenseService and rewrites every label from it. The "Get license key" button
 * and a finished .key upload both call the service and then refresh, so a successful change shows
 * at once. A LicensePreconditionException opens an explanatory dialog, and any other failure
 * becomes an error notification.
 */
package msh.zr.web.views.license;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.streams.InMemoryUploadHandler;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.flow.spring.security.AuthenticationContext;

import jakarta.annotation.security.PermitAll;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.LicenseType;
import msh.zr.web.demo.DemoMode;
import msh.zr.web.demo.DemoNotice;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.security.Roles;
import msh.zr.web.service.LicensePreconditionException;
import msh.zr.web.service.LicenseService;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;

/**
 * Vaadin view that any signed-in user may open; only the manage section depends on the admin role.
 */
@Slf4j
@Route(value = "license", layout = MainLayout.class)
@PageTitle("License - MSH Zimbra Rules")
@PermitAll
public class LicenseView extends VerticalLayout implements BeforeEnterObserver {
    /** Text of the servers field, filled with the number of servers. */
    static final String SERVERS_TEXT = "%d (reported with every license request)";

    /**
     * Medium localized style fixed to the US locale, so dates read the same whatever the server or
     * browser locale is.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
             .ofLocalizedDate(FormatStyle.MEDIUM)
             .withLocale(Locale.US);

    private final LicenseService licenseService;

    /**
     * The field and labels are created once and placed by buildDetailsSection; refresh later only
     * sets their text and colour, so they must stay instance fields.
     */
    private final TextField wndTextFieldLicenseId = new TextField();
    private final Span wndLabelStatus = new Span();
    private final Span wndLabelType = new Span();
    private final Span wndLabelExpiry = new Span();
    private final Span wndLabelTarget = new Span();
    private final Span wndLabelLicensedTo = new Span();
    private final Span wndLabelMailboxes = new Span();
    private final Span wndLabelServers = new Span();

    public LicenseView(LicenseService licenseService,
            AuthenticationContext authContext) {
        this.licenseService = licenseService;

        setSizeFull();

        // The details section is built here, but its labels stay empty until beforeEnter runs
        // refresh.
        final ContentColumn wndContent = new ContentColumn("760px", buildDetailsSection());

        // In demo mode a notice bar goes above the help header; the manage section later swaps its
        // upload for a disabled button as well.
        if (DemoMode.enabled()) {
            add(DemoNotice.bar("Demo", "In demo mode entering a license key is disabled here."));
        }
        add(OnlineHelpLinks.header("License", ZrHelpPage.LICENSE), wndContent);

        // Non-admins get no manage section at all, so they have no way to request or upload a key
        // from this view.
        if (isAdmin(authContext)) {
            wndContent.add(buildManageSection());
        }
    }

    private boolean isAdmin(AuthenticationContext authContext) {
        return Roles.isAdmin(authContext);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Reloading on every navigation rather than in the constructor keeps the labels current
        // each time the route is entered.
        refresh();
    }

    private VerticalLayout buildDetailsSection() {
        wndTextFieldLicenseId.setReadOnly(true);
        wndTextFieldLicenseId.setWidth("320px");

        final Button wndButtonCopy = new Button("Copy", VaadinIcon.COPY.create());
        wndButtonCopy.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
        wndButtonCopy.addClickListener(e -> copyLicenseId());

        final HorizontalLayout wndLicenseIdRow = new HorizontalLayout(wndTextFieldLicenseId, wndButtonCopy);
        wndLicenseIdRow.setAlignItems(FlexComponent.Alignment.BASELINE);

        final FormLayout wndForm = new FormLayout();
        // A minimum width of "0" with one column keeps the form a single column at every screen
        // width.
        wndForm.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
        wndForm.addFormItem(wndLicenseIdRow, "License Id");
        wndForm.addFormItem(wndLabelStatus, "License status");
        wndForm.addFormItem(wndLabelType, "Type");
        wndForm.addFormItem(wndLabelExpiry, "Expiry");
        wndForm.addFormItem(wndLabelTarget, "License target");
        wndForm.addFormItem(wndLabelLicensedTo, "Licensed to");
        wndForm.addFormItem(wndLabelMailboxes, "Mailboxes");
        wndForm.addFormItem(wndLabelServers, "Servers");

        return buildSection("License Details", wndForm);
    }

    private VerticalLayout buildManageSection() {
        final Button wndButtonGet = new Button("Get license key", VaadinIcon.DOWNLOAD.create());
        wndButtonGet.addClickListener(e
                -> getLicense());

        // Carries the uploaded bytes from the upload handler callback to the all-finished
        // listener; the listener empties it with getAndSet(null), so a later finish event without
        // new data passes null and imports nothing.
        final AtomicReference<byte[]> wndUploadedContent = new AtomicReference<>();

        // The whole file is held in memory and stored in the reference when the upload completes.
        final InMemoryUploadHandler wndUploadHandler = UploadHandler.inMemory((metadata, data)
                -> wndUploadedContent.set(data));
        final Upload wndUpload = new Upload(wndUploadHandler);

        // Files without the .key extension are rejected by the upload and reported by the
        // rejected-file listener below. No MIME type is required: browsers type a .key file as
        // they please (Keynote, PGP keys), and the licence check reads the content itself.
        wndUpload.setAcceptedFileExtensions(".key");
        // Only one key file can be chosen per upload.
        wndUpload.setMaxFiles(1);
        wndUpload.setDropAllowed(false);

        final Button wndUploadButton = new Button("Enter license key...", VaadinIcon.UPLOAD.create());
        wndUpload.setUploadButton(wndUploadButton);
        wndUpload.getStyle()
                .set("border", "none")
                .set("padding", "0")
                .set("margin", "0");

        // Import starts only when all uploads have finished; if the file was rejected, no bytes
        // were stored and applyUploadedKey returns at once.
        wndUpload.addAllFinishedListener(e -> applyUploadedKey(wndUploadedContent.getAndSet(null)));
        wndUpload.addFileRejectedListener(e
                -> showError("File rejected: " + e.getErrorMessage(), null));

        final Button wndButtonUploadDisabled = new Button("Enter license key...", VaadinIcon.UPLOAD.create());
        wndButtonUploadDisabled.setEnabled(false);

        // In demo mode the disabled look-alike button takes the upload's place, while "Get license
        // key" stays active.
        final HorizontalLayout wndButtons = new HorizontalLayout(wndButtonGet, DemoMode.enabled() ? wndButtonUploadDisabled : wndUpload);
        wndButtons.setAlignItems(FlexComponent.Alignment.CENTER);

        final Span wndHint = new Span("Demo mode shuffles the subject "
                + "of matched messages. Use \"Get license key\" for a 90-day trial, or upload a license.key file. "
                + "A key is issued for the mailboxes synced from the directory service, so configure it "
                + "and run a sync first. Contact support@vendor.example with your License Id "
                + "if automatic licensing fails.");
        wndHint.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        wndHint.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");

        return buildSection("Manage License", wndButtons, wndHint);
    }

    private void refresh() {
        final LicenseItem item = licenseService.getLicense();

        // A missing license id shows as an empty field, and Copy then copies an empty string.
        wndTextFieldLicenseId.setValue(nullToEmpty(item.getLicenseId()));

        wndLabelType.setText(typeText(item.getLicenseType()));
        wndLabelLicensedTo.setText(blankToNa(item.getLicensedTo()));
        wndLabelExpiry.setText(expiryText(item));
        wndLabelTarget.setText(targetText(item));
        applyMailboxes(item);
        // For example, 2 servers shows "2 (reported with every license request)".
        wndLabelServers.setText(SERVERS_TEXT.formatted(item.getServers()));

        applyStatus(item);
    }

    private void applyStatus(LicenseItem item) {
        final boolean valid = item.isValid();
        final String reason = item.getInvalidReason();
        // A null or blank reason gives just "Invalid"; a reason such as "expired" gives "Invalid -
        // expired".
        wndLabelStatus.setText(valid ? "Valid"
                : "Invalid" + ((Objects.isNull(reason) || reason.isBlank()) ? ""
                        : " - " + reason));
        // The colour is set on both branches, so a status that turns valid loses its earlier red.
        wndLabelStatus.getStyle().set("color", valid
                ? "var(--aura-green-text, #1a7f37)"
                : "var(--aura-red-text, #b42318)");
    }

    private void applyMailboxes(LicenseItem item) {
        final StringBuilder text = new StringBuilder(mailboxesText(item));

        final String warning = item.getMailboxWarning();
        // A blank warning counts as no warning, so neither text nor colour changes.
        final boolean exceeded = Objects.nonNull(warning) && !warning.isBlank();
        if (exceeded) {
            text.append(" - ").append(warning);
        }
        wndLabelMailboxes.setText(text.toString());

        // The label is reused across refreshes, so the colour must be removed when the warning
        // clears, or the red would stay.
        if (exceeded) {
            wndLabelMailboxes.getStyle().set("color", "var(--aura-red-text, #b42318)");
        } else {
            wndLabelMailboxes.getStyle().remove("color");
        }
    }

    private String mailboxesText(LicenseItem item) {
        // Zero synced mailboxes gives the fixed message; 42 gives "42 synced" plus the last-sync
        // suffix, if one exists.
        final String synced = (item.getSyncedMailboxes() == 0)
                ? "No mailbox synced from the directory service"
                : "%d synced%s"
                        .formatted(item.getSyncedMailboxes(), lastSyncText(item.getLastSyncedAt()));

        // Only a USER target with a positive value adds the licensed count, e.g. "42 synced, 50
        // licensed"; a null target type adds nothing here.
        return ((item.getTargetType() == LicenseTargetType.USER) && (item.getTargetValue() > 0)
                ? "%s, %d licensed".formatted(synced, item.getTargetValue())
                : synced);
    }

    /** Shows when the directory sync last ran, or nothing if it never did. */
    private String lastSyncText(Instant lastSyncedAt) {
        if (Objects.isNull(lastSyncedAt)) {
            return "";
        }

        // The instant is turned into a date in the JVM's default time zone, so the day shown
        // follows the server's zone.
        final String when = lastSyncedAt.atZone(ZoneId.systemDefault()).toLocalDate().format(DATE_FORMAT);

        return " (last sync %s)".formatted(when);
    }

    private String typeText(LicenseType type) {
        if (Objects.isNull(type)) {
            return "N/A";
        }

        // The switch has no default branch, so it compiles only while every LicenseType constant
        // is listed; FULL and FULL_EXPIRATION both display "Full".
        return switch (type) {
            case LicenseType.FULL,
                    LicenseType.FULL_EXPIRATION ->
                "Full";
            case LicenseType.TRIAL ->
                "Trial";
            case LicenseType.DEMO ->
                "Demo";
        };
    }

    private String expiryText(LicenseItem item) {
        final LicenseType type = item.getLicenseType();
        // FULL and DEMO never show a date; FULL_EXPIRATION and TRIAL show one only when an expiry
        // date is set.
        if ((type == LicenseType.FULL)
                || (type == LicenseType.DEMO)
                || Objects.isNull(item.getExpiryDate())) {
            return "N/A";
        }

        final LocalDate expiry = item.getExpiryDate();
        // Today comes from the system clock in the default zone, the same zone the expiry
        // comparison relies on.
        final LocalDate today = LocalDate.now();
        final String formatted = expiry.format(DATE_FORMAT);

        // Traced: an expiry of yesterday gives "expired", today gives 0 days and "last day",
        // tomorrow gives "1 day left", and ten days ahead gives "10 days left".
        if (today.isAfter(expiry)) {
            return "%s (expired)".formatted(formatted);
        }

        final long days = ChronoUnit.DAYS.between(today, expiry);
        if (days == 0) {
            return "%s (last day)".formatted(formatted);
        }
        if (days == 1) {
            return "%s (1 day left)".formatted(formatted);
        }

        return "%s (%d days left)".formatted(formatted, days);
    }

    private String targetText(LicenseItem item) {
        // A null target type counts as per-mailbox, unlike mailboxesText, which then adds no
        // licensed count.
        final LicenseTargetType target = Objects.isNull(item.getTargetType())
                ? LicenseTargetType.USER
                : item.getTargetType();

        if (target != LicenseTargetType.USER) {
            return "Server";
        }

        // For example, a target value of 50 shows "Per mailbox - 50 licensed", and 0 or less shows
        // just "Per mailbox".
        return (item.getTargetValue() > 0)
                ? "Per mailbox - %d licensed".formatted(item.getTargetValue())
                : "Per mailbox";
    }

    /**
     * The labels are refreshed only after the service call succeeds, so a failed request leaves
     * the old values shown.
     */
    private void getLicense() {
        try {
            licenseService.requestLicense();
            refresh();
            showSuccess("License imported/updated successfully.");
        } catch (LicensePreconditionException ex) {
            // A missing precondition is an expected user situation, so it is logged at info and
            // explained in a dialog instead of an error notification.
            log.info("License key not requested: {}", ex.getMessage());
            showPreconditionDialog(ex.getMessage());
        } catch (Exception ex) {
            log.warn("Failed to get license key", ex);
            showError("Failed to get license key: " + ex.getMessage(), ex);
        }
    }

    /**
     * Null means no bytes arrived since the last import, so nothing is sent to the service.
     */
    private void applyUploadedKey(byte[] content) {
        if (Objects.isNull(content)) {
            return;
        }
        try {
            licenseService.uploadLicenseKey(content);
            refresh();
            showSuccess("License key imported successfully.");
        } catch (Exception ex) {
            log.warn("Failed to import license key", ex);
            showError("Failed to import license key: " + ex.getMessage(), ex);
        }
    }

    private void copyLicenseId() {
        // The browser's clipboard API writes the current field value; the success notification
        // follows without waiting for the browser's result.
        UI.getCurrent().getPage().executeJs(
                "navigator.clipboard.writeText($0)",
                wndTextFieldLicenseId.getValue());
        showSuccess("License Id copied to clipboard.");
    }

    /**
     * Builds a titled section with a border around the given parts.
     */
    private VerticalLayout buildSection(String title, Component... parts) {
        final VerticalLayout section = new VerticalLayout();
        section.setPadding(true);
        section.setSpacing(true);
        section.getStyle()
                .set("border", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)")
                .set("border-radius", "var(--vaadin-radius-m, 8px)");

        final H4 wndTitle = new H4(title);
        wndTitle.getStyle().set("margin", "0 0 8px 0");
        section.add(wndTitle);
        // Parts are added after the title, in the order given.
        section.add(parts);

        return section;
    }

    private void showSuccess(String message) {
        // Success notifications stay 3000 ms; errors stay 5000 ms, so failures remain readable
        // longer.
        Notification.show(message, 3000, Notification.Position.BOTTOM_START)
                .addThemeVariants(NotificationVariant.LUMO_SUCCESS);
    }

    private void showPreconditionDialog(String reason) {
        // A new dialog is built on each call; its footer button only closes it.
        final Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Directory service required");
        wndDialog.setWidth("520px");

        final Paragraph wndReason = new Paragraph(reason);
        final Paragraph wndExplanation = new Paragraph("A license key is issued for the mailboxes "
                + "synced from the directory service, so the license server is not contacted until "
                + "the directory service is configured and a sync has brought at least one mailbox in. "
                + "Configure it on the Directory Service page, run Sync, then click Get license key again.");
        wndExplanation.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");

        final Button wndButtonClose = new Button("Close", e
                -> wndDialog.close());
        wndButtonClose.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        wndDialog.add(wndReason, wndExplanation);
        wndDialog.getFooter().add(wndButtonClose);
        // Adds the license help page link to the dialog before it opens.
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.LICENSE);
        wndDialog.open();
    }

    private void showError(String message, Throwable ex) {
        Notification.show(message, 5000, Notification.Position.BOTTOM_START)
                .addThemeVariants(NotificationVariant.LUMO_ERROR);
    }

    private String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }

    private String blankToNa(String value) {
        // Null, empty and whitespace-only values all show as "N/A".
        return (!Objects.isNull(value) && !value.isBlank()) ? value : "N/A";
    }
}
