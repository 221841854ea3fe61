package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.store.rules.actions.RemoveAttachmentsByNameActionItem;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * Action handler for removing attachments by file name patterns.
 *
 * This action allows the administrator to specify a file name pattern and the
 * pattern type. The dialog includes a text field for the
 * file name pattern and radio buttons to select the pattern type.
 *
 */
@Component
public class RemoveAttachmentsByNameActionHandler extends JsonPayloadActionHandler<RemoveAttachmentsByNameActionItem> {

    public RemoveAttachmentsByNameActionHandler(PolicyRuleActionDetailsRepository detailsRepository,
            ObjectMapper objectMapper) {
        super(detailsRepository, objectMapper);
    }

    @Override public PolicyRuleActionType actionType() { return PolicyRuleActionType.REMOVE_ATTACHMENTS_BY_NAME; }

    @Override public String menuLabel() { return "Remove attachments by name"; }

    @Override protected Class<RemoveAttachmentsByNameActionItem> dataClass() { return RemoveAttachmentsByNameActionItem.class; }

    /**
     * Opens the remove attachments by name dialog with a text field and pattern type radio buttons.
     *
     * The text field allows entering a file name pattern, and the radio buttons allow selecting
     * the pattern type used for matching.
     *
     * @param existing Existing action data, if any. If null, a new action is created.
     * @param onSave Callback invoked with the action data to be saved when the user clicks "OK".
     */
    @Override
    public void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
        // An existing item of a different action type is treated like no item, so the dialog opens
        // empty.
        RemoveAttachmentsByNameActionItem existingItem = existing instanceof RemoveAttachmentsByNameActionItem m ? m : null;

        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Remove attachments by name");
        wndDialog.setWidth("520px");

        TextField wndTextFieldName = new TextField("File name");
        wndTextFieldName.setWidthFull();
        // The placeholder is only a hint. An untouched field is still empty and fails validation
        // on OK.
        wndTextFieldName.setPlaceholder("*.pdf");
        // A stored null filename is shown as an empty field, which the text field needs instead of
        // null.
        wndTextFieldName.setValue(Objects.isNull(existingItem) ? "" : nullToEmpty(existingItem.filename()));

        RadioButtonGroup<SearchPatternType> wndRadioSearchType = new RadioButtonGroup<>();
        wndRadioSearchType.setLabel("Match using");
        wndRadioSearchType.setItems(SearchPatternType.values());
        wndRadioSearchType.setItemLabelGenerator(item -> item.toStringDisplayable());
        // With no stored type, wildcard matching is preselected, which fits the "*.pdf" style of
        // the placeholder.
        wndRadioSearchType.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.searchType())
                ? SearchPatternType.WILDCARDS
                : existingItem.searchType());

        // Blank spacer below the radio buttons.
        Span emptyField = new Span();
        // The non-breaking space gives the span a line height. An empty span would take no space
        // at all.
        emptyField.setText("\u00A0");

        VerticalLayout wndDialogContent = new VerticalLayout(wndTextFieldName, wndRadioSearchType, emptyField);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(e -> {
            String name = wndTextFieldName.getValue();
            // Blank input is rejected, which also covers a value made of spaces only.
            if (Objects.isNull(name) || name.isBlank()) {
                wndTextFieldName.setInvalid(true);
                wndTextFieldName.setErrorMessage("File name is required");
                return;
            }
            // The pattern is stored trimmed, so " *.pdf " is saved as "*.pdf".
            onSave.accept(new RemoveAttachmentsByNameActionItem(name.trim(), wndRadioSearchType.getValue()));
            wndDialog.close();
        });
        // Cancel closes without calling onSave, so an existing action is left as it was.
        Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_REMOVE_ATTACHMENTS_BY_NAME);

        wndDialog.open();
    }

    private static String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }

}
