/*
 * Edits a policy rule condition on attachment sizes. openDialog builds a form for whether any or
 * all attachments must match, a comparison, a numeric size and a unit. The form is prefilled from
 * an existing AttachmentSizeConditionItem, or else from the defaults ANY, GE, 100 and KB. OK
 * checks the four inputs in form order and stops at the first missing or bad one; otherwise it
 * passes a new item to onSave and closes. Cancel closes without saving. The other overrides give
 * the JSON-payload base class the condition type, menu label and payload class, and the
 * constructor hands it the repository and mapper.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.NumberField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.zr.store.rules.conditions.AttachmentSizeConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * Handler for {@link PolicyRuleConditionType#ATTACHMENT_SIZE} conditions.
 */
@Component
public class AttachmentSizeConditionHandler extends JsonPayloadConditionHandler<AttachmentSizeConditionItem> {
    public AttachmentSizeConditionHandler(PolicyRuleConditionDetailsRepository repository, ObjectMapper objectMapper) {
        super(repository, objectMapper);
    }

    /** {@inheritDoc} */
    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.ATTACHMENT_SIZE;
    }

    /** {@inheritDoc} */
    @Override
    public String menuLabel() {
        return "Attachment size";
    }

    /** {@inheritDoc} */
    @Override
    protected Class<AttachmentSizeConditionItem> dataClass() {
        return AttachmentSizeConditionItem.class;
    }

    /** Opens the editor for attachment size conditions. */
    @Override
    public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
        // Null or a different condition class leaves existingItem null, so every input falls back
        // to its default below.
        final AttachmentSizeConditionItem existingItem = existing instanceof AttachmentSizeConditionItem m ? m : null;

        final Dialog wndDialog = new Dialog();
            wndDialog.setHeaderTitle("Attachment size");
            wndDialog.setWidth("520px");

            final RadioButtonGroup<AnyOrAllType> wndRadioAnyOrAll = new RadioButtonGroup<>();
                wndRadioAnyOrAll.setLabel("Match");
                wndRadioAnyOrAll.setItems(AnyOrAllType.values());
                // Labels come from anyOrAllLabel, which spells out the two scopes as sentences
                // instead of using the enum's own text.
                wndRadioAnyOrAll.setItemLabelGenerator(AttachmentSizeConditionHandler::anyOrAllLabel);
                // A missing item or a null stored scope both give ANY, so the group always starts
                // with a selection.
                wndRadioAnyOrAll.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.anyOrAllType())
                        ? AnyOrAllType.ANY
                        : existingItem.anyOrAllType());

            final ComboBox<ComparisonType> wndComboBoxCompare = new ComboBox<>("Comparison");
                wndComboBoxCompare.setWidthFull();
                wndComboBoxCompare.setItems(ComparisonType.values());
                wndComboBoxCompare.setItemLabelGenerator(item -> item.toStringFull());
                // Defaults to GE when there is no item or no stored comparison; each option is
                // labelled by its toStringFull text.
                wndComboBoxCompare.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.compareType())
                        ? ComparisonType.GE
                        : existingItem.compareType());

            final NumberField wndNumberFieldSize = new NumberField("Size");
                wndNumberFieldSize.setWidthFull();
                // setMin configures the field's lower bound, and the OK handler still checks for a
                // negative value itself before saving.
                wndNumberFieldSize.setMin(0);
                wndNumberFieldSize.setStepButtonsVisible(true);
                // The stored size is cast to double because NumberField holds Double values; a new
                // condition starts at 100.
                wndNumberFieldSize.setValue(Objects.isNull(existingItem) ? 100d : (double) existingItem.size());

            final ComboBox<SizeUnit> wndComboBoxUnit = new ComboBox<>("Unit");
                wndComboBoxUnit.setWidthFull();
                wndComboBoxUnit.setItems(SizeUnit.values());
                wndComboBoxUnit.setItemLabelGenerator(item -> item.toString());
                // Unit defaults to KB when there is no item or no stored unit.
                wndComboBoxUnit.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.sizeUnit()) ? SizeUnit.KB : existingItem.sizeUnit());

            final VerticalLayout wndDialogContent = new VerticalLayout(wndRadioAnyOrAll, wndComboBoxCompare, wndNumberFieldSize, wndComboBoxUnit);
                wndDialogContent.setPadding(false);
                wndDialogContent.setSpacing(false);

            wndDialog.add(wndDialogContent);

            final Button wndButtonOk = new Button("OK");
                wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
                // Each check returns at its first failure, so one click marks at most one field
                // invalid, and onSave runs only once all four inputs pass.
                wndButtonOk.addClickListener(e -> {
                    final AnyOrAllType anyOrAll = wndRadioAnyOrAll.getValue();
                    if (Objects.isNull(anyOrAll)) {
                        wndRadioAnyOrAll.setInvalid(true);
                        wndRadioAnyOrAll.setErrorMessage("Select a match scope");
                        return;
                    }
                    final ComparisonType compare = wndComboBoxCompare.getValue();
                    if (Objects.isNull(compare)) {
                        wndComboBoxCompare.setInvalid(true);
                        wndComboBoxCompare.setErrorMessage("Select a comparison");
                        return;
                    }
                    final Double size = wndNumberFieldSize.getValue();
                    // Null covers a field the user has cleared; zero passes, and only values below
                    // zero are rejected.
                    if (Objects.isNull(size) || size < 0) {
                        wndNumberFieldSize.setInvalid(true);
                        wndNumberFieldSize.setErrorMessage("Size must be zero or greater");
                        return;
                    }
                    final SizeUnit unit = wndComboBoxUnit.getValue();
                    if (Objects.isNull(unit)) {
                        wndComboBoxUnit.setInvalid(true);
                        wndComboBoxUnit.setErrorMessage("Select a unit");
                        return;
                    }
                    // longValue drops the fraction, so 1.9 with KB is saved as size 1. The
                    // arguments follow the record's order (scope, size, unit, comparison), not the
                    // form's order.
                    onSave.accept(new AttachmentSizeConditionItem(anyOrAll, size.longValue(), unit, compare));
                    wndDialog.close();
                });

            final Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_ATTACHMENT_SIZE);
        wndDialog.open();
    }

    /**
     * The switch expression covers exactly ANY and ALL, so adding a constant to AnyOrAllType
     * breaks compilation here until a label is added. A null argument throws NullPointerException.
     */
    private static String anyOrAllLabel(AnyOrAllType type) {
        return switch (type) {
            case ANY -> "At least one attachment matches";
            case ALL -> "All attachments match";
        };
    }
}
