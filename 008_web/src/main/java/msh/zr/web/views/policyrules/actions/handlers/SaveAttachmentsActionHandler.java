/*
 * Builds the edit dialog for a policy rule action that saves attachments. It passes a new action
 * record holding the entered directory to a callback supplied by the caller. The handler is a
 * Spring component that reports its action type, menu label and record class. It hands the
 * repository and object mapper to its base class. openDialog fills the form from an existing
 * record, checks the input when OK is pressed, and calls onSave before closing; Cancel closes
 * without calling it.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.store.rules.actions.SaveAttachmentsActionItem;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class SaveAttachmentsActionHandler extends JsonPayloadActionHandler<SaveAttachmentsActionItem> {

  public SaveAttachmentsActionHandler(PolicyRuleActionDetailsRepository repo, ObjectMapper om) {
    super(repo, om);
  }

  @Override
  public PolicyRuleActionType actionType() {
    return PolicyRuleActionType.SAVE_ATTACHMENTS;
  }

  @Override
  public String menuLabel() {
    return "Save attachments";
  }

  @Override
  protected Class<SaveAttachmentsActionItem> dataClass() {
    return SaveAttachmentsActionItem.class;
  }

  @Override
  public void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
    // A null existing value, or a record of another type, gives null here, so the dialog opens
    // empty instead of failing on a cast; the same method therefore serves both adding and
    // editing.
    final var om = existing instanceof SaveAttachmentsActionItem m ? m : null;

    final var wndDialog = new Dialog();
    wndDialog.setHeaderTitle("Save attachments");
    wndDialog.setWidth("520px");

    final var wndTextFieldDirPath = new TextField("Directory path");
    wndTextFieldDirPath.setWidthFull();
    wndTextFieldDirPath.setPlaceholder("/opt/msh/attachments/{message:id}");
    wndTextFieldDirPath.setHelperText("You can use variables, for example {message:id}.");
    // A stored record whose dirPath is null shows an empty field, so the field is always given a
    // string.
    wndTextFieldDirPath.setValue(Objects.isNull(om) ? "" : nullToEmpty(om.dirPath()));

    final var wndDialogContent = new VerticalLayout(wndTextFieldDirPath);
    wndDialogContent.setPadding(false);
    wndDialogContent.setSpacing(false);
    wndDialog.add(wndDialogContent);

    final var wndButtonOk = new Button("OK");
    wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    wndButtonOk.addClickListener(
        e -> {
          final var dirPath = wndTextFieldDirPath.getValue();
          // Blank input such as "   " is refused: the field is marked invalid with a message, the
          // dialog stays open and onSave is not called.
          if (Objects.isNull(dirPath) || dirPath.isBlank()) {
            wndTextFieldDirPath.setInvalid(true);
            wndTextFieldDirPath.setErrorMessage("Directory path is required");
            return;
          }

          // The path is trimmed, so "  /data/x  " is stored as "/data/x"; the callback runs before
          // the dialog closes.
          onSave.accept(new SaveAttachmentsActionItem(dirPath.trim()));
          wndDialog.close();
        });
    final var wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
    wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

    OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_SAVE_ATTACHMENTS);
    wndDialog.open();
  }

  /**
   * Turns a null string into "" so that values read from records and fields can be set or trimmed
   * without a null check.
   */
  private static String nullToEmpty(String value) {
    return Objects.isNull(value) ? "" : value;
  }
}
