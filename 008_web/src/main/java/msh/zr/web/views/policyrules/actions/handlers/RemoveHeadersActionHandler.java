/*
 * Edits a "remove headers" policy-rule action in a dialog that asks for a header-name pattern and
 * how to match it. openDialog fills the fields from an existing item of this action's type, or
 * starts with an empty name and WILDCARDS matching. OK requires a non-blank name, trims it, passes
 * a new item to onSave and closes the dialog, while Cancel closes it without saving. The
 * constructor forwards its dependencies to the JSON payload base class, and actionType, menuLabel
 * and dataClass identify the action.
 */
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
import msh.zr.store.rules.actions.RemoveHeadersActionItem;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class RemoveHeadersActionHandler extends JsonPayloadActionHandler<RemoveHeadersActionItem> {

    //-----------

    public RemoveHeadersActionHandler(PolicyRuleActionDetailsRepository repository,
                                      ObjectMapper objectMapper) {

        super(repository, objectMapper);
    }

    //-----------

    private static String nullToEmpty(String value) {

        // Maps a null stored name to "" so the text field is always given a string.
        return Objects.isNull(value) ? "" : value;
    }

    //-----------

    @Override
    public PolicyRuleActionType actionType() {

        return PolicyRuleActionType.REMOVE_HEADERS;
    }

    @Override
    public String menuLabel() {

        return "Remove headers";
    }

    @Override
    protected Class<RemoveHeadersActionItem> dataClass() {

        return RemoveHeadersActionItem.class;
    }

    /**
     * Anything other than a RemoveHeadersActionItem, null included, leaves existingItem null and
     * the fields at their defaults.
     */
    @Override
    public void openDialog(PolicyRuleActionData existing,
                           Consumer<PolicyRuleActionData> onSave) {

        //Copy data
        RemoveHeadersActionItem existingItem = existing instanceof RemoveHeadersActionItem item ? item : null;

        //Create window
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Remove headers");
        wndDialog.setWidth("520px");

        //Create fields
        TextField wndTextFieldName = new TextField("Header name");
        wndTextFieldName.setWidthFull();
        // The placeholder is only a hint shown while the field is empty and is never stored.
        wndTextFieldName.setPlaceholder("X-Spam-*");
        wndTextFieldName.setValue(Objects.isNull(existingItem) ? "" : nullToEmpty(existingItem.name()));

        RadioButtonGroup<SearchPatternType> wndRadioSearchPattern = new RadioButtonGroup<>();
        wndRadioSearchPattern.setLabel("Match using");
        wndRadioSearchPattern.setItems(SearchPatternType.values());
        wndRadioSearchPattern.setItemLabelGenerator(option -> option.toStringDisplayable());
        // WILDCARDS is the fallback both for a new action and for an item whose stored match type
        // is null.
        wndRadioSearchPattern.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.searchPattern()) ? SearchPatternType.WILDCARDS : existingItem.searchPattern());

        //Add an empty field
        Span emptyField = new Span();
        // The non-breaking space keeps this otherwise empty span one line tall, leaving a gap
        // below the radio buttons.
        emptyField.setText("\u00A0");

        //Add fields to window
        VerticalLayout wndDialogContent = new VerticalLayout(
                wndTextFieldName,
                wndRadioSearchPattern,
                emptyField
        );
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Only the name is validated. The selected match type is copied into the item unchecked,
        // and the trimmed name is stored, so "  X-Test  " is saved as "X-Test".
        wndButtonOk.addClickListener(event -> {
            //Copy values
            String name = wndTextFieldName.getValue();

            //Check value
            if (Objects.isNull(name) || name.isBlank()) {
                // Blank or whitespace-only names mark the field invalid and return early, keeping
                // the dialog open for correction.
                wndTextFieldName.setInvalid(true);
                wndTextFieldName.setErrorMessage("Header name is required");
                return;
            }

            //Create item
            RemoveHeadersActionItem item = new RemoveHeadersActionItem(
                    name.trim(),
                    wndRadioSearchPattern.getValue()
            );

            //Save
            onSave.accept(item);

            //Close
            wndDialog.close();
        });

        // Cancel closes without calling onSave, so the caller's data is left unchanged.
        Button wndButtonCancel = new Button("Cancel", event -> wndDialog.close());
        wndDialog.getFooter().add(
                wndButtonCancel,
                wndButtonOk
        );

        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_REMOVE_HEADERS);

        wndDialog.open();
    }
}
