/*
 * Lets a signed-in user compose a test email in a tabbed Vaadin form, run it through a locally
 * built rules tester and store the processed result before returning to the Rules Tester page. On
 * each navigation, beforeEnter takes an optional seed message and copies its fields into the form.
 * Send validates the addresses and date, turns the form into a TestMessage and wires a fresh
 * RulesTesterService from directory lists, milter settings, a threshold protector and the
 * simulated script result. The headers and attachments grids edit plain lists through list data
 * providers. Protection and body-type radios toggle which editors are visible or enabled.
 */
package msh.zr.web.views.rulestester;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.streams.UploadHandler;

import jakarta.annotation.security.PermitAll;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.MailAddress;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.external.ScriptSimulation;
import msh.app.lib.license.LicenseType;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.rulestester.MessageFromTestMessageFactory;
import msh.app.lib.rulestester.RulesTesterAttachmentLoaderService;
import msh.app.lib.rulestester.RulesTesterAttachmentSaverService;
import msh.app.lib.rulestester.RulesTesterDirectoryServiceCacheQueryService;
import msh.app.lib.rulestester.RulesTesterProcessRunnerService;
import msh.app.lib.rulestester.RulesTesterSendMessageService;
import msh.app.lib.rulestester.RulesTesterService;
import msh.app.lib.rulestester.TestMessage;
import msh.app.lib.rulestester.TestMessageProtection;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.app.license.lib.License;
import msh.app.license.lib.LicenseValid;
import msh.lib.base.ContextAdapter;
import msh.lib.base.EnvContextAdapter;
import msh.lib.base.iface.IEnvContext;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.ComposeSeedHolder;
import msh.zr.web.service.DomainAttributesService;
import msh.zr.web.service.GroupAttributesService;
import msh.zr.web.service.PostfixMilterSettingsService;
import msh.zr.web.service.RulesTesterThresholdHolder;
import msh.zr.web.service.TemplateContentConverter;
import msh.zr.web.service.TestMessageStore;
import msh.zr.web.service.UserAttributesService;
import msh.zr.web.views.Breadcrumb;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.templates.QuillEditor;

/**
 * Full-page authoring view for a test message with header and attachment lists, a body editor and
 * the advanced fields. Cancel returns to the Rules Tester; Send runs the message through the rules
 * tester and stores the result via {@link TestMessageStore#addFirst}.
 */
@Route(value = "rules-tester/compose", layout = MainLayout.class)
@PageTitle("New Test Message - MSH Zimbra Rules")
@PermitAll
public class TestMessageComposeView extends VerticalLayout implements BeforeEnterObserver {

    /**
     * Error text shown under every recipient field whose value fails the recipient-format check in
     * addressesValid.
     */
    private static final String ADDRESS_FORMAT_HINT
            = "Use name@domain or \"Name\" <name@domain>, several separated by commas or semicolons";

    private final PostfixMilterSettingsService postfixMilterSettingsService;
    private final TestMessageStore testMessageStore;
    private final UserAttributesService userAttributesService;
    private final GroupAttributesService groupAttributesService;
    private final DomainAttributesService domainAttributesService;
    private final ComposeSeedHolder composeSeedHolder;
    private final RulesTesterThresholdHolder thresholdHolder;
    private final TemplateContentConverter converter;

    /**
     * The picker holds a LocalDateTime with no zone; sendMessage reads it back in the server's
     * default zone.
     */
    private final DateTimePicker wndDateTime = new DateTimePicker("Sent date");
    private final ComboBox<String> wndComboBoxFrom = new ComboBox<>("From");
    private final ComboBox<String> wndComboBoxTo = new ComboBox<>("To");
    private final ComboBox<String> wndComboBoxCc = new ComboBox<>("Cc");
    private final ComboBox<String> wndComboBoxBcc = new ComboBox<>("Bcc");
    private final TextField wndTextFieldSubject = new TextField("Subject");

    private final RadioButtonGroup<ContentFormatType> wndRadioBodyType = new RadioButtonGroup<>("Body type");
    private final QuillEditor wndQuillEditor = new QuillEditor();
    private final RadioButtonGroup<TestMessageProtection> wndRadioProtection = new RadioButtonGroup<>("Protection");
    private final TextArea wndTextAreaBody = new TextArea("Body");

