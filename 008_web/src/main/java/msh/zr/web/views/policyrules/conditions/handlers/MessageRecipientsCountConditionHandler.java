/*
 * Builds the Vaadin dialog for a condition that compares how many recipients a message has, in
 * chosen recipient fields, against a threshold. openDialog prefills the participant checkboxes,
 * comparison and count from an existing item of this type, or from defaults when there is none.
 * The OK handler checks the three inputs in order, then passes a new item to the onSave callback
 * and closes the dialog. The repository and ObjectMapper are only handed to the generic base
 * class.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.ComparisonType;
import msh.app.lib.ParticipantType;
import msh.zr.store.rules.conditions.MessageRecipientConditionItem;
import msh.zr.store.rules.conditions.MessageRecipientsCountConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * Handler for msh.zr.store.rules.conditions.MessageRecipientsCountConditionItem.
 *
 * <p>Shows a "Message recipients count" condition dialog with:
 * <ul>
 *     <li>a multi-choice participant selector (To / Cc / Bcc);</li>
 *     <li>a comparison dropdown;</li>
 *     <li>an integer field for the threshold count.</li>
 * </ul>
 */
@Component
public class MessageRecipientsCountConditionHandler
        extends JsonPayloadConditionHandler<MessageRecipientsCountConditionItem> {

    /** Recipient participant kinds offered in the dialog, in display order. */
    private static final List<ParticipantType> RECIPIENT_KINDS =
            List.of(ParticipantType.TO, ParticipantType.CC, ParticipantType.BCC);

    /**
     * Spring injects both dependencies; this handler keeps no state of its own beyond what the
     * base class holds.
     */
    public MessageRecipientsCountConditionHandler(
            PolicyRuleConditionDetailsRepository repository,
            ObjectMapper objectMapper) {
        super(repository, objectMapper);
    }

    @Override public PolicyRuleConditionType conditionType() { return PolicyRuleConditionType.MESSAGE_RECIPIENTS_COUNT; }
    @Override public String menuLabel() { return "Message recipients count"; }
    /**
     * Supplies the record class the generic base class is parameterised with.
     */
    @Override protected Class<MessageRecipientsCountConditionItem> dataClass() { return MessageRecipientsCountConditionItem.class; }

    @Override
    public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
        // A null existing item, or one of another condition type, is treated as a new condition,
        // so every control below falls back to its default.
        var ex = existing instanceof MessageRecipientsCountConditionItem m ? m : null;

        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Message recipients count");
        wndDialog.setWidth("520px");

        // Participant-kind multiselect (checkbox group)
        CheckboxGroup<ParticipantType> wndParticipantTypes = new CheckboxGroup<>();
        wndParticipantTypes.setLabel("Search in");
        wndParticipantTypes.setItems(RECIPIENT_KINDS);
        wndParticipantTypes.setItemLabelGenerator(MessageRecipientConditionItem::participantLabel);
        final java.util.Set<ParticipantType> initialTypes;
        // The saved set is copied into a new mutable set; a null or empty saved set falls back to
        // TO only, so the dialog never opens with nothing ticked.
        if (!Objects.isNull(ex) && !Objects.isNull(ex.participantTypes()) && !ex.participantTypes().isEmpty()) {
            initialTypes = new java.util.HashSet<>(ex.participantTypes());
        } else
            initialTypes = new java.util.HashSet<>(List.of(ParticipantType.TO));
        wndParticipantTypes.setValue(initialTypes);

        // Comparison combo
        ComboBox<ComparisonType> wndComboBoxCompare = new ComboBox<>("Comparison");
        wndComboBoxCompare.setWidthFull();
        wndComboBoxCompare.setItems(ComparisonType.values());
        wndComboBoxCompare.setItemLabelGenerator(ComparisonType::toStringFull);
        wndComboBoxCompare.setValue(
                !Objects.isNull(ex) && !Objects.isNull(ex.compareType()) ? ex.compareType() : ComparisonType.GE);

        // Count field
        IntegerField wndIntegerFieldCount = new IntegerField("Count");
        wndIntegerFieldCount.setWidthFull();
        wndIntegerFieldCount.setMin(0);
        wndIntegerFieldCount.setStepButtonsVisible(true);
        // setMin(0) only guides the field, which can still hold null or a typed negative number,
        // so the OK handler checks again; new conditions start at 1.
        wndIntegerFieldCount.setValue(Objects.isNull(ex) ? 1 : ex.count());

        var wndDialogContent = new VerticalLayout(wndParticipantTypes, wndComboBoxCompare, wndIntegerFieldCount);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(e -> {
            // Copied into a HashSet so the contains checks below are constant time.
            var selectedKinds = new java.util.HashSet<ParticipantType>(wndParticipantTypes.getValue());
            // The checks run in order and stop at the first failure, leaving the dialog open with
            // that field marked invalid and onSave not called.
            if (selectedKinds.isEmpty()) {
                wndParticipantTypes.setInvalid(true);
                wndParticipantTypes.setErrorMessage("Select at least one recipient field");
                return;
            }
            ComparisonType compare = wndComboBoxCompare.getValue();
            if (Objects.isNull(compare)) {
                wndComboBoxCompare.setInvalid(true);
                wndComboBoxCompare.setErrorMessage("Select a comparison");
                return;
            }
            Integer count = wndIntegerFieldCount.getValue();
            if (Objects.isNull(count) || count < 0) {
                wndIntegerFieldCount.setInvalid(true);
                wndIntegerFieldCount.setErrorMessage("Count must be zero or greater");
                return;
            }
            // Build an ordered list (stable iteration) from the selected set
            List<ParticipantType> orderedKinds = RECIPIENT_KINDS.stream()
                    .filter(selectedKinds::contains)
                    .toList();
            // orderedKinds follows RECIPIENT_KINDS order rather than HashSet order, so ticking Bcc
            // and then To always saves [TO, BCC].
            onSave.accept(new MessageRecipientsCountConditionItem(orderedKinds, compare, count));
            // Closing comes after onSave, so if the callback throws, the dialog stays open.
            wndDialog.close();
        });

        // Cancel closes without calling onSave, so the caller's data is unchanged.
        Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

        OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_MESSAGE_RECIPIENTS_COUNT);
        wndDialog.open();
    }
}
