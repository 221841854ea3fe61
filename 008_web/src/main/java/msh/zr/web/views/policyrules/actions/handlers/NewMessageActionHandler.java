/*
 * Builds the Vaadin dialog that creates or edits a "new message" rule action and hands the result
 * to the caller's callback as a NewMessageActionItem. The dialog holds sender and recipient combo
 * boxes, a subject, a template, and editable lists of attachments and extra headers. openDialog
 * seeds two working lists from an existing item and wraps each in a ListDataProvider. The
 * attachments and headers tab builders, and their sub-dialogs, change those same lists and then
 * refresh the providers. Save validates the fields in a fixed order and copies the lists into the
 * new item, while Cancel discards them.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import msh.zr.store.rules.actions.AttachmentEntry;
import msh.zr.store.rules.actions.HeaderEntry;
import msh.zr.store.rules.actions.NewMessageActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;
import msh.zr.web.service.AttachmentsService;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.service.UserAttributesService;
import msh.zr.web.views.attachments.StoredAttachmentItem;
import msh.zr.web.views.templates.TemplateField;
import msh.zr.web.views.templates.TemplateItem;

import org.springframework.stereotype.Component;

/**
 * A rule action that composes a brand-new outgoing message from a template.
 */
@Component
public class NewMessageActionHandler extends JsonPayloadActionHandler<NewMessageActionItem> {
    /**
     * Appended to the recipients hint so users know the address fields accept variables.
     */
    private static final String VARIABLES_HINT = "You can use variables, for example {message:header:from}.";

    /**
     * Queried once per openDialog call; the result feeds the attachment picker and the grid
     * labels, and is used to drop stale references.
     */
    private final AttachmentsService attachmentsService;
    private final transient TemplatesService templatesService;
    private final transient UserAttributesService userAttributesService;

    /**
     * The repository and ObjectMapper are only passed on to the superclass; this class never uses
     * them directly.
     */
    public NewMessageActionHandler(PolicyRuleActionDetailsRepository repository, ObjectMapper objectMapper,
                                   AttachmentsService attachmentsService, TemplatesService templatesService,
                                   UserAttributesService userAttributesService) {
        super(repository, objectMapper);
        this.attachmentsService = attachmentsService;
        this.templatesService = templatesService;
        this.userAttributesService = userAttributesService;
    }

    @Override
    public PolicyRuleActionType actionType() {
        return PolicyRuleActionType.NEW_MESSAGE;
    }

    @Override
    public String menuLabel() {
        return "New message";
    }

    /**
     * Tells JsonPayloadActionHandler which concrete payload type this handler works with.
     */
    @Override
    protected Class<NewMessageActionItem> dataClass() {
        return NewMessageActionItem.class;
    }

    /**
     * Builds a fresh dialog on every call, so no UI state survives between openings; onSave is
     * called at most once, only after validation passes.
     */
    @Override
    public void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
        // Null or any other action type is treated as a new action, leaving every field empty.
        NewMessageActionItem existingItem = existing instanceof NewMessageActionItem m ? m : null;

        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("New message");
        wndDialog.setWidth("760px");
        wndDialog.setDraggable(true);

        RecipientComboFactory recipientCombos = new RecipientComboFactory(userAttributesService);
        ComboBox<String> wndComboBoxFrom = recipientCombos.build("From");
        ComboBox<String> wndComboBoxTo = recipientCombos.build("To");
        ComboBox<String> wndComboBoxCc = recipientCombos.build("Cc");
        ComboBox<String> wndComboBoxBcc = recipientCombos.build("Bcc");
        TextField wndTextFieldSubject = new TextField("Subject");
        wndTextFieldSubject.setWidthFull();
        wndTextFieldSubject.setValue(Objects.isNull(existingItem) ? "" : existingItem.subject());
        TemplateField wndTemplateField = new TemplateField("Template", templatesService);

        // Attachments reference stored attachments or files on the server.
        List<StoredAttachmentItem> storedAttachments = attachmentsService.list();

        // This list and the one below are the only model for the grids; sub-dialogs change them
        // directly, then refreshAll makes the grid show the change.
        List<AttachmentEntry> attachmentEntries = new ArrayList<>();
        ListDataProvider<AttachmentEntry> attachmentsDataProvider = new ListDataProvider<>(attachmentEntries);

