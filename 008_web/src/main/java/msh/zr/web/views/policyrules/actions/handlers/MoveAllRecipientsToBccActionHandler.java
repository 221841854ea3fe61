package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Paragraph;

import java.util.Objects;
import java.util.function.Consumer;

import msh.zr.store.rules.actions.MoveAllRecipientsToBccActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * Action handler for moving all recipients to BCC.
 *
 * This handler opens a confirmation dialog with a message "All To and Cc recipients will be moved
 * to Bcc. OK / Cancel", and upon confirmation of a new action, creates its action data.
 */
@Component
public class MoveAllRecipientsToBccActionHandler extends JsonPayloadActionHandler<MoveAllRecipientsToBccActionItem> {

    public MoveAllRecipientsToBccActionHandler(PolicyRuleActionDetailsRepository detailsRepository, ObjectMapper objectMapper) {
        super(detailsRepository, objectMapper);
    }

    @Override public PolicyRuleActionType actionType() { return PolicyRuleActionType.MOVE_ALL_RECIPIENTS_TO_BCC; }

    @Override public String menuLabel() { return "Move all recipients to BCC"; }

    @Override protected Class<MoveAllRecipientsToBccActionItem> dataClass() { return MoveAllRecipientsToBccActionItem.class; }

    /**
     * Opens a simple confirmation dialog and, when creating a new action, saves it when user clicks "OK".
     * @param existing The existing action data if editing, null if creating new.
     * @param onSave Callback to invoke with the new PolicyRuleActionData when user confirms.
     */
    @Override
    public void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
        // This action has no settings to edit, so the dialog only asks for confirmation.
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Move all recipients to BCC");
        wndDialog.setWidth("460px");

        wndDialog.add(new Paragraph("All To and Cc recipients will be moved to Bcc."));

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(e -> {
            // onSave is called only when creating. When editing, OK just closes the dialog and the
            // stored action stays untouched.
            if (Objects.isNull(existing)) {
                onSave.accept(new MoveAllRecipientsToBccActionItem());
            }
            wndDialog.close();
        });
        // Cancel closes without calling onSave, in both create and edit mode.
        Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_MOVE_ALL_RECIPIENTS_TO_BCC);

        wndDialog.open();
    }

}
