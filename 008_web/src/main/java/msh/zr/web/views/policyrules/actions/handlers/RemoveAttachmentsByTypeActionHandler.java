/*
 * Edits a "remove attachments by type" policy-rule action in a dialog that asks for a content-type
 * pattern and how to match it. openDialog fills the fields from an existing item of this action's
 * type, or starts with an empty type and WILDCARDS matching. OK requires a non-blank type, trims
 * it, passes a new item with the selected match type to onSave and closes the dialog, while Cancel
 * closes it without saving. The constructor forwards its dependencies to the JSON payload base
 * class, and actionType, menuLabel and dataClass identify the action.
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
import msh.zr.store.rules.actions.RemoveAttachmentsByTypeActionItem;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class RemoveAttachmentsByTypeActionHandler
        extends JsonPayloadActionHandler<RemoveAttachmentsByTypeActionItem> {

    //-----------

    public RemoveAttachmentsByTypeActionHandler(
            PolicyRuleActionDetailsRepository repository,
            ObjectMapper objectMapper) {

        super(repository, objectMapper);
    }

    //-----------

    @Override
    public PolicyRuleActionType actionType() {

        return PolicyRuleActionType.REMOVE_ATTACHMENTS_BY_TYPE;
    }

    @Override
    public String menuLabel() {

        return "Remove attachments by type";
    }

    @Override
    protected Class<RemoveAttachmentsByTypeActionItem> dataClass() {

        return RemoveAttachmentsByTypeActionItem.class;
    }

    /**
     * A null existing value or one of another action type yields a null existingItem, so the
     * dialog opens with the defaults.
     */
    @Override
    public void openDialog(
            PolicyRuleActionData existing,
            Consumer<PolicyRuleActionData> onSave) {

        //Copy data
        RemoveAttachmentsByTypeActionItem existingItem =
                existing instanceof RemoveAttachmentsByTypeActionItem item ? item : null;

        //Create window
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Remove attachments by type");
        wndDialog.setWidth("520px");

        //Create fields
        TextField wndTextFieldType = new TextField("Content type");
        wndTextFieldType.setWidthFull();
        // The placeholder only shows while the field is empty, as an example of the expected
        // input; it is never saved.
        wndTextFieldType.setPlaceholder("application/pdf");
        // A stored type can be null, and nullToEmpty turns it into an empty string so the field
        // always gets a string.
        wndTextFieldType.setValue(Objects.isNull(existingItem) ? "" : nullToEmpty(existingItem.type()));

        RadioButtonGroup<SearchPatternType> wndRadioSearchType = new RadioButtonGroup<>();
        wndRadioSearchType.setLabel("Match using");
        wndRadioSearchType.setItems(SearchPatternType.values());
        wndRadioSearchType.setItemLabelGenerator(option -> option.toStringDisplayable());
        // WILDCARDS is used when there is no item or when the stored match type is null.
        wndRadioSearchType.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.searchType()) ? SearchPatternType.WILDCARDS : existingItem.searchType());

        //Add an empty field
        Span emptyField = new Span();
        // A non-breaking space gives the span a visible line of height, so it works as a spacer
        // below the radio group; an ordinary space in an otherwise empty span would collapse.
        emptyField.setText("\u00A0");

        //Add fields to window
        VerticalLayout wndDialogContent = new VerticalLayout(
                wndTextFieldType,
                wndRadioSearchType,
                emptyField
        );
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Only the content type is checked. The match type goes into the item exactly as selected
        // in the radio group.
        wndButtonOk.addClickListener(event -> {
            //Copy values
            String type = wndTextFieldType.getValue();

            //Check value
            if (Objects.isNull(type) || type.isBlank()) {
                // isBlank also rejects whitespace-only input such as "   ". The error stays on the
                // field and the dialog remains open.
                wndTextFieldType.setInvalid(true);
                wndTextFieldType.setErrorMessage("Content type is required");
                return;
            }

            //Create item
            RemoveAttachmentsByTypeActionItem item = new RemoveAttachmentsByTypeActionItem(
                    type.trim(),
                    wndRadioSearchType.getValue()
            );

            //Save
            onSave.accept(item);

            //Close
            wndDialog.close();
        });

        // Closing from Cancel discards any edits because onSave is not called.
        Button wndButtonCancel = new Button("Cancel", event -> wndDialog.close());
        wndDialog.getFooter().add(
                wndButtonCancel,
                wndButtonOk
        );

        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_REMOVE_ATTACHMENTS_BY_TYPE);

        wndDialog.open();
    }

    //-----------

    private static String nullToEmpty(String value) {

        // Maps null to "" and returns any other string unchanged.
        return Objects.isNull(value) ? "" : value;
    }
}