    /**
     * The grid's data provider wraps this same list, so every add, set, remove or clear on it
     * needs a refreshAll before the grid shows the change.
     */
    private final List<MimeHeader> headers = new ArrayList<>();
    private final ListDataProvider<MimeHeader> headersDataProvider = new ListDataProvider<>(headers);
    private final Grid<MimeHeader> wndHeadersGrid = new Grid<>();

    /**
     * Filled by uploads and by the seed; sendMessage copies it into a new AttachmentCollection, so
     * the message does not share the list itself.
     */
    private final List<Attachment> attachments = new ArrayList<>();
    private final ListDataProvider<Attachment> attachmentsDataProvider = new ListDataProvider<>(attachments);
    private final Grid<Attachment> wndAttachmentsGrid = new Grid<>();

    /**
     * NumberField yields a Double or null; scriptSimulation turns it into an int exit code.
     */
    private final NumberField wndNumberFieldScriptExitCode = new NumberField("Simulated script exit code");
    private final TextArea wndTextAreaScriptOutput = new TextArea("Simulated script output");

    /**
     * Null when the page was opened without a seed; sendMessage then generates a new message id
     * and leaves the trace empty.
     */
    private TestMessage seed;
    /**
     * Assigned while buildForm runs and read by updateProtection, so protection updates only work
     * once the form has been built.
     */
    private VerticalLayout wndBodySection;
    private Tab wndTabAttachments;

    /**
     * Builds the compose layout; the seed is read in {@link #beforeEnter(BeforeEnterEvent)}.
     */
    public TestMessageComposeView(
            PostfixMilterSettingsService postfixMilterSettingsService,
            TestMessageStore testMessageStore,
            UserAttributesService userAttributesService,
            GroupAttributesService groupAttributesService,
            DomainAttributesService domainAttributesService,
            ComposeSeedHolder composeSeedHolder,
            RulesTesterThresholdHolder thresholdHolder,
            TemplateContentConverter converter) {
        this.postfixMilterSettingsService = postfixMilterSettingsService;
        this.testMessageStore = testMessageStore;
        this.userAttributesService = userAttributesService;
        this.groupAttributesService = groupAttributesService;
        this.domainAttributesService = domainAttributesService;
        this.composeSeedHolder = composeSeedHolder;
        this.thresholdHolder = thresholdHolder;
        this.converter = converter;
        setSizeFull();
        // Each combo is loaded once with the directory users known at construction, so users added
        // later appear only in a newly created view.
        configureRecipientCombos();
        add(
                OnlineHelpLinks.header("New test message", ZrHelpPage.RULES_TESTER_COMPOSE),
                new ContentColumn("720px", buildHeader(), buildForm(), buildButtonBar()));
    }

