/*
 * Builds and opens a Vaadin dialog that edits a message-header rule condition, prefilled from an
 * existing MessageHeaderConditionItem when one is passed in. One radio group picks the header
 * condition kind, text fields hold the header name and value, and a second radio group picks the
 * match pattern. The value field is shown only for withValue and withoutValue, and a value-change
 * listener keeps this in step with the selected kind. OK checks the input, builds a new item,
 * passes it to onSave and closes the dialog; Cancel closes it without calling onSave.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.HeaderConditionType;
import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.conditions.MessageHeaderConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

/** MESSAGE_HEADER condition: one header present / with value / without value. */
@Component
public class MessageHeaderConditionHandler extends JsonPayloadConditionHandler<MessageHeaderConditionItem> {

	public MessageHeaderConditionHandler(PolicyRuleConditionDetailsRepository repository, ObjectMapper objectMapper) {
		// Both collaborators are handed straight to the superclass, which this class relies on for
		// anything beyond the dialog.
		super(repository, objectMapper);
	}

	@Override
	public PolicyRuleConditionType conditionType() {
		return PolicyRuleConditionType.MESSAGE_HEADER;
	}

	@Override
	public String menuLabel() {
		return "Message header";
	}

	@Override
	protected Class<MessageHeaderConditionItem> dataClass() {
		return MessageHeaderConditionItem.class;
	}

	@Override
	public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing,
			Consumer<PolicyRuleConditionData> onSave) {
		// A null existing value, or one of another condition type, becomes null here, so every
		// field below falls back to its default: present, empty text and EXACT.
		MessageHeaderConditionItem existingItem
				= existing instanceof MessageHeaderConditionItem m ? m : null;
		var wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Message header");
		wndDialog.setWidth("520px");

		var wndRadioType = new RadioButtonGroup<HeaderConditionType>();
		wndRadioType.setLabel("Condition");
		wndRadioType.setItems(HeaderConditionType.values());
		wndRadioType.setItemLabelGenerator(option
				-> MessageHeaderConditionItem.typeLabel(option));
		// An item saved with a null type still opens with "present" selected, not with an empty
		// radio group.
		wndRadioType.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.type()) ? HeaderConditionType.present
				: existingItem.type());

		var wndTextFieldName = new TextField("Header name");
		wndTextFieldName.setWidthFull();
		wndTextFieldName.setPlaceholder("X-Mailer");
		// nullToEmpty turns a stored null name into an empty field.
		wndTextFieldName.setValue(Objects.isNull(existingItem) ? "" : nullToEmpty(existingItem.name()));

		var wndTextFieldValue = new TextField("Header value");
		wndTextFieldValue.setWidthFull();
		wndTextFieldValue.setValue(Objects.isNull(existingItem) ? "" : nullToEmpty(existingItem.value()));

		var wndRadioSearchPattern = new RadioButtonGroup<SearchPatternType>();
		wndRadioSearchPattern.setLabel("Match using");
		wndRadioSearchPattern.setItems(SearchPatternType.values());
		wndRadioSearchPattern.setItemLabelGenerator(option
				-> option.toStringDisplayable());
		wndRadioSearchPattern.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.searchPattern())
				? SearchPatternType.EXACT : existingItem.searchPattern());

		// Value field only used when condition needs a value (withValue/withoutValue).
		Runnable refreshVisibility = () -> {
			HeaderConditionType type = wndRadioType.getValue();
			boolean needsValue = (type == HeaderConditionType.withValue)
					|| (type == HeaderConditionType.withoutValue);
			wndTextFieldValue.setVisible(needsValue);
		};
		// Runs once before the listener is attached so the first render matches the preselected
		// kind; without it the value field would show for "present" until the user changed the
		// selection.
		refreshVisibility.run();
		wndRadioType.addValueChangeListener(event -> refreshVisibility.run());

		var emptyField = new Span();
		// The non-breaking space gives the span a line of content, so it adds space below the last
		// radio group.
		emptyField.setText("\u00A0");

		var wndDialogContent = new VerticalLayout(
				wndRadioType, wndTextFieldName, wndTextFieldValue, wndRadioSearchPattern, emptyField
		);
		wndDialogContent.setPadding(false);
		wndDialogContent.setSpacing(false);
		wndDialog.add(wndDialogContent);

		var wndButtonOk = new Button("OK");
		wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonOk.addClickListener(event -> {
			String name = wndTextFieldName.getValue();
			// Checks run in the order name, type, value; the first failure marks that field
			// invalid and returns, leaving the dialog open and onSave uncalled.
			if (Objects.isNull(name) || name.isBlank()) {
				wndTextFieldName.setInvalid(true);
				wndTextFieldName.setErrorMessage("Header name is required");
				return;
			}
			HeaderConditionType type = wndRadioType.getValue();
			if (Objects.isNull(type)) {
				wndRadioType.setInvalid(true);
				wndRadioType.setErrorMessage("Select a condition");
				return;
			}
			// This is the same test refreshVisibility uses, so a value is required exactly when
			// its field is visible.
			boolean needsValue = (type == HeaderConditionType.withValue)
					|| (type == HeaderConditionType.withoutValue);
			String value = wndTextFieldValue.getValue();
			if (needsValue && (Objects.isNull(value) || value.isBlank())) {
				wndTextFieldValue.setInvalid(true);
				wndTextFieldValue.setErrorMessage("Header value is required for this condition");
				return;
			}
			onSave.accept(new MessageHeaderConditionItem(
					name.trim(), needsValue ? value.trim() : "", type, wndRadioSearchPattern.getValue()));
			wndDialog.close();
		});
		var wndButtonCancel = new Button("Cancel", event -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
		// Attaches the help link for the message-header condition page before the dialog is shown.
		OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_MESSAGE_HEADER);
		wndDialog.open();
	}

	private static String nullToEmpty(String s) {
		return Objects.isNull(s) ? "" : s;
	}
}
