/*
 * Lets a user create or edit a compress-attachments rule action in a Vaadin dialog, while storage
 * comes from the JSON payload base class. openDialog fills a size threshold, a size unit and two
 * optional skip-pattern fields from an existing item of the matching type. On OK it validates the
 * input, hands a new item to the onSave callback and closes the dialog. The dialog itself never
 * touches the repository, so saving is left to whoever supplies onSave.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.SizeUnit;
import msh.zr.store.rules.actions.CompressAttachmentsActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class CompressAttachmentsActionHandler extends JsonPayloadActionHandler<CompressAttachmentsActionItem> {

    public CompressAttachmentsActionHandler(PolicyRuleActionDetailsRepository repository, ObjectMapper objectMapper) {
        super(repository, objectMapper);
    }

    @Override
    public PolicyRuleActionType actionType() {
        return PolicyRuleActionType.COMPRESS_ATTACHMENTS;
    }

    @Override
    public String menuLabel() {
        return "Compress attachments";
    }

    /**
     * Tells the base class which record type Jackson should read stored payloads into.
     */
    @Override
    protected Class<CompressAttachmentsActionItem> dataClass() {
        return CompressAttachmentsActionItem.class;
    }

    @Override
    public void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
        // Null or data of any other action type is treated as a new action, so every field below
        // falls back to its default.
        var item = (existing instanceof CompressAttachmentsActionItem m) ? m : null;

        var dialog = new Dialog();
        dialog.setHeaderTitle("Compress attachments");
        dialog.setWidth("520px");

        var wndNumberFieldValue = new NumberField("Compress attachments greater or equal");
        wndNumberFieldValue.setWidthFull();
        wndNumberFieldValue.setMin(0);
        wndNumberFieldValue.setStepButtonsVisible(true);
        // A new action starts at 1; a stored long is widened to double because NumberField holds
        // doubles.
        wndNumberFieldValue.setValue(Objects.isNull(item) ? 1d : (double) item.value());

        var wndComboBoxUnit = new ComboBox<SizeUnit>("Unit");
        wndComboBoxUnit.setWidthFull();
        wndComboBoxUnit.setItems(SizeUnit.values());
        wndComboBoxUnit.setItemLabelGenerator(SizeUnit::toString);
        // MB is used both for a new action and for a stored item whose unit is null.
        wndComboBoxUnit.setValue(Objects.isNull(item) || Objects.isNull(item.sizeUnit()) ? SizeUnit.MB : item.sizeUnit());

        var wndTextFieldSkipName = new TextField("Skip files with name matching");
        wndTextFieldSkipName.setWidthFull();
        wndTextFieldSkipName.setPlaceholder("*.zip; *.7z");
        wndTextFieldSkipName.setHelperText("Optional - wildcard pattern. Separate multiple patterns with ;");
        // A stored null pattern is shown as an empty field.
        wndTextFieldSkipName.setValue(Objects.isNull(item) ? "" : nullToEmpty(item.skipFileName()));

        var wndTextFieldSkipType = new TextField("Skip files with type matching");
        wndTextFieldSkipType.setWidthFull();
        wndTextFieldSkipType.setPlaceholder("application/zip; application/x-7z-compressed");
        wndTextFieldSkipType.setHelperText("Optional - content type pattern. Separate multiple patterns with ;");
        wndTextFieldSkipType.setValue(Objects.isNull(item) ? "" : nullToEmpty(item.skipFileType()));

        var dialogContent = new VerticalLayout(wndNumberFieldValue, wndComboBoxUnit, wndTextFieldSkipName, wndTextFieldSkipType);
        dialogContent.setPadding(false);
        dialogContent.setSpacing(false);
        dialog.add(dialogContent);

        var wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Validation stops at the first bad field and leaves the dialog open with that field
        // marked invalid.
        wndButtonOk.addClickListener(e -> {
            var value = wndNumberFieldValue.getValue();
            // An empty number field yields null. Zero passes and only negatives are rejected,
            // because setMin(0) alone does not stop typed input.
            if (Objects.isNull(value) || value < 0) {
                wndNumberFieldValue.setInvalid(true);
                wndNumberFieldValue.setErrorMessage("Size must be zero or greater");
                return;
            }
            var unit = wndComboBoxUnit.getValue();
            if (Objects.isNull(unit)) {
                wndComboBoxUnit.setInvalid(true);
                wndComboBoxUnit.setErrorMessage("Select a unit");
                return;
            }
            // longValue truncates the fraction, so 2.7 MB is stored as 2. Skip patterns are
            // trimmed and become empty strings rather than null when left blank.
            onSave.accept(new CompressAttachmentsActionItem(
                    value.longValue(),
                    unit,
                    trim(wndTextFieldSkipName.getValue()),
                    trim(wndTextFieldSkipType.getValue())));
            dialog.close();
        });

        var wndButtonCancel = new Button("Cancel", e -> dialog.close());

        dialog.getFooter().add(wndButtonCancel, wndButtonOk);

        // Attaches the help link for this action's page to the dialog.
        OnlineHelpLinks.addToDialog(dialog, ZrHelpPage.ACTION_COMPRESS_ATTACHMENTS);

        dialog.open();
    }

    private static String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }

    /**
     * Turns null into an empty string, so the saved skip patterns are never null.
     */
    private static String trim(String value) {
        return Objects.isNull(value) ? "" : value.trim();
    }
}