    /**
     * Picks up the seed left in the {@link ComposeSeedHolder}; without one an empty message is started.
     */
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Runs on every navigation to this route; a null result makes populateFromSeed reset all
        // fields to an empty message.
        seed = composeSeedHolder.consume();
        populateFromSeed();
    }

    /**
     * Loads every known email into the recipient combos and shows "DisplayName &lt;email&gt;" in the
     * dropdown. When the same email exists in more than one directory entry the first one wins.
     */
    private void configureRecipientCombos() {
        // The same list feeds both the item list and the labels, so both come from a single
        // service call.
        List<UserAttributes> users = userAttributesService.list();
        // distinct keeps the first occurrence of each email in directory order, and the blank
        // filter keeps empty entries out of the dropdown.
        List<String> emails = users.stream()
                .map(UserAttributes::email)
                .filter(this::notBlank)
                .distinct()
                .toList();
        // Maps each email to the label of the first user that has it; for example, two users
        // sharing a@x named Ann and Bob give "Ann <a@x>".
        Map<String, String> displayByEmail = new LinkedHashMap<>();
        users.stream()
                .filter(u -> notBlank(u.email()))
                .forEach(u -> displayByEmail.putIfAbsent(u.email(), userLabel(u)));
        List.of(wndComboBoxFrom, wndComboBoxTo, wndComboBoxCc, wndComboBoxBcc)
                .forEach(combo -> setupRecipientCombo(combo, emails, displayByEmail));
    }

    private void setupRecipientCombo(ComboBox<String> combo, List<String> emails,
                                     Map<String, String> displayByEmail) {
        combo.setWidthFull();
        // Custom values let the user type addresses that are not in the directory, such as several
        // comma-separated recipients.
        combo.setAllowCustomValue(true);
        combo.setClearButtonVisible(true);
        combo.setItems(emails);
        // A typed value that is not a directory email has no map entry, so the raw string is shown
        // as its own label.
        combo.setItemLabelGenerator(email -> displayByEmail.getOrDefault(email, email));
        // Without this listener a typed custom value would be dropped on blur, because it is not
        // among the combo's items.
        combo.addCustomValueSetListener(e -> combo.setValue(e.getDetail()));
    }

    private HorizontalLayout buildHeader() {
        return new Breadcrumb()
                .link("Rules Tester", RulesTesterView.class)
                .current("New message");
    }

    /** TabSheet: Message = From/To/Subject/Body, Details = Date/Cc/Bcc/Protection, then Attachments, Headers and Scripts. */
    private TabSheet buildForm() {
        wndDateTime.setWidthFull();
        wndTextFieldSubject.setWidthFull();
        // Message tab: who the message is from/to, the subject and its content.
        VerticalLayout wndTabMessage = new VerticalLayout(
                wndComboBoxFrom, wndComboBoxTo, wndTextFieldSubject, buildBodySection());
        wndTabMessage.setPadding(false);
        wndTabMessage.setSpacing(false);
        // Details tab: the message's metadata (date, copy recipients, protection).
        VerticalLayout wndTabDetails = new VerticalLayout(
                wndDateTime, wndComboBoxCc, wndComboBoxBcc, buildProtection());
        wndTabDetails.setPadding(false);
        wndTabDetails.setSpacing(false);
        TabSheet wndTabs = new TabSheet();
        wndTabs.setWidthFull();
        wndTabs.add("Message", wndTabMessage);
        wndTabs.add("Details", wndTabDetails);
        // The tab handle is kept so updateProtection can disable the whole Attachments tab for
        // protections whose body is not readable.
        wndTabAttachments = wndTabs.add("Attachments", buildAttachmentsTab());
        wndTabs.add("Headers", buildHeadersTab());
        wndTabs.add("Scripts", buildScriptsTab());
        return wndTabs;
    }

    /** The Body section of the Message tab: body-format picker plus the matching editor. */
    private VerticalLayout buildBodySection() {
        wndRadioBodyType.setItems(ContentFormatType.HTML, ContentFormatType.TEXT);
        wndRadioBodyType.setItemLabelGenerator(type -> type == ContentFormatType.HTML ? "Html" : "Text");
        // The default is set before the listener is attached, so no change event fires here; the
        // explicit updateBodyEditor call at the end shows the matching editor.
        wndRadioBodyType.setValue(ContentFormatType.HTML);
        wndRadioBodyType.addValueChangeListener(e -> updateBodyEditor());

        wndQuillEditor.setWidthFull();

        wndTextAreaBody.setLabel(null);
        wndTextAreaBody.setWidthFull();
        wndTextAreaBody.setMinHeight("240px");

        // Both editors stay in the layout and only their visibility changes, so switching the body
        // type keeps the text typed into each one.
        wndBodySection = new VerticalLayout(wndRadioBodyType, wndQuillEditor, wndTextAreaBody);
        wndBodySection.setPadding(false);
        wndBodySection.setSpacing(false);
        updateBodyEditor();
        return wndBodySection;
    }

    /**
     * The message protection switch. An encrypted message carries its body and attachments inside the
     * ciphertext, so any change that disables the body section also disables the attachments tab.
     */
    private RadioButtonGroup<TestMessageProtection> buildProtection() {
        wndRadioProtection.setItems(TestMessageProtection.values());
        wndRadioProtection.setItemLabelGenerator(TestMessageProtection::getLabel);
        // NONE is set before the value-change listener is added on purpose: a change event here
        // would call updateProtection while wndTabAttachments is still null, because the
        // Attachments tab is built after the Details tab.
        wndRadioProtection.setValue(TestMessageProtection.NONE);
        wndRadioProtection.addValueChangeListener(e -> updateProtection());
        return wndRadioProtection;
    }

    /**
     * Greys out the body-related controls for an encrypted protection (an encrypted message hides its
     * body and attachments inside the ciphertext, so rules cannot see them) and shows why underneath
     * the switch. Stored field values are kept either way — switching the protection back restores
     * them as they are.
     */
    private void updateProtection() {
        // A null protection, which a seed can supply, is treated as readable, so the body stays
        // enabled.
        boolean readable = Optional.ofNullable(wndRadioProtection.getValue())
                .map(TestMessageProtection::isBodyReadable).orElse(true);
        wndBodySection.setEnabled(readable);
        wndTabAttachments.setEnabled(readable);
        wndRadioProtection.setHelperText(readable ? null
                : "An encrypted message carries its body and attachments inside the ciphertext; "
                  + "rules cannot see them.");
    }

    private void updateBodyEditor() {
        // Any value other than HTML, including null, shows the plain text area instead of the rich
        // editor.
        boolean html = wndRadioBodyType.getValue() == ContentFormatType.HTML;
        wndQuillEditor.setVisible(html);
        wndTextAreaBody.setVisible(!html);
    }

    /** The Attachments tab: a toolbar (Upload + Remove) above the attachments grid. */
    private VerticalLayout buildAttachmentsTab() {
        wndAttachmentsGrid.addColumn(attachment -> attachment.fileName())
                .setHeader("File name").setAutoWidth(true);
        wndAttachmentsGrid.addColumn(attachment -> attachment.contentType())
                .setHeader("Content type").setAutoWidth(true);
        wndAttachmentsGrid.addColumn(attachment -> attachment.size())
                .setHeader("Size (bytes)").setAutoWidth(true);
        wndAttachmentsGrid.setDataProvider(attachmentsDataProvider);
        wndAttachmentsGrid.setHeight("240px");

        Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
        wndButtonRemove.setEnabled(false);
        // Remove is enabled only while a row is selected; deselectAll after a removal fires this
        // listener again and disables it.
        wndAttachmentsGrid.addSelectionListener(e ->
                wndButtonRemove.setEnabled(e.getFirstSelectedItem().isPresent()));
        wndButtonRemove.addClickListener(e ->
                wndAttachmentsGrid.getSelectedItems().stream().findFirst().ifPresent(attachment -> {
                    attachments.remove(attachment);
                    wndAttachmentsGrid.deselectAll();
                    attachmentsDataProvider.refreshAll();
                }));

        // The in-memory handler receives the whole file content and wraps it as an Attachment with
        // the browser-reported name and content type.
        Upload wndUpload = new Upload(UploadHandler.inMemory((metadata, data) -> {
            attachments.add(Attachment.of(metadata.fileName(), data, metadata.contentType()));
            attachmentsDataProvider.refreshAll();
        }));
        wndUpload.setDropAllowed(false);
        // 10485760 bytes is 10 × 1024 × 1024, which matches the 10 MB quoted in the rejection
        // notification below.
        wndUpload.setMaxFileSize(10485760);
        wndUpload.addFileRejectedListener(e -> Notification
                .show("%s was not added, the largest attachment is %d MB."
                        .formatted(e.getFileName(), 10L), 5000,
                        Notification.Position.BOTTOM_START)
                .addThemeVariants(NotificationVariant.LUMO_ERROR));
        wndUpload.setUploadButton(new Button("Upload files...", VaadinIcon.UPLOAD.create()));
        wndUpload.getStyle().set("border", "none").set("padding", "0").set("margin", "0");
        // The upload component lists finished files next to its button; the attachments grid below
        // already shows them, so hide the duplicate list and clear it after every batch.
        wndUpload.getElement().executeJs("this.querySelector('[slot=\"file-list\"]').style.display='none';");
        // Clearing after each batch keeps the hidden upload list from growing while the grid
        // remains the only visible list.
        wndUpload.addAllFinishedListener(e -> wndUpload.clearFileList());

        HorizontalLayout wndToolbar = new HorizontalLayout(wndUpload, wndButtonRemove);
        wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        VerticalLayout pane = new VerticalLayout(wndToolbar, wndAttachmentsGrid);
        pane.setPadding(false);
        pane.setSpacing(true);
        return pane;
    }

    /** The Scripts tab: the simulated exit code and output that External script conditions see. */
    private VerticalLayout buildScriptsTab() {
        wndNumberFieldScriptExitCode.setWidthFull();
        wndNumberFieldScriptExitCode.setStep(1);
        wndNumberFieldScriptExitCode.setMin(0);
        // The 0..255 bounds only guide the browser field; scriptSimulation clamps the value again
        // because the field can still hold values outside them.
        wndNumberFieldScriptExitCode.setMax(255);
        wndNumberFieldScriptExitCode.setValue(0d);
        wndNumberFieldScriptExitCode.setHelperText(
                "What External script conditions see instead of running their script");
        wndTextAreaScriptOutput.setWidthFull();
        VerticalLayout wndLayout = new VerticalLayout(wndNumberFieldScriptExitCode, wndTextAreaScriptOutput);
        wndLayout.setPadding(false);
        wndLayout.setSpacing(false);
        return wndLayout;
    }

    /** The script simulation from the Scripts tab, with the exit code rounded and clamped to 0..255. */
    private ScriptSimulation scriptSimulation() {
        // Math.round returns a long that is narrowed to int and then clamped; for example 3.6
        // becomes 4, 300 becomes 255, -2.4 becomes 0 and an empty field becomes 0.
        int exitCode = Optional.ofNullable(wndNumberFieldScriptExitCode.getValue())
                .map(Math::round).map(Long::intValue).map(code -> Math.clamp(code, 0, 255)).orElse(0);
        return ScriptSimulation.of(exitCode, wndTextAreaScriptOutput.getValue());
    }

    /** The Headers tab: a toolbar (Add, Edit, Remove) above a two-column name/value grid. */
    private VerticalLayout buildHeadersTab() {
        wndHeadersGrid.addColumn(header -> header.getName())
                .setHeader("Name").setAutoWidth(true);
        wndHeadersGrid.addColumn(header -> header.getValue())
                .setHeader("Value").setAutoWidth(true);
        wndHeadersGrid.setDataProvider(headersDataProvider);
        wndHeadersGrid.setHeight("240px");

        Button wndButtonAdd = new Button("Add...", VaadinIcon.PLUS.create());
        Button wndButtonEdit = new Button("Edit...", VaadinIcon.EDIT.create());
        Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
        wndButtonEdit.setEnabled(false);
        wndButtonRemove.setEnabled(false);

        // Edit and Remove are only enabled while a header is selected.
        wndHeadersGrid.addSelectionListener(e -> {
            boolean selected = e.getFirstSelectedItem().isPresent();
            wndButtonEdit.setEnabled(selected);
            wndButtonRemove.setEnabled(selected);
        });

        // A null existing header opens the dialog in add mode, and the new header is appended to
        // the end of the list.
        wndButtonAdd.addClickListener(e -> openHeaderDialog(null, header -> {
            headers.add(header);
            headersDataProvider.refreshAll();
        }));
        wndButtonEdit.addClickListener(e ->
                wndHeadersGrid.getSelectedItems().stream().findFirst().ifPresent(header ->
                        openHeaderDialog(header, updated -> {
                            // The header is looked up again when OK is pressed; if it was removed
                            // while the dialog was open, indexOf returns -1 and the edit is
                            // dropped.
                            int idx = headers.indexOf(header);
                            if (idx >= 0) {
                                headers.set(idx, updated);
                                headersDataProvider.refreshAll();
                                // Selecting the replacement keeps Edit and Remove enabled on the
                                // edited row, since the old instance is no longer in the list.
                                wndHeadersGrid.select(updated);
                            }
                        })));
        // Double-click edits the clicked item rather than the grid selection.
        wndHeadersGrid.addItemDoubleClickListener(e ->
                openHeaderDialog(e.getItem(), updated -> {
                    // Same replace-in-place step as Edit, keyed on the double-clicked item so it
                    // works without a prior selection.
                    int idx = headers.indexOf(e.getItem());
                    if (idx >= 0) {
                        headers.set(idx, updated);
                        headersDataProvider.refreshAll();
                        wndHeadersGrid.select(updated);
                    }
                }));
        wndButtonRemove.addClickListener(e ->
                wndHeadersGrid.getSelectedItems().stream().findFirst().ifPresent(header -> {
                    // deselectAll triggers the selection listener, which disables Edit and Remove
                    // once their target is gone.
                    headers.remove(header);
                    wndHeadersGrid.deselectAll();
                    headersDataProvider.refreshAll();
                }));

        HorizontalLayout wndToolbar = new HorizontalLayout(wndButtonAdd, wndButtonEdit, wndButtonRemove);
        wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        VerticalLayout pane = new VerticalLayout(wndToolbar, wndHeadersGrid);
        pane.setPadding(false);
        pane.setSpacing(true);
        return pane;
    }

    /**
     * Modal name/value editor shared by the Add and Edit buttons; a name is mandatory, the value may
     * be empty. {@code existing} null means "add", otherwise the values are pre-filled for editing.
     */
    private void openHeaderDialog(MimeHeader existing, Consumer<MimeHeader> onSave) {
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle(Objects.isNull(existing) ? "Add header" : "Edit header");
        wndDialog.setWidth("480px");

        TextField wndTextFieldName = new TextField("Name");
        wndTextFieldName.setWidthFull();
        wndTextFieldName.setPlaceholder("X-Mailer");
        // nullToEmpty is needed because TextField.setValue does not accept null.
        wndTextFieldName.setValue(Objects.isNull(existing) ? "" : nullToEmpty(existing.getName()));

        TextField wndTextFieldValue = new TextField("Value");
        wndTextFieldValue.setWidthFull();
        wndTextFieldValue.setValue(Objects.isNull(existing) ? "" : nullToEmpty(existing.getValue()));

        VerticalLayout wndDialogContent = new VerticalLayout(wndTextFieldName, wndTextFieldValue);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(e -> {
            String name = wndTextFieldName.getValue();
            // Returning here leaves the dialog open with the error shown; onSave runs only for a
            // non-blank name.
            if (Objects.isNull(name) || name.isBlank()) {
                wndTextFieldName.setInvalid(true);
                wndTextFieldName.setErrorMessage("Name is required");
                return;
            }
            // The name is trimmed, but the value is kept exactly as typed, with null turned into
            // "".
            onSave.accept(MimeHeader.of(name.trim(), nullToEmpty(wndTextFieldValue.getValue())));
            wndDialog.close();
        });
        Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.RULES_TESTER_COMPOSE);
        wndDialog.open();
    }

    private HorizontalLayout buildButtonBar() {
        Button wndButtonSend = new Button("Send", VaadinIcon.PAPERPLANE.create());
        wndButtonSend.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonSend.addClickListener(e -> sendMessage());

        // Cancel navigates away without storing anything; the next visit rebuilds the form from
        // whatever seed is then available.
        Button wndButtonCancel = new Button("Cancel", e -> navigateBack());

        HorizontalLayout bar = new HorizontalLayout(wndButtonSend, wndButtonCancel);
        bar.setAlignItems(FlexComponent.Alignment.CENTER);
        return bar;
    }

    /** Fills every field from the incoming seed (blank for an empty message), defaulting the date to now. */
    private void populateFromSeed() {
        // A seed date is shown as the wall-clock time in its own zone, and a missing date or seed
        // falls back to the current server time.
        wndDateTime.setValue(Objects.isNull(seed) || Objects.isNull(seed.sentDate())
                ? ZonedDateTime.now().toLocalDateTime()
                : seed.sentDate().toLocalDateTime());
        setRecipient(wndComboBoxFrom, Objects.isNull(seed) ? "" : seed.from());
        setRecipient(wndComboBoxTo, Objects.isNull(seed) ? "" : seed.to());
        setRecipient(wndComboBoxCc, Objects.isNull(seed) ? "" : seed.cc());
        setRecipient(wndComboBoxBcc, Objects.isNull(seed) ? "" : seed.bcc());
        wndTextFieldSubject.setValue(Objects.isNull(seed) ? "" : nullToEmpty(seed.subject()));
        String seedHtml = Objects.isNull(seed) ? "" : nullToEmpty(seed.html());
        String seedText = Objects.isNull(seed) ? "" : nullToEmpty(seed.text());
        // A seed with only a text body opens in the text editor.
        boolean useText = seedHtml.isBlank() && !seedText.isBlank();
        wndRadioBodyType.setValue(useText ? ContentFormatType.TEXT : ContentFormatType.HTML);
        // Both editors are filled whatever the chosen type, so switching type later shows the
        // seed's other body.
        wndQuillEditor.setValue(seedHtml);
        wndTextAreaBody.setValue(seedText);
        // Called explicitly because setValue fires no change event when the radio already holds
        // the same value, such as HTML on a repeat visit.
        updateBodyEditor();
        // A seeded body opens with the caret at its start.
        if (Objects.nonNull(seed) && (!seedHtml.isBlank() || !seedText.isBlank())) {
            focusBodyStart(useText);
        }

        // Clearing first drops any rows left from an earlier visit to this view instance before
        // the seed's rows are added.
        headers.clear();
        if (Objects.nonNull(seed) && Objects.nonNull(seed.headerCollection())) {
            headers.addAll(seed.headerCollection());
        }
        headersDataProvider.refreshAll();

        attachments.clear();
        if (Objects.nonNull(seed) && Objects.nonNull(seed.attachmentsCollection())) {
            attachments.addAll(seed.attachmentsCollection());
        }
        attachmentsDataProvider.refreshAll();

        // As with the body type, updateProtection is then called directly, since an unchanged
        // value would not fire the listener.
        wndRadioProtection.setValue(Objects.isNull(seed) ? TestMessageProtection.NONE : seed.protection());
        updateProtection();
    }

    /**
     * Focuses the visible body editor with the caret at the top; the text area is handled on the next
     * animation frame.
     */
    private void focusBodyStart(boolean textMode) {
        // Only the editor that is visible for the chosen body type is focused.
        if (textMode) {
            wndTextAreaBody.getElement().executeJs(
                    "requestAnimationFrame(() => { const input = this.inputElement; if (input) { input.focus(); input.setSelectionRange(0, 0); input.scrollTop = 0; } })");
        } else {
            wndQuillEditor.focusStart();
        }
    }

    private void setRecipient(ComboBox<String> combo, String email) {
        // Null and blank both clear the combo rather than store an empty string as a custom value.
        if (Objects.isNull(email) || email.isBlank()) {
            combo.clear();
            return;
        }
        combo.setValue(email);
    }

    /** Runs the form through the rules tester, stores the outcome and returns to the Rules Tester. */
    private void sendMessage() {
        // Address checks run before the date check, so with both wrong only the address errors are
        // shown on this click.
        if (!addressesValid()) {
            return;
        }
        if (Objects.isNull(wndDateTime.getValue())) {
            wndDateTime.setErrorMessage("Enter the sent date");
            wndDateTime.setInvalid(true);
            return;
        }
        // Clears an error left by an earlier failed send.
        wndDateTime.setInvalid(false);
        boolean isHtml = wndRadioBodyType.getValue() == ContentFormatType.HTML;
        String htmlBody;
        String textBody;
        if (isHtml) {
            htmlBody = nullToEmpty(wndQuillEditor.getValue());
            // In HTML mode the plain-text part is derived from the editor content by the
            // converter; in text mode the HTML part is empty and only the text area is sent.
            textBody = converter.htmlToText(htmlBody);
        } else {
            htmlBody = "";
            textBody = nullToEmpty(wndTextAreaBody.getValue());
        }
        // A seeded message keeps its message id and final trace, so a resent message carries them
        // into the new run; a new message gets a random UUID.
        TestMessage item = new TestMessage(
                "Sent",
                Objects.isNull(seed) ? UUID.randomUUID().toString() : seed.messageId(),
                Objects.isNull(seed) ? "" : nullToEmpty(seed.finalTrace()),
                wndDateTime.getValue().atZone(ZoneId.systemDefault()),
                recipientValue(wndComboBoxFrom),
                recipientValue(wndComboBoxTo),
                recipientValue(wndComboBoxCc),
                recipientValue(wndComboBoxBcc),
                wndTextFieldSubject.getValue(),
                htmlBody,
                textBody,
                new MimeHeaderCollection(new ArrayList<>(headers)),
                buildAttachmentCollection())
                .withProtection(wndRadioProtection.getValue());

        // A fresh context is built for every send, with the environment adapter registered under
        // the IEnvContext key.
        ContextAdapter context = new ContextAdapter();
        EnvContextAdapter envContext = new EnvContextAdapter();
        context.put(IEnvContext.class, envContext);

        // Milter settings are rebuilt at each send, so the run uses the currently saved values.
        PostfixMilterSettings postfixMilterSettings = postfixMilterSettingsService.buildSettings();

        // A valid full license for the test run.
        License license = new License();
        license.setLicenseValid(new LicenseValid(true, "Valid for testing"));
        license.setLicenseType(LicenseType.FULL);

        ThresholdProtector thresholdProtector = thresholdHolder.get();

        // The directory cache is filled from the current user, group and domain lists at the
        // moment of sending.
        RulesTesterDirectoryServiceCacheQueryService directoryServiceCacheQueryService
                = new RulesTesterDirectoryServiceCacheQueryService(
                new UsersAttributesList(userAttributesService.list()),
                new GroupAttributesList(groupAttributesService.list()),
                new DomainAttributesList(domainAttributesService.list())
        );

        // Messages the rules send during the run are pushed to the front of the store through this
        // callback.
        RulesTesterSendMessageService sendMessageService = new RulesTesterSendMessageService(testMessageStore::addFirst);

        RulesTesterService rulesTesterService = new RulesTesterService(
                context,
                postfixMilterSettings,
                license,
                directoryServiceCacheQueryService,
                thresholdProtector,
                sendMessageService,
                new RulesTesterProcessRunnerService(scriptSimulation()),
                new RulesTesterAttachmentSaverService(),
                new RulesTesterAttachmentLoaderService());

        // The form message is converted to the rules engine's message type, processed, and the
        // returned TestMessage is stored first before returning to the list view.
        TestMessage processedMessage = rulesTesterService.proceed(
                MessageFromTestMessageFactory.build(item));
        testMessageStore.addFirst(processedMessage);
        navigateBack();
    }

    private void navigateBack() {
        // Relies on UI.getCurrent(), which is set while a click handler runs on the UI thread.
        UI.getCurrent().navigate(RulesTesterView.class);
    }

    /** Copies the grid items into an {@link AttachmentCollection} for the message constructor. */
    private AttachmentCollection buildAttachmentCollection() {
        AttachmentCollection collection = new AttachmentCollection();
        collection.addAll(attachments);
        return collection;
    }

    /**
     * Marks malformed recipients and a missing sender on their fields and returns whether the form
     * can be sent.
     */
    private boolean addressesValid() {
        // All four fields are validated, so an empty Cc or Bcc only passes if isValidRecipients
        // accepts an empty string.
        List<ComboBox<String>> fields = List.of(
                wndComboBoxFrom, wndComboBoxTo, wndComboBoxCc, wndComboBoxBcc);
        // Resetting first clears errors from an earlier attempt on fields that are now correct.
        fields.forEach(field -> field.setInvalid(false));
        // Every malformed address field is marked invalid.
        List<ComboBox<String>> invalid = fields.stream()
                .filter(field -> !MailAddress.isValidRecipients(recipientValue(field)))
                .toList();
        invalid.forEach(field -> markInvalid(field, ADDRESS_FORMAT_HINT));
        // A From field already flagged as malformed keeps its format hint instead of getting the
        // missing-sender message.
        boolean fromMissing = !invalid.contains(wndComboBoxFrom)
                && MailAddress.parseRecipients(recipientValue(wndComboBoxFrom)).isEmpty();
        if (fromMissing) {
            markInvalid(wndComboBoxFrom, "Enter the sender address");
        }
        // Sending needs every field well formed and at least one parsed sender address.
        return invalid.isEmpty() && !fromMissing;
    }

    private static void markInvalid(ComboBox<String> field, String message) {
        // The message is set before the invalid flag so the field shows the new text and not a
        // stale one.
        field.setErrorMessage(message);
        field.setInvalid(true);
    }

    private static String recipientValue(ComboBox<String> combo) {
        // A cleared combo returns null, which becomes "" so the address parsers always receive a
        // string.
        return nullToEmpty(combo.getValue());
    }

    /**
     * "Display Name &lt;email&gt;" for an address-book entry; falls back to the bare email when there
     * is no readable name.
     */
    private static String userLabel(UserAttributes user) {
        // Falls back from the display name to the trimmed first and last name; for example, a null
        // display name with first "Ann" and a blank last name gives "Ann <ann@x>".
        String name = Objects.isNull(user.displayName()) ? "" : user.displayName().trim();
        if (name.isBlank()) {
            String first = Objects.isNull(user.firstName()) ? "" : user.firstName().trim();
            String last = Objects.isNull(user.lastName()) ? "" : user.lastName().trim();
            name = (first + " " + last).trim();
        }
        String email = nullToEmpty(user.email());
        // With no usable name the label is just the email, which is "" for a user without one.
        if (name.isBlank()) {
            return email;
        }
        return name + (email.isBlank() ? "" : " <" + email + ">");
    }

    private boolean notBlank(String value) {
        // Whitespace-only values count as blank, so they are filtered out like null.
        return Objects.nonNull(value) && !value.isBlank();
    }

    private static String nullToEmpty(String s) {
        // Keeps null out of Vaadin setValue calls and TestMessage fields, which receive ""
        // instead.
        return Objects.isNull(s) ? "" : s;
    }
}
