/*
 * Provides the ADD_HEADER policy rule action as a Spring component. Storage is inherited from
 * JsonPayloadActionHandler, which gets the details repository, the ObjectMapper and, through
 * dataClass, the AddHeaderActionItem payload type. The handler itself supplies the action type,
 * the menu label and an entry dialog. The dialog asks for a header name and a header value,
 * rejects blank input, and hands a new trimmed item to the callback before it closes.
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

import msh.zr.store.rules.actions.AddHeaderActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class AddHeaderActionHandler extends JsonPayloadActionHandler<AddHeaderActionItem> {

	/**
	 * Both collaborators go straight to the base class; this class keeps no state of its own.
	 */
	public AddHeaderActionHandler(final PolicyRuleActionDetailsRepository detailsRepository,
			final ObjectMapper objectMapper) {
		super(detailsRepository, objectMapper);
	}

	@Override
	public PolicyRuleActionType actionType() {
		return PolicyRuleActionType.ADD_HEADER;
	}

	@Override
	public String menuLabel() {
		return "Add header";
	}

	@Override
	protected Class<AddHeaderActionItem> dataClass() {
		// This class object tells the base handler which payload type to work with.
		return AddHeaderActionItem.class;
	}

	@Override
	public void openDialog(final PolicyRuleActionData existing, final Consumer<PolicyRuleActionData> onSave) {
		// Data of any other type, like null, is treated as add mode, so the fields start empty.
		final AddHeaderActionItem existingItem = existing instanceof AddHeaderActionItem item ? item : null;

		final Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Add header");
		wndDialog.setWidth("520px");

		final TextField wndTextFieldName = new TextField("Header name");
		wndTextFieldName.setWidthFull();
		wndTextFieldName.setPlaceholder("X-Tagged-By");
		// Missing parts of an existing item become empty text, so the field is never set to null.
		wndTextFieldName.setValue(Objects.isNull(existingItem) ? "" : nullToEmpty(existingItem.name()));

		final TextField wndTextFieldValue = new TextField("Header value");
		wndTextFieldValue.setWidthFull();
		wndTextFieldValue.setPlaceholder("msh-zr");
		wndTextFieldValue.setValue(Objects.isNull(existingItem) ? "" : nullToEmpty(existingItem.value()));

		final VerticalLayout wndDialogContent = new VerticalLayout(wndTextFieldName, wndTextFieldValue);
		wndDialogContent.setPadding(false);
		wndDialogContent.setSpacing(false);
		wndDialog.add(wndDialogContent);

		final Button wndButtonOk = new Button("OK");
		wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonOk.addClickListener(e -> {
			final String name = wndTextFieldName.getValue();
			// Whitespace alone counts as missing; the check on the name runs first, so with both
			// fields blank only the name is flagged.
			if (Objects.isNull(name) || name.isBlank()) {
				wndTextFieldName.setInvalid(true);
				wndTextFieldName.setErrorMessage("Header name is required");
				return;
			}
			final String value = wndTextFieldValue.getValue();
			if (Objects.isNull(value) || value.isBlank()) {
				wndTextFieldValue.setInvalid(true);
				wndTextFieldValue.setErrorMessage("Header value is required");
				return;
			}

			// A new item is built in both add and edit mode, and both parts are trimmed, e.g. "
			// X-Foo " is saved as "X-Foo".
			onSave.accept(new AddHeaderActionItem(name.trim(), value.trim()));
			wndDialog.close();
		});

		final Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());

		wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

		// documentation icon referring to the section of this dialog
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_ADD_HEADER);

		wndDialog.open();
	}

	/**
	 * Maps null to the empty string and returns any other value unchanged.
	 */
	private static String nullToEmpty(final String value) {
		return Objects.isNull(value) ? "" : value;
	}
}
