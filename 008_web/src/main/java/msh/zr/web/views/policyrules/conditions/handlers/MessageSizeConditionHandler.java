/*
 * Lets a user set up a message-size policy condition in a dialog with a comparison, a non-negative
 * number and a size unit, then hands the finished item to the caller's callback. A new condition
 * starts at greater-or-equal 100 KB. An existing item refills the fields, and any part it lacks
 * falls back to the same default. OK checks the three fields in order and calls onSave only when
 * all pass, then closes the dialog; Cancel closes it without calling onSave.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.NumberField;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.zr.store.rules.conditions.MessageSizeConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * {@link PolicyRuleConditionHandler} for the {@link PolicyRuleConditionType#MESSAGE_SIZE} condition -
 * the size of a message compared with a threshold.
 * <p>
 * The condition carries a comparison, a value and a {@link SizeUnit}; the dialog lets the user pick
 * all three.
 */
@Component
public class MessageSizeConditionHandler extends JsonPayloadConditionHandler<MessageSizeConditionItem> {

    /**
     * Both collaborators go straight to the base class; this handler has no fields, so one Spring
     * bean can open any number of dialogs.
     */
    public MessageSizeConditionHandler(PolicyRuleConditionDetailsRepository detailsRepository,
                                       ObjectMapper objectMapper)
    {
        super(detailsRepository, objectMapper);
    }

    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.MESSAGE_SIZE;
    }

    @Override
    public String menuLabel() {
        return "Message size";
    }

    /**
     * Gives the base class the runtime class matching the type parameter, which erasure would
     * otherwise hide.
     */
    @Override
    protected Class<MessageSizeConditionItem> dataClass() {
        return MessageSizeConditionItem.class;
    }

    @Override
    public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
        // A null item, or one of another condition type, becomes null here, so the dialog opens
        // with defaults instead of failing on a cast.
        final MessageSizeConditionItem existingItem = (existing instanceof MessageSizeConditionItem m) ? m : null;

        final Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Message size");
        wndDialog.setWidth("480px");

        final ComboBox<ComparisonType> wndComboBoxCompare = new ComboBox<>("Comparison");
        wndComboBoxCompare.setWidthFull();
        wndComboBoxCompare.setItems(ComparisonType.values());
        wndComboBoxCompare.setItemLabelGenerator(item -> item.toStringFull());
        // A stored item whose comparison is null still opens on GE rather than on an empty box.
        wndComboBoxCompare.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.compareType()) ? ComparisonType.GE : existingItem.compareType());

        final NumberField wndNumberFieldValue = new NumberField("Value");
        wndNumberFieldValue.setWidthFull();
        // The OK handler rejects negatives itself rather than relying on this bound alone.
        wndNumberFieldValue.setMin(0d);
        wndNumberFieldValue.setStepButtonsVisible(true);
        // The stored whole number is widened to double for the field, so 2048 shows as 2048.
        wndNumberFieldValue.setValue(Objects.isNull(existingItem) ? 100d : (double)existingItem.value());

        final ComboBox<SizeUnit> wndComboBoxUnit = new ComboBox<>("Unit");
        wndComboBoxUnit.setWidthFull();
        wndComboBoxUnit.setItems(SizeUnit.values());
        wndComboBoxUnit.setItemLabelGenerator(item -> item.toString());
        wndComboBoxUnit.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.sizeUnit()) ? SizeUnit.KB : existingItem.sizeUnit());

        final VerticalLayout wndDialogContent = new VerticalLayout(wndComboBoxCompare, wndNumberFieldValue, wndComboBoxUnit);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        final Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Checks run comparison, then value, then unit; the first failure marks its field and
        // returns, leaving the dialog open.
        wndButtonOk.addClickListener(event -> {
            final ComparisonType compare = wndComboBoxCompare.getValue();
            if(Objects.isNull(compare)) {
                wndComboBoxCompare.setInvalid(true);
                wndComboBoxCompare.setErrorMessage("Select a comparison");
                return;
            }

            final Double value = wndNumberFieldValue.getValue();
            if(Objects.isNull(value) || (value < 0)) {
                wndNumberFieldValue.setInvalid(true);
                wndNumberFieldValue.setErrorMessage("Value must be zero or greater");
                return;
            }

            final SizeUnit unit = wndComboBoxUnit.getValue();
            if(Objects.isNull(unit)) {
                wndComboBoxUnit.setInvalid(true);
                wndComboBoxUnit.setErrorMessage("Select a unit");
                return;
            }

            // longValue drops any fraction, so 12.7 KB is saved as 12 KB. onSave runs before
            // close, so if the callback throws, the dialog stays open.
            onSave.accept(new MessageSizeConditionItem(value.longValue(), unit, compare));
            wndDialog.close();
        });

        final Button wndButtonCancel = new Button("Cancel", event -> wndDialog.close());

        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        // Attaches help for the message-size condition page of the given rule before the dialog is
        // shown.
        OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_MESSAGE_SIZE);
        wndDialog.open();
    }
}
