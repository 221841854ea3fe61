/*
 * Builds the dialog for the block-message action: a type combo that defaults to DISCARD, plus
 * response code, status and message fields. The three text fields are enabled only while CUSTOM is
 * selected, and they are prefilled from an existing item. OK requires a response code for CUSTOM
 * and passes a new BlockMessageActionItem to onSave. customValue stores the three texts trimmed
 * for CUSTOM and as null for every other type.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.isNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.iface.MilterHandlerStatusType;
import msh.zr.store.rules.actions.BlockMessageActionItem;
import msh.zr.store.rules.actions.BlockMessageType;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * Handles the <strong>Block message</strong> action.
 *
 * <p>Opens a dialog for selecting the block-message type and, for custom
 * blocks, the response code, status, and message text.</p>
 */
@Component
public class BlockMessageActionHandler
        extends JsonPayloadActionHandler<BlockMessageActionItem> {

    public BlockMessageActionHandler(PolicyRuleActionDetailsRepository repository, ObjectMapper objectMapper) {
        super(repository, objectMapper);
    }

    @Override
    public PolicyRuleActionType actionType() {
        return PolicyRuleActionType.BLOCK_MESSAGE;
    }

    @Override
    public String menuLabel() {
        return "Block message";
    }

    @Override
    protected Class<BlockMessageActionItem> dataClass() {
        return BlockMessageActionItem.class;
    }

    @Override
    public void openDialog(
            PolicyRuleActionData existing,
            Consumer<PolicyRuleActionData> onSave) {

        // Null or any other data type counts as a new block action.
        final BlockMessageActionItem existingBlock =
                existing instanceof BlockMessageActionItem b ? b : null;

        final Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Block Message");
        wndDialog.setWidth("520px");

        final var wndComboBoxType = new ComboBox<BlockMessageType>("Type");
        // All enum constants are offered in declaration order, each shown by its label.
        wndComboBoxType.setItems(BlockMessageType.values());
        wndComboBoxType.setItemLabelGenerator(type -> type.getLabel());
        wndComboBoxType.setWidthFull();
        wndComboBoxType.setValue(
                isNull(existingBlock) || isNull(existingBlock.type())
                        ? BlockMessageType.DISCARD
                        : existingBlock.type());

        final var wndTextFieldResponseCode = new TextField("Response code");
        wndTextFieldResponseCode.setWidthFull();
        // A null stored value is shown as an empty field, and the status and message fields below
        // follow the same rule.
        wndTextFieldResponseCode.setValue(
                isNull(existingBlock) || isNull(existingBlock.responseCode()) ? "" : existingBlock.responseCode());

        final var wndTextFieldStatusCode = new TextField("Status");
        wndTextFieldStatusCode.setWidthFull();
        wndTextFieldStatusCode.setValue(
                isNull(existingBlock) || isNull(existingBlock.statusCode()) ? "" : existingBlock.statusCode());

        final var wndTextFieldMessage = new TextField("Message");
        wndTextFieldMessage.setWidthFull();
        wndTextFieldMessage.setValue(
                isNull(existingBlock) || isNull(existingBlock.message()) ? "" : existingBlock.message());

        // The fields are disabled rather than hidden, so their text stays while another type is
        // selected. Leaving CUSTOM clears the response-code error so it does not linger on a
        // disabled field.
        final Runnable refreshCustomFields = () -> {
            final boolean custom = wndComboBoxType.getValue() == BlockMessageType.CUSTOM;
            wndTextFieldResponseCode.setEnabled(custom);
            wndTextFieldStatusCode.setEnabled(custom);
            wndTextFieldMessage.setEnabled(custom);
            if (!custom) {
                wndTextFieldResponseCode.setInvalid(FALSE);
            }
        };
        // Runs once before the listener is attached, so the enabled state matches the preselected
        // type.
        refreshCustomFields.run();
        wndComboBoxType.addValueChangeListener(e -> refreshCustomFields.run());

        final var wndDialogContent = new VerticalLayout(
                wndComboBoxType, wndTextFieldResponseCode, wndTextFieldStatusCode, wndTextFieldMessage);
        wndDialogContent.setPadding(FALSE);
        wndDialogContent.setSpacing(FALSE);
        wndDialog.add(wndDialogContent);

        final var wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(e -> {
            final BlockMessageType type = wndComboBoxType.getValue();
            final String responseCode = wndTextFieldResponseCode.getValue();
            // Only the response code is required, and only for CUSTOM, so status and message may
            // be left blank.
            if (type == BlockMessageType.CUSTOM && (isNull(responseCode) || responseCode.isBlank())) {
                wndTextFieldResponseCode.setInvalid(TRUE);
                wndTextFieldResponseCode.setErrorMessage("Response code is required");
                return;
            }
            // For CUSTOM, " 550 " is saved as "550". For REJECT the three values are saved as null
            // whatever the fields contain.
            onSave.accept(new BlockMessageActionItem(
                    type,
                    customValue(type, responseCode),
                    customValue(type, wndTextFieldStatusCode.getValue()),
                    customValue(type, wndTextFieldMessage.getValue())));
            wndDialog.close();
        });

        final var wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_BLOCK_MESSAGE);
        wndDialog.open();
    }

    private MilterHandlerStatusType toMilterStatusType(BlockMessageType type) {
        return switch (type) {
            case REJECT   -> MilterHandlerStatusType.REJECT;
            case TEMPFAIL -> MilterHandlerStatusType.TEMPFAIL;
            case DISCARD,
                 CUSTOM   -> MilterHandlerStatusType.DISCARD;
        };
    }

    /**
     * Objects.equals is null-safe, so a null type also yields null. For CUSTOM, a null value
     * becomes "" and any other value is trimmed.
     */
    private String customValue(BlockMessageType type, String value) {
        if (!Objects.equals(type, BlockMessageType.CUSTOM)) {
            return null;
        }
        return Objects.isNull(value) ? "" : value.trim();
    }
}
