/*
 * Builds the dialog for the add-attachment action, which takes its file either from an attachment
 * stored in the attachments service or from a path on the server. A radio group picks the source,
 * and only the matching input is visible. OK validates that input and passes onSave an
 * AttachAddActionItem with the chosen value filled and the other given as an empty string.
 * displayName turns a stored attachment's id into its name for display and leaves all other data
 * to the inherited label.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

import java.util.function.Consumer;

import msh.zr.store.rules.actions.AttachAddActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;
import msh.zr.web.service.AttachmentsService;
import msh.zr.web.views.attachments.StoredAttachmentItem;

import org.springframework.stereotype.Component;

/**
 * Handles the <strong>Add attachment</strong> action.
 *
 * <p>Opens a dialog that lets the operator either pick an already stored
 * attachment from the attachments service or enter the path
 * to a file on the server.</p>
 */
@Component
public class AttachAddActionHandler extends JsonPayloadActionHandler<AttachAddActionItem> {

    /**
     * These strings are both the radio items shown and the values compared in the visibility and
     * save checks, so one constant drives both.
     */
    private static final String SOURCE_STORED = "Stored attachment";
    private static final String SOURCE_FILE   = "File on the server";

    /**
     * Used to list attachments for the combo and to resolve ids, both for preselection and for
     * displayName.
     */
    private final AttachmentsService attachmentsService;

    public AttachAddActionHandler(
            PolicyRuleActionDetailsRepository repository,
            ObjectMapper objectMapper,
            AttachmentsService attachmentsService) {
        super(repository, objectMapper);
        this.attachmentsService = attachmentsService;
    }

    @Override
    public PolicyRuleActionType actionType() {
        return PolicyRuleActionType.ADD_ATTACHMENT;
    }

    @Override
    public String menuLabel() {
        return "Add attachment";
    }

    @Override
    protected Class<AttachAddActionItem> dataClass() {
        return AttachAddActionItem.class;
    }

    // -------------------------------------------------------------------------
    // Display name — resolves a stored attachment id to the attachment's name
    // -------------------------------------------------------------------------

    @Override
    public String displayName(PolicyRuleActionData data) {
        // Only stored-attachment items are looked up. If the id is no longer found, the raw id is
        // shown instead, e.g. id "42" gives "Add attachment - 42".
        if (data instanceof AttachAddActionItem attachAddActionItem && attachAddActionItem.isStoredAttachment()) {
            final String name = attachmentsService
                    .findById(attachAddActionItem.attachmentId())
                    .map(StoredAttachmentItem::getName)
                    .orElse(attachAddActionItem.attachmentId());
            return "Add attachment - %s".formatted(name);
        }
        return super.displayName(data);
    }

    @Override
    public void openDialog(
            PolicyRuleActionData existing,
            Consumer<PolicyRuleActionData> onSave) {

        // Null or any other data type opens the dialog as a new action.
        final AttachAddActionItem existingItem = existing instanceof AttachAddActionItem p ? p : null;

        final Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Add attachment");
        wndDialog.setWidth("520px");

        final var wndRadioSource = new RadioButtonGroup<String>();
        wndRadioSource.setLabel("Attachment source");
        wndRadioSource.setItems(SOURCE_STORED, SOURCE_FILE);

        final var wndComboBoxAttachment = new ComboBox<StoredAttachmentItem>(SOURCE_STORED);
        wndComboBoxAttachment.setWidthFull();
        wndComboBoxAttachment.setClearButtonVisible(TRUE);
        // The attachment list is read once per dialog, so attachments stored after it opens do not
        // appear until it is reopened.
        wndComboBoxAttachment.setItems(attachmentsService.list());
        wndComboBoxAttachment.setItemLabelGenerator(StoredAttachmentItem::getName);

        final var wndTextFieldFilePath = new TextField("File path");
        wndTextFieldFilePath.setWidthFull();
        wndTextFieldFilePath.setPlaceholder("/opt/msh/attachments/terms.pdf");
        wndTextFieldFilePath.setHelperText("You can use variables, for example {message:id}.");

        // Only an existing file-path item selects the file source, and new actions start on stored
        // attachments. If the stored id no longer resolves, the combo stays empty, so OK demands a
        // new pick.
        if (nonNull(existingItem) && !existingItem.isStoredAttachment()) {
            wndRadioSource.setValue(SOURCE_FILE);
            wndTextFieldFilePath.setValue(existingItem.filePath());
        } else {
            wndRadioSource.setValue(SOURCE_STORED);
            if (nonNull(existingItem)) {
                attachmentsService.findById(existingItem.attachmentId())
                        .ifPresent(wndComboBoxAttachment::setValue);
            }
        }

        // Inputs are hidden, not removed, so a value typed in the hidden input survives switching
        // back, but on OK only the selected source's value is read.
        final Runnable updateSourceControls = () -> {
            final boolean stored = SOURCE_STORED.equals(wndRadioSource.getValue());
            wndComboBoxAttachment.setVisible(stored);
            wndTextFieldFilePath.setVisible(!stored);
        };
        wndRadioSource.addValueChangeListener(e -> updateSourceControls.run());
        // The initial setValue ran before the listener was attached, so this call brings
        // visibility in line with the preselected source.
        updateSourceControls.run();

        final var wndDialogContent = new VerticalLayout(wndRadioSource, wndComboBoxAttachment, wndTextFieldFilePath);
        wndDialogContent.setPadding(FALSE);
        wndDialogContent.setSpacing(FALSE);
        wndDialog.add(wndDialogContent);

        final var wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(e -> {
            if (SOURCE_STORED.equals(wndRadioSource.getValue())) {
                final StoredAttachmentItem attachment = wndComboBoxAttachment.getValue();
                if (isNull(attachment)) {
                    wndComboBoxAttachment.setInvalid(TRUE);
                    wndComboBoxAttachment.setErrorMessage("Stored attachment is required");
                    return;
                }
                // A stored item carries the attachment id, with an empty file path.
                onSave.accept(new AttachAddActionItem(attachment.getId(), ""));
            } else {
                final String filePath = wndTextFieldFilePath.getValue();
                if (isNull(filePath) || filePath.isBlank()) {
                    wndTextFieldFilePath.setInvalid(TRUE);
                    wndTextFieldFilePath.setErrorMessage("File path is required");
                    return;
                }
                // A file item carries the trimmed path, with an empty attachment id.
                onSave.accept(new AttachAddActionItem("", filePath.trim()));
            }
            // Reached only after a save, because each validation failure returns early and leaves
            // the dialog open.
            wndDialog.close();
        });

        final var wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_ADD_ATTACHMENT);
        wndDialog.open();
    }
}
