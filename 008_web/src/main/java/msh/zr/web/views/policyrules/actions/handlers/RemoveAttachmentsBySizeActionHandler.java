/*
 * Edits a "remove attachments by size" policy-rule action in a modal dialog that asks for a
 * comparison, a size and a unit. openDialog fills the fields from an existing item of this
 * action's type, or uses the defaults GE, 100 and KB. The OK listener checks the fields in order,
 * builds a new item, passes it to the onSave callback and then closes the dialog, while Cancel
 * closes it without calling onSave. The constructor hands the repository and ObjectMapper to the
 * JSON payload base class, and actionType, menuLabel and dataClass tell callers which action and
 * record type this handler serves.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.NumberField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.store.rules.actions.RemoveAttachmentsBySizeActionItem;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class RemoveAttachmentsBySizeActionHandler
        extends JsonPayloadActionHandler<RemoveAttachmentsBySizeActionItem> {

    //-----------

    public RemoveAttachmentsBySizeActionHandler(
            PolicyRuleActionDetailsRepository repository,
            ObjectMapper objectMapper) {

        super(repository, objectMapper);
    }

    //-----------

    @Override
    public PolicyRuleActionType actionType() {

        return PolicyRuleActionType.REMOVE_ATTACHMENTS_BY_SIZE;
    }

    @Override
    public String menuLabel() {

        return "Remove attachments by size";
    }

    @Override
    protected Class<RemoveAttachmentsBySizeActionItem> dataClass() {

        return RemoveAttachmentsBySizeActionItem.class;
    }

    /**
     * existing may be null or may belong to another action type; the instanceof pattern turns both
     * cases into a null existingItem, so every field falls back to its default instead of failing.
     */
    @Override
    public void openDialog(
            PolicyRuleActionData existing,
            Consumer<PolicyRuleActionData> onSave) {

        //Copy data
        RemoveAttachmentsBySizeActionItem existingItem =
                existing instanceof RemoveAttachmentsBySizeActionItem item ? item : null;

        //Create window
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Remove attachments by size");
        wndDialog.setWidth("480px");

        //Create fields
        ComboBox<ComparisonType> wndComboBoxCompare = new ComboBox<>("Comparison");
        wndComboBoxCompare.setWidthFull();
        wndComboBoxCompare.setItems(ComparisonType.values());
        wndComboBoxCompare.setItemLabelGenerator(option -> option.toStringFull());
        // Falls back to GE both when there is no item and when the stored comparison is null, so
        // the combo box never opens empty.
        wndComboBoxCompare.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.compareType()) ? ComparisonType.GE : existingItem.compareType());

        NumberField wndNumberFieldValue = new NumberField("Size");
        wndNumberFieldValue.setWidthFull();
        // The minimum only constrains the field itself; the OK listener still rejects empty or
        // negative sizes before anything is saved.
        wndNumberFieldValue.setMin(0.0d);
        wndNumberFieldValue.setStepButtonsVisible(true);
        // The stored whole-number size is shown as a double, e.g. a saved 250 appears as 250.0,
        // and a new action starts at 100.0.
        wndNumberFieldValue.setValue(Objects.isNull(existingItem) ? 100.0d : (double) existingItem.value());

        ComboBox<SizeUnit> wndComboBoxUnit = new ComboBox<>("Unit");
        wndComboBoxUnit.setWidthFull();
        wndComboBoxUnit.setItems(SizeUnit.values());
        wndComboBoxUnit.setItemLabelGenerator(option -> option.toString());
        // Same fallback rule as the comparison: no item or a null stored unit gives KB.
        wndComboBoxUnit.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.sizeUnit()) ? SizeUnit.KB : existingItem.sizeUnit());

        //Add fields to window
        VerticalLayout wndDialogContent = new VerticalLayout(
                wndComboBoxCompare,
                wndNumberFieldValue,
                wndComboBoxUnit
        );
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Checks run comparison, then size, then unit, and stop at the first failure, which marks
        // that field invalid and leaves the dialog open. Only when all three pass is the size cut
        // to a whole number with longValue, so 12.7 KB is saved as 12 KB.
        wndButtonOk.addClickListener(event -> {
            //Copy values
            ComparisonType compare = wndComboBoxCompare.getValue();
            // NumberField returns null when the input is cleared, which is why the size check
            // below tests for null before comparing with zero.
            Double value = wndNumberFieldValue.getValue();
            SizeUnit unit = wndComboBoxUnit.getValue();

            //Check compare
            if (Objects.isNull(compare)) {
                wndComboBoxCompare.setInvalid(true);
                wndComboBoxCompare.setErrorMessage("Select a comparison");
                return;
            }

            //Check value
            if (Objects.isNull(value) || value < 0.0d) {
                wndNumberFieldValue.setInvalid(true);
                wndNumberFieldValue.setErrorMessage("Size must be zero or greater");
                return;
            }

            //Check unit
            if (Objects.isNull(unit)) {
                wndComboBoxUnit.setInvalid(true);
                wndComboBoxUnit.setErrorMessage("Select a unit");
                return;
            }

            //Create item
            RemoveAttachmentsBySizeActionItem item = new RemoveAttachmentsBySizeActionItem(
                    value.longValue(),
                    unit,
                    compare
            );

            //Save
            onSave.accept(item);

            //Close
            wndDialog.close();
        });

        // Cancel only closes the dialog, so onSave is never called and the existing action stays
        // as it was.
        Button wndButtonCancel = new Button("Cancel", event -> wndDialog.close());
        wndDialog.getFooter().add(
                wndButtonCancel,
                wndButtonOk
        );

        // Adds the help link for this action's page to the dialog before it is opened.
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_REMOVE_ATTACHMENTS_BY_SIZE);

        wndDialog.open();
    }
}