        List<HeaderEntry> headerEntries = new ArrayList<>();
        ListDataProvider<HeaderEntry> headersDataProvider = new ListDataProvider<>(headerEntries);

        if (Objects.nonNull(existingItem)) {
            RecipientComboFactory.setValue(wndComboBoxFrom, existingItem.from());
            RecipientComboFactory.setValue(wndComboBoxTo, existingItem.to());
            RecipientComboFactory.setValue(wndComboBoxCc, existingItem.cc());
            RecipientComboFactory.setValue(wndComboBoxBcc, existingItem.bcc());
            // If the template was deleted, the field stays empty and Save will insist on a new
            // choice.
            templatesService.findById(existingItem.templateId()).ifPresent(wndTemplateField::setValue);
            // Drop attachment references whose stored item no longer exists.
            Set<String> knownIds = storedAttachments.stream()
                    .map(StoredAttachmentItem::getId)
                    .collect(Collectors.toSet());
            // Server-file entries are always kept, and stored ones only if their id is still
            // known. Example: entries [stored a1, stored a9, file /x.pdf] with known ids {a1} keep
            // a1 and /x.pdf.
            existingItem.attachments().stream()
                    .filter(entry -> !entry.isStoredAttachment() || knownIds.contains(entry.attachmentId()))
                    .forEach(attachmentEntries::add);
            // Headers have no external reference to check, so they are copied unchanged.
            headerEntries.addAll(existingItem.headers());
        }

        TabSheet wndTabSheet = new TabSheet();
        // A zero minimum width lets the tab sheet shrink inside the dialog instead of growing to
        // fit the widest grid column.
        wndTabSheet.setMinWidth("0");

        Span wndSpanRecipientsHint = new Span("From accepts a single address. In To, Cc and Bcc separate multiple addresses with ;. "
                + VARIABLES_HINT);
        wndSpanRecipientsHint.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        wndSpanRecipientsHint.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");
        // Tab order matters: Save's validation jumps to index 0 for recipient errors and index 1
        // for subject or template errors.
        wndTabSheet.add("Recipients", buildFieldsTab(wndComboBoxFrom, wndComboBoxTo, wndComboBoxCc, wndComboBoxBcc, wndSpanRecipientsHint));
        wndTabSheet.add("Message", buildFieldsTab(wndTextFieldSubject, wndTemplateField));
        wndTabSheet.add("Attachments", buildAttachmentsTab(attachmentEntries, attachmentsDataProvider, storedAttachments));
        wndTabSheet.add("Headers", buildHeadersTab(headerEntries, headersDataProvider));
        wndDialog.add(wndTabSheet);

