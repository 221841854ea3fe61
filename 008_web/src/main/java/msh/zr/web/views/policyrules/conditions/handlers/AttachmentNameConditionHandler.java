/*
 * Edits a policy rule condition that matches attachment file names. openDialog builds a dialog
 * with a name field and a choice of pattern kind, and prefills both from an existing item of the
 * right class. On OK it checks the name and passes a new AttachmentNameConditionItem to the
 * caller's onSave before closing. Cancel closes without calling onSave. The other overrides give
 * the JSON-payload base class this handler's condition type, menu label and payload class. The
 * repository and mapper are only handed up to that base.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.conditions.AttachmentNameConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * Handler for {@link PolicyRuleConditionType#ATTACHMENT_NAME} conditions.
 */
@Component
public class AttachmentNameConditionHandler extends JsonPayloadConditionHandler<AttachmentNameConditionItem> {
    /**
     * @param repository condition details repository.
     * @param objectMapper JSON mapper for payload storage.
     */
    public AttachmentNameConditionHandler(PolicyRuleConditionDetailsRepository repository, ObjectMapper objectMapper) {
        // Both collaborators go straight to the superclass; this class adds no fields, and each
        // openDialog call builds its own components locally.
        super(repository, objectMapper);
    }

    /** {@inheritDoc} */
    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.ATTACHMENT_NAME;
    }

    /** {@inheritDoc} */
    @Override
    public String menuLabel() {
        return "Attachment name";
    }

    /** {@inheritDoc} */
    @Override
    protected Class<AttachmentNameConditionItem> dataClass() {
        // Gives the base class the record type used as this handler's payload; it matches the item
        // class built in openDialog.
        return AttachmentNameConditionItem.class;
    }

    /** Opens the editor for attachment file name conditions. */
    @Override
    public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
        // A null or differently typed condition leaves existingItem null, so the dialog opens
        // blank with WILDCARDS instead of failing on a mismatched type.
        final AttachmentNameConditionItem existingItem = existing instanceof AttachmentNameConditionItem m ? m : null;
        final Dialog wndDialog = new Dialog();
            wndDialog.setHeaderTitle("Attachment name");
            wndDialog.setWidth("520px");

            final TextField wndTextFieldName = new TextField("File name");
                wndTextFieldName.setWidthFull();
                wndTextFieldName.setPlaceholder("*.pdf");
                // The field always gets a non-null string: an empty one when there is no item or
                // the stored name is null.
                wndTextFieldName.setValue(Objects.isNull(existingItem) ? "" : nullToEmpty(existingItem.name()));

            final RadioButtonGroup<SearchPatternType> wndRadioSearchPattern = new RadioButtonGroup<>();
                wndRadioSearchPattern.setLabel("Match using");
                wndRadioSearchPattern.setItems(SearchPatternType.values());
                wndRadioSearchPattern.setItemLabelGenerator(item -> item.toStringDisplayable());
                // Falls back to WILDCARDS when there is no item or it has no stored pattern; for
                // example, an item with name "*.pdf" and a null pattern opens with WILDCARDS
                // selected.
                wndRadioSearchPattern.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.searchPattern())
                        ? SearchPatternType.WILDCARDS
                        : existingItem.searchPattern());

            final VerticalLayout wndDialogContent = new VerticalLayout(wndTextFieldName, wndRadioSearchPattern);
                wndDialogContent.setPadding(false);
                wndDialogContent.setSpacing(false);

            wndDialog.add(wndDialogContent);

            final Button wndButtonOk = new Button("OK");
                wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
                // Validation runs only on OK. A blank name such as "   " marks the field invalid
                // and returns, leaving the dialog open and onSave uncalled.
                wndButtonOk.addClickListener(e -> {
                    final String name = wndTextFieldName.getValue();
                    if (Objects.isNull(name) || name.isBlank()) {
                        wndTextFieldName.setInvalid(true);
                        wndTextFieldName.setErrorMessage("File name is required");
                        return;
                    }
                    // The name is trimmed before saving, so " *.pdf " is stored as "*.pdf"; the
                    // pattern is taken as currently selected.
                    onSave.accept(new AttachmentNameConditionItem(name.trim(), wndRadioSearchPattern.getValue()));
                    wndDialog.close();
                });

            // Cancel only closes the dialog; edits are discarded and onSave is never called.
            final Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        // The help link is added for the given rule docs before open, so it is already present
        // when the dialog first renders.
        OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_ATTACHMENT_NAME);
        wndDialog.open();
    }

    /**
     * Maps a null stored name to an empty string for the text field and leaves any other value
     * unchanged.
     */
    private static String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }
}
