/*
 * Provides the policy rule condition that matches every message. It has no settings of its own, so
 * its dialog only shows an explanation with OK and Cancel. Persistence goes through the base
 * class, which receives the repository and object mapper. The record class and condition type
 * identify this handler.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Paragraph;

import java.util.Objects;
import java.util.function.Consumer;

import msh.zr.store.rules.conditions.AllMessagesConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class AllMessagesConditionHandler extends JsonPayloadConditionHandler<AllMessagesConditionItem> {

  public AllMessagesConditionHandler(PolicyRuleConditionDetailsRepository repo, ObjectMapper om) {
    super(repo, om);
  }

  @Override
  public PolicyRuleConditionType conditionType() {
    return PolicyRuleConditionType.ALL_MESSAGES;
  }

  @Override
  public String menuLabel() {
    return "All messages";
  }

  @Override
  protected Class<AllMessagesConditionItem> dataClass() {
    return AllMessagesConditionItem.class;
  }

  @Override
  public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
    final var wndDialog = new Dialog();
    wndDialog.setHeaderTitle("All messages");
    wndDialog.setWidth("420px");
    // There are no inputs to fill or check, so the existing value is used only to decide whether
    // anything must be saved.
    wndDialog.add(new Paragraph("This condition will match all messages."));

    final var wndButtonOk = new Button("OK");
    wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    wndButtonOk.addClickListener(
        e -> {
          // When editing, OK only closes the dialog: there is nothing to change, so onSave is not
          // called and the stored item stays as it is. Only a new condition creates an empty item
          // through the callback.
          if (Objects.isNull(existing)) {
            onSave.accept(new AllMessagesConditionItem());
          }
          wndDialog.close();
        });
    final var wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
    wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

    // The rule documentation passed in goes to the help link together with this condition's page.
    OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_ALL_MESSAGES);
    wndDialog.open();
  }
}
