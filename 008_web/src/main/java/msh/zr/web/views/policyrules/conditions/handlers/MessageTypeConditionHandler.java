/*
 * Lets a user pick the message type a policy condition matches, in a dialog with a single radio
 * group, and passes the new item to the caller's callback. A new condition, or a stored one
 * without a type, starts on NEW. OK calls onSave only when a type is selected and then closes the
 * dialog; Cancel closes it without saving.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.MessageType;
import msh.zr.store.rules.conditions.MessageTypeConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * {@link PolicyRuleConditionHandler} for the {@link PolicyRuleConditionType#MESSAGE_TYPE} condition -
 * the type of the evaluated message.
 * <p>
 * Only the type has to be picked.
 */
@Component
public class MessageTypeConditionHandler extends JsonPayloadConditionHandler<MessageTypeConditionItem> {

    /**
     * This handler has no fields of its own; both collaborators go to the base class, so one
     * Spring bean serves every dialog.
     */
    public MessageTypeConditionHandler(PolicyRuleConditionDetailsRepository detailsRepository,
                                       ObjectMapper objectMapper)
    {
        super(detailsRepository, objectMapper);
    }

    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.MESSAGE_TYPE;
    }

    @Override
    public String menuLabel() {
        return "Message type";
    }

    /**
     * Supplies the runtime class matching the type parameter, which erasure would otherwise hide
     * from the base class.
     */
    @Override
    protected Class<MessageTypeConditionItem> dataClass() {
        return MessageTypeConditionItem.class;
    }

    @Override
    public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
        // A null item, or one of another condition type, gives null, so the dialog opens with
        // defaults instead of failing on a cast.
        final MessageTypeConditionItem existingItem = (existing instanceof MessageTypeConditionItem m) ? m : null;

        final Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Message type");
        wndDialog.setWidth("420px");

        final RadioButtonGroup<MessageType> wndRadioType = new RadioButtonGroup<>();
        wndRadioType.setLabel("Type");
        wndRadioType.setItems(MessageType.values());
        // Option text comes from the item type's label method rather than from the enum's own
        // string form.
        wndRadioType.setItemLabelGenerator(item -> MessageTypeConditionItem.label(item));
        wndRadioType.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.messageType()) ? MessageType.NEW : existingItem.messageType());

        // non-breaking space keeps the empty line's height
        final Span emptyField = new Span();
        emptyField.setText("\u00a0");

        final VerticalLayout wndDialogContent = new VerticalLayout(wndRadioType, emptyField);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        final Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // The default makes an empty group unlikely, but this check still stops a null type from
        // being saved and keeps the dialog open with the error shown.
        wndButtonOk.addClickListener(event -> {
            final MessageType messageType = wndRadioType.getValue();
            if(Objects.isNull(messageType)) {
                wndRadioType.setInvalid(true);
                wndRadioType.setErrorMessage("Select a type");
                return;
            }

            // onSave runs before close, so an exception from the callback leaves the dialog open.
            onSave.accept(new MessageTypeConditionItem(messageType));
            wndDialog.close();
        });

        final Button wndButtonCancel = new Button("Cancel", event -> wndDialog.close());

        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        // Attaches help for the message-type condition page of the given rule before the dialog is
        // shown.
        OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_MESSAGE_TYPE);
        wndDialog.open();
    }
}