        Button wndButtonSave = new Button("Save");
        wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonSave.addClickListener(event -> {
            // Error flags from an earlier failed attempt are cleared first, so only the field
            // failing this time is marked.
            wndComboBoxFrom.setInvalid(false);
            wndComboBoxTo.setInvalid(false);
            wndTextFieldSubject.setInvalid(false);
            wndTemplateField.setInvalid(false);

            // Values are trimmed, so a field holding only spaces counts as empty.
            String from = nullToEmpty(wndComboBoxFrom.getValue()).trim();
            String to = nullToEmpty(wndComboBoxTo.getValue()).trim();
            String cc = nullToEmpty(wndComboBoxCc.getValue()).trim();
            String bcc = nullToEmpty(wndComboBoxBcc.getValue()).trim();
            String subject = nullToEmpty(wndTextFieldSubject.getValue()).trim();
            TemplateItem template = wndTemplateField.getValue();

            // From -> Recipients, To/Cc/Bcc -> Recipients, Subject -> Message, Template -> Message.
            if (from.isEmpty()) {
                // Validation stops at the first failure and shows the tab holding that field, so
                // at most one error is visible at a time.
                wndTabSheet.setSelectedIndex(0);
                wndComboBoxFrom.setErrorMessage("From is required");
                wndComboBoxFrom.setInvalid(true);
                return;
            }
            // One of the three is enough. Example: To "", Cc " ", Bcc "" trims to three empty
            // strings, and the error is shown on To.
            if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
                wndTabSheet.setSelectedIndex(0);
                wndComboBoxTo.setErrorMessage("At least one recipient in To, Cc or Bcc is required");
                wndComboBoxTo.setInvalid(true);
                return;
            }
            if (subject.isEmpty()) {
                wndTabSheet.setSelectedIndex(1);
                wndTextFieldSubject.setErrorMessage("Subject is required");
                wndTextFieldSubject.setInvalid(true);
                return;
            }
            // Only the template's id is stored in the action, so a chosen template is required.
            if (Objects.isNull(template)) {
                wndTabSheet.setSelectedIndex(1);
                wndTemplateField.setErrorMessage("Template is required");
                wndTemplateField.setInvalid(true);
                return;
            }

            // List.copyOf takes unmodifiable snapshots, so the saved item does not share the
            // working lists the grids edit.
            onSave.accept(new NewMessageActionItem(from, to, cc, bcc, subject,
                    template.getId(), List.copyOf(attachmentEntries), List.copyOf(headerEntries)));
            wndDialog.close();
        });
        // Cancel never calls onSave, so the working lists and any edits to them are discarded.
        Button wndButtonCancel = new Button("Cancel", event -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonSave);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_NEW_MESSAGE);
        wndDialog.open();
    }

    /**
     * Shows the shared attachment list in a grid; adding goes through openAttachmentDialog, and
     * removing edits the list in place.
     */
    private VerticalLayout buildAttachmentsTab(List<AttachmentEntry> entries,
                                               ListDataProvider<AttachmentEntry> dataProvider,
                                               List<StoredAttachmentItem> storedAttachments) {
        Grid<AttachmentEntry> wndGridAttachments = new Grid<>();
        wndGridAttachments.addColumn(entry -> entry.isStoredAttachment() ? "Stored attachment" : "Server file")
                .setHeader("Type").setWidth("160px").setFlexGrow(0);
        // The label is resolved against the stored attachments fetched when the dialog opened, not
        // against live data.
        wndGridAttachments.addColumn(entry -> attachmentEntryLabel(entry, storedAttachments))
                .setHeader("Attachment").setAutoWidth(true);
        wndGridAttachments.setDataProvider(dataProvider);
        wndGridAttachments.setHeight("220px");
        wndGridAttachments.setWidthFull();
        wndGridAttachments.setMinWidth("0");

        Button wndButtonAdd = new Button("Add...", VaadinIcon.PLUS.create());
        Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
        // Remove starts disabled because nothing is selected yet, and the selection listener below
        // keeps it in step.
        wndButtonRemove.setEnabled(false);

        wndGridAttachments.addSelectionListener(e -> wndButtonRemove.setEnabled(e.getFirstSelectedItem().isPresent()));

        wndButtonAdd.addClickListener(event -> openAttachmentDialog(entries, dataProvider, storedAttachments));
        // List.remove drops the first element equal to the selected entry; deselecting before the
        // refresh leaves no selection pointing at a removed row.
        wndButtonRemove.addClickListener(event -> wndGridAttachments.getSelectedItems().stream()
                .findFirst()
                .ifPresent(entry -> {
                    entries.remove(entry);
                    wndGridAttachments.deselectAll();
                    dataProvider.refreshAll();
                }));

        HorizontalLayout wndToolbar = new HorizontalLayout(wndButtonAdd, wndButtonRemove);
        wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        return buildGridTab(wndToolbar, wndGridAttachments);
    }

    /** Modal to add an attachment: choose a stored attachment or type a server file path. */
    private void openAttachmentDialog(List<AttachmentEntry> entries,
                                      ListDataProvider<AttachmentEntry> dataProvider,
                                      List<StoredAttachmentItem> storedAttachments) {
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Add attachment");
        wndDialog.setWidth("460px");

        // TRUE means a stored attachment and FALSE a server file path; TRUE is the default.
        RadioButtonGroup<Boolean> wndRadioSource = new RadioButtonGroup<>();
        wndRadioSource.setItems(Boolean.TRUE, Boolean.FALSE);
        wndRadioSource.setItemLabelGenerator(value -> Objects.equals(value, Boolean.TRUE)
                ? "Stored attachment" : "File on the server");
        wndRadioSource.setValue(Boolean.TRUE);

        ComboBox<StoredAttachmentItem> wndComboBoxStored = new ComboBox<>("Stored attachment");
        wndComboBoxStored.setWidthFull();
        wndComboBoxStored.setItems(storedAttachments);
        wndComboBoxStored.setItemLabelGenerator(StoredAttachmentItem::getName);

        TextField wndTextFieldPath = new TextField("File path on the server");
        wndTextFieldPath.setWidthFull();
        wndTextFieldPath.setPlaceholder("/opt/msh/attachments/terms.pdf");
        wndTextFieldPath.setHelperText("You can use variables, for example {message:id}.");
        // Hidden at first to match the TRUE default; the listener below keeps exactly one input
        // visible.
        wndTextFieldPath.setVisible(false);

        wndRadioSource.addValueChangeListener(event -> {
            boolean stored = Boolean.TRUE.equals(wndRadioSource.getValue());
            wndComboBoxStored.setVisible(stored);
            wndTextFieldPath.setVisible(!stored);
        });

        VerticalLayout wndDialogContent = new VerticalLayout(wndRadioSource, wndComboBoxStored, wndTextFieldPath);
        wndDialogContent.setPadding(false);

        wndDialog.add(wndDialogContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(event -> {
            // Only the input for the current source is read, so text left in the hidden field is
            // ignored.
            if (Boolean.TRUE.equals(wndRadioSource.getValue())) {
                StoredAttachmentItem selected = wndComboBoxStored.getValue();
                if (Objects.isNull(selected)) {
                    return;
                }
                // A stored entry carries the attachment id with an empty path; a server-file entry
                // below carries an empty id with the path. Duplicates are not checked, so picking
                // the same item twice adds two entries.
                entries.add(new AttachmentEntry(selected.getId(), ""));
            } else {
                String path = nullToEmpty(wndTextFieldPath.getValue()).trim();
                if (path.isEmpty()) {
                    return;
                }
                entries.add(new AttachmentEntry("", path));
            }
            // Refreshing the shared provider updates the attachments grid in the parent dialog.
            dataProvider.refreshAll();
            wndDialog.close();
        });
        Button wndButtonCancel = new Button("Cancel", event -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_NEW_MESSAGE);
        wndDialog.open();
    }

    /**
     * Server files show their path. Stored items show their name, looked up by id, and fall back
     * to the raw id when no match is in the list fetched at open time.
     */
    private static String attachmentEntryLabel(AttachmentEntry entry, List<StoredAttachmentItem> storedAttachments) {
        if (!entry.isStoredAttachment()) {
            return entry.filePath();
        }
        return storedAttachments.stream()
                .filter(item -> item.getId().equals(entry.attachmentId()))
                .map(StoredAttachmentItem::getName)
                .findFirst()
                .orElse(entry.attachmentId());
    }

    /**
     * Same pattern as the attachments tab, with an Edit action that replaces an entry in place so
     * header order is kept.
     */
    private VerticalLayout buildHeadersTab(List<HeaderEntry> entries,
                                           ListDataProvider<HeaderEntry> dataProvider) {
        Grid<HeaderEntry> wndGridHeaders = new Grid<>();
        wndGridHeaders.addColumn(HeaderEntry::name).setHeader("Name").setAutoWidth(true);
        wndGridHeaders.addColumn(HeaderEntry::value).setHeader("Value").setAutoWidth(true);
        wndGridHeaders.setDataProvider(dataProvider);
        wndGridHeaders.setHeight("220px");
        wndGridHeaders.setWidthFull();
        wndGridHeaders.setMinWidth("0");

        Button wndButtonAdd = new Button("Add...", VaadinIcon.PLUS.create());
        Button wndButtonEdit = new Button("Edit...", VaadinIcon.EDIT.create());
        Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
        wndButtonEdit.setEnabled(false);
        wndButtonRemove.setEnabled(false);

        wndGridHeaders.addSelectionListener(e -> {
            boolean selected = e.getFirstSelectedItem().isPresent();
            wndButtonEdit.setEnabled(selected);
            wndButtonRemove.setEnabled(selected);
        });

        wndButtonAdd.addClickListener(event -> openHeaderDialog(null,
                created -> {
                    entries.add(created);
                    dataProvider.refreshAll();
                }));
        // Shared by the Edit button and double-click. The entry is found with indexOf (equality);
        // if it is no longer in the list, the edit is dropped. The replacement is selected again
        // so the buttons stay enabled.
        Consumer<HeaderEntry> editEntry = existing -> openHeaderDialog(existing, updated -> {
            int idx = entries.indexOf(existing);
            if (idx >= 0) {
                entries.set(idx, updated);
                dataProvider.refreshAll();
                wndGridHeaders.select(updated);
            }
        });

        wndButtonEdit.addClickListener(event -> wndGridHeaders.getSelectedItems().stream().findFirst().ifPresent(editEntry));
        // Double-click opens the editor for the clicked row whether or not it was selected first.
        wndGridHeaders.addItemDoubleClickListener(event -> editEntry.accept(event.getItem()));
        wndButtonRemove.addClickListener(event -> wndGridHeaders.getSelectedItems().stream()
                .findFirst()
                .ifPresent(existing -> {
                    entries.remove(existing);
                    wndGridHeaders.deselectAll();
                    dataProvider.refreshAll();
                }));

        HorizontalLayout wndToolbar = new HorizontalLayout(wndButtonAdd, wndButtonEdit, wndButtonRemove);
        wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        return buildGridTab(wndToolbar, wndGridHeaders);
    }

    /**
     * A null existing means add mode, with empty fields and the "Add header" title; onSave runs
     * only when the name is valid.
     */
    private void openHeaderDialog(HeaderEntry existing, Consumer<HeaderEntry> onSave) {
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle(Objects.isNull(existing) ? "Add header" : "Edit header");
        wndDialog.setWidth("420px");

        TextField wndTextFieldName = new TextField("Header name");
        wndTextFieldName.setWidthFull();
        wndTextFieldName.setPlaceholder("X-Custom");
        wndTextFieldName.setValue(Objects.isNull(existing) ? "" : nullToEmpty(existing.name()));

        TextField wndTextFieldValue = new TextField("Header value");
        wndTextFieldValue.setWidthFull();
        wndTextFieldValue.setValue(Objects.isNull(existing) ? "" : nullToEmpty(existing.value()));

        VerticalLayout wndDialogContent = new VerticalLayout(wndTextFieldName, wndTextFieldValue);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);

        wndDialog.add(wndDialogContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(event -> {
            // The name is required and trimmed; the value is kept as typed, with null turned into
            // an empty string. Example: name " X-Tag ", value " a " gives HeaderEntry("X-Tag", " a
            // "). Duplicate names are allowed.
            String name = wndTextFieldName.getValue();
            if (Objects.isNull(name) || name.isBlank()) {
                wndTextFieldName.setInvalid(true);
                wndTextFieldName.setErrorMessage("Header name is required");
                return;
            }
            onSave.accept(new HeaderEntry(name.trim(), nullToEmpty(wndTextFieldValue.getValue())));
            wndDialog.close();
        });
        Button wndButtonCancel = new Button("Cancel", event -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_NEW_MESSAGE);
        wndDialog.open();
    }

    /**
     * Used for the field tabs: no padding or spacing, and a zero minimum width so long fields can
     * shrink.
     */
    private static VerticalLayout buildFieldsTab(com.vaadin.flow.component.Component... components) {
        VerticalLayout content = new VerticalLayout(components);
        content.setPadding(false);
        content.setSpacing(false);
        content.setMinWidth("0");
        return content;
    }

    /**
     * Same as buildFieldsTab except for spacing, which separates the toolbar from the grid.
     */
    private static VerticalLayout buildGridTab(com.vaadin.flow.component.Component... components) {
        VerticalLayout content = new VerticalLayout(components);
        content.setPadding(false);
        content.setSpacing(true);
        content.setMinWidth("0");
        return content;
    }

    /**
     * Lets the trim and isEmpty checks run without null checks at each call site.
     */
    private static String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }
}
