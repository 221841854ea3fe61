/*
 * Builds the dialog for a message-direction condition: a radio group listing every
 * MessageDirection value, pre-set from an existing item or to INCOMING. On OK it passes a new
 * MessageDirectionConditionItem to the caller's onSave and closes. The Spring component passes its
 * repository and ObjectMapper to the JsonPayloadConditionHandler base, and its three overrides
 * bind it to MESSAGE_DIRECTION and MessageDirectionConditionItem.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.MessageDirection;
import msh.zr.store.rules.conditions.MessageDirectionConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * UI handler for the {@link PolicyRuleConditionType#MESSAGE_DIRECTION}
 * condition type.
 *
 * <p>UI is a small {@link RadioButtonGroup} with the
 * {@link MessageDirection} values and a single OK; the same picker
 * handles both add and edit.
 */
@Component
public class MessageDirectionConditionHandler extends JsonPayloadConditionHandler<MessageDirectionConditionItem> {

    /**
     * Has no state of its own; both arguments go straight to the base class.
     */
    public MessageDirectionConditionHandler(
            PolicyRuleConditionDetailsRepository repository,
            ObjectMapper objectMapper) {
        super(repository, objectMapper);
    }

    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.MESSAGE_DIRECTION;
    }

    @Override
    public String menuLabel() {
        return "Message direction";
    }

    @Override
    protected Class<MessageDirectionConditionItem> dataClass() {
        return MessageDirectionConditionItem.class;
    }

    /**
     * Opens a single-radio dialog that lets the admin commit the
     * direction. Defaults to {@link MessageDirection#INCOMING}
     * on a fresh add.
     *
     * <p>The online-help link for
     * {@link ZrRulePage#CONDITION_MESSAGE_DIRECTION} is added to the
     * dialog, consistent with the other condition handlers.
     */
    @Override
    public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing,
            Consumer<PolicyRuleConditionData> onSave) {
        // Any other item type, or null, counts as a fresh add.
        MessageDirectionConditionItem existingItem = existing instanceof MessageDirectionConditionItem m ? m : null;

        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Message direction");
        wndDialog.setWidth("420px");

        var wndRadioDirection = new RadioButtonGroup<MessageDirection>();
        wndRadioDirection.setLabel("Direction");
        wndRadioDirection.setItems(MessageDirection.values());
        wndRadioDirection.setItemLabelGenerator(MessageDirection::getDisplayName);
        // Uses the stored direction only when both the item and its direction are non-null;
        // otherwise INCOMING is used, so the radio always opens with a value.
        wndRadioDirection
                .setValue(!Objects.isNull(existingItem) && !Objects.isNull(existingItem.messageDirection())
                        ? existingItem.messageDirection()
                        : MessageDirection.INCOMING);

        var emptyField = new Span();
        // A non-breaking space keeps the spacer from collapsing to zero height.
        emptyField.setText("\u00a0");

        var wndDialogContent = new VerticalLayout(wndRadioDirection, emptyField);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        var wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // A cleared selection is rejected with an error and the dialog stays open; onSave only
        // ever receives a non-null direction.
        wndButtonOk.addClickListener(e -> {
                    MessageDirection direction = wndRadioDirection.getValue();
                    if (Objects.isNull(direction)) {
                        wndRadioDirection.setInvalid(true);
                        wndRadioDirection.setErrorMessage("Select a direction");
                        return;
                    }
                    onSave.accept(new MessageDirectionConditionItem(direction));
                    wndDialog.close();
                });
        // Cancel closes without calling onSave, so nothing is changed.
        var wndButtonCancel = new Button("Cancel",
                e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

        // Online-help link for this condition type.
        OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_MESSAGE_DIRECTION);

        // Opened last, once the content, buttons and help link have been added.
        wndDialog.open();
    }
}
