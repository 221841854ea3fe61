/*
 * Lets a user create or edit a modify-header rule action, with storage inherited from the JSON
 * payload base class. openDialog fills a header name and a header value from an existing item of
 * the matching type. OK requires both values to be non-blank, trims them and passes a new item to
 * onSave before closing the dialog. Cancel closes the dialog without calling onSave.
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

import msh.zr.store.rules.actions.ModifyHeaderActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class ModifyHeaderActionHandler extends JsonPayloadActionHandler<ModifyHeaderActionItem> {

    public ModifyHeaderActionHandler(PolicyRuleActionDetailsRepository repository, ObjectMapper objectMapper) {
        super(repository, objectMapper);
    }

    @Override
    public PolicyRuleActionType actionType() {
        return PolicyRuleActionType.MODIFY_HEADER;
    }

    @Override
    public String menuLabel() {
        return "Modify header";
    }

    @Override
    protected Class<ModifyHeaderActionItem> dataClass() {
        return ModifyHeaderActionItem.class;
    }

    @Override
    public void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
        // Null or data of another action type opens the dialog empty, as a new action.
        var item = (existing instanceof ModifyHeaderActionItem m) ? m : null;

        var dialog = new Dialog();
        dialog.setHeaderTitle("Modify header");
        dialog.setWidth("520px");

        var wndTextFieldName = new TextField("Header name");
        wndTextFieldName.setWidthFull();
        wndTextFieldName.setPlaceholder("X-Tagged-By");
        // A stored null name is shown as an empty field. The placeholder is only a hint and is
        // never saved.
        wndTextFieldName.setValue(Objects.isNull(item) ? "" : nullToEmpty(item.name()));

        var wndTextFieldValue = new TextField("Header value");
        wndTextFieldValue.setWidthFull();
        wndTextFieldValue.setPlaceholder("msh-zr");
        wndTextFieldValue.setValue(Objects.isNull(item) ? "" : nullToEmpty(item.value()));

        var dialogContent = new VerticalLayout(wndTextFieldName, wndTextFieldValue);
        dialogContent.setPadding(false);
        dialogContent.setSpacing(false);
        dialog.add(dialogContent);

        var wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // The name is checked before the value; on the first failure that field is flagged and the
        // dialog stays open.
        wndButtonOk.addClickListener(e -> {
            var name = wndTextFieldName.getValue();
            // isBlank rejects whitespace-only input, so "   " counts as missing even though it is
            // not empty.
            if (Objects.isNull(name) || name.isBlank()) {
                wndTextFieldName.setInvalid(true);
                wndTextFieldName.setErrorMessage("Header name is required");
                return;
            }
            var value = wndTextFieldValue.getValue();
            if (Objects.isNull(value) || value.isBlank()) {
                wndTextFieldValue.setInvalid(true);
                wndTextFieldValue.setErrorMessage("Header value is required");
                return;
            }
            // Both parts are trimmed, so " X-Tag " is saved as "X-Tag".
            onSave.accept(new ModifyHeaderActionItem(name.trim(), value.trim()));
            dialog.close();
        });

        var wndButtonCancel = new Button("Cancel", e -> dialog.close());

        dialog.getFooter().add(wndButtonCancel, wndButtonOk);

        OnlineHelpLinks.addToDialog(dialog, ZrHelpPage.ACTION_MODIFY_HEADER);

        dialog.open();
    }

    /**
     * Turns null into an empty string when a stored item is missing a name or value.
     */
    private static String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }
}
