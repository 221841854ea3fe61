/*
 * Builds the edit dialog for a policy rule action that strips attachments. The form collects a
 * required directory path, a required template and optional content-type patterns for inline
 * attachments to skip. Save requests go to a callback supplied by the caller. An existing record
 * fills the form only when it has this handler's record type. The template service is shared
 * between the template picker and the lookup of a stored template id. Checks run in order when OK
 * is pressed, and the first failure keeps the dialog open without calling onSave.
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
import msh.zr.store.rules.actions.StripAttachmentsActionItem;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.templates.TemplateField;

import org.springframework.stereotype.Component;

@Component
public class StripAttachmentsActionHandler extends JsonPayloadActionHandler<StripAttachmentsActionItem> {

  /**
   * Used both to build the template picker and to turn a stored template id back into a template
   * when editing; transient keeps it out of Java serialization of the handler.
   */
  private final transient TemplatesService templatesService;

  public StripAttachmentsActionHandler(
      PolicyRuleActionDetailsRepository repo, ObjectMapper om, TemplatesService templatesService) {
    super(repo, om);
    this.templatesService = templatesService;
  }

  @Override
  public PolicyRuleActionType actionType() {
    return PolicyRuleActionType.STRIP_ATTACHMENTS;
  }

  @Override
  public String menuLabel() {
    return "Strip attachments";
  }

  @Override
  protected Class<StripAttachmentsActionItem> dataClass() {
    return StripAttachmentsActionItem.class;
  }

  @Override
  public void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
    // Null, or a record of another action type, leaves the form empty, so one method handles both
    // create and edit.
    final var om = existing instanceof StripAttachmentsActionItem m ? m : null;

    final var wndDialog = new Dialog();
    wndDialog.setHeaderTitle("Strip attachments");
    wndDialog.setWidth("520px");

    final var wndTextFieldDirPath = new TextField("Directory path");
    wndTextFieldDirPath.setWidthFull();
    wndTextFieldDirPath.setPlaceholder("/opt/msh/attachments/{message:id}");
    wndTextFieldDirPath.setHelperText("You can use variables, for example {message:id}.");
    wndTextFieldDirPath.setValue(Objects.isNull(om) ? "" : nullToEmpty(om.dirPath()));

    final var wndTemplateField = new TemplateField("Template", templatesService);
    if (Objects.nonNull(om)) {
      // If the stored id no longer matches a template, the field stays empty, and the template
      // check on OK then blocks saving until one is chosen again.
      templatesService.findById(om.templateId()).ifPresent(wndTemplateField::setValue);
    }

    final var wndTextFieldSkipInline = new TextField("Skip inline attachments");
    wndTextFieldSkipInline.setWidthFull();
    wndTextFieldSkipInline.setPlaceholder("image/*;text/calendar");
    wndTextFieldSkipInline.setHelperText("Optional - content type pattern. Separate multiple patterns with ;");
    // A null stored value shows as empty, which means "skip nothing" because the field is
    // optional.
    wndTextFieldSkipInline.setValue(Objects.isNull(om) ? "" : nullToEmpty(om.skipInline()));

    final var wndDialogContent = new VerticalLayout(
        wndTextFieldDirPath,
        wndTemplateField,
        wndTextFieldSkipInline);
    wndDialogContent.setPadding(false);
    wndDialogContent.setSpacing(false);
    wndDialog.add(wndDialogContent);

    final var wndButtonOk = new Button("OK");
    wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    wndButtonOk.addClickListener(
        e -> {
          final var dirPath = wndTextFieldDirPath.getValue();
          // The path is checked first and the method returns early, so at most one new error is
          // flagged per click.
          if (Objects.isNull(dirPath) || dirPath.isBlank()) {
            wndTextFieldDirPath.setInvalid(true);
            wndTextFieldDirPath.setErrorMessage("Directory path is required");
            return;
          }

          final var template = wndTemplateField.getValue();
          // A missing template stops the save, so the stored record always holds the id of a
          // template chosen in the picker.
          if (Objects.isNull(template)) {
            wndTemplateField.setInvalid(true);
            wndTemplateField.setErrorMessage("Template is required");
            return;
          }

          onSave.accept(new StripAttachmentsActionItem(
              dirPath.trim(),
              template.getId(),
              nullToEmpty(wndTextFieldSkipInline.getValue()).trim()));
          wndDialog.close();
        });
    final var wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
    wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

    OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_STRIP_ATTACHMENTS);
    wndDialog.open();
  }

  /**
   * Turns a null string into "" so record and field values can be set and trimmed without null
   * checks.
   */
  private static String nullToEmpty(String value) {
    return Objects.isNull(value) ? "" : value;
  }
}
