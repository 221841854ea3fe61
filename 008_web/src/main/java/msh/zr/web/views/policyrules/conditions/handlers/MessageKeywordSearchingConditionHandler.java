/*
 * Builds and opens a Vaadin dialog that edits a rule condition matching a phrase in the message
 * subject, body or both. The fields are prefilled from an existing
 * MessageKeywordSearchingConditionItem, falling back to an empty phrase, BODY and EXACT. OK
 * requires a non-blank phrase, then passes a new item with the trimmed phrase and both radio
 * selections to onSave and closes the dialog. Cancel closes the dialog without saving, and
 * searchInLabel supplies the display text for the search-location options.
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

import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.SearchKeywordsInType;
import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.conditions.MessageKeywordSearchingConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

/** MESSAGE_KEYWORDS condition: phrase searched in the message subject and/or body. */
@Component
public class MessageKeywordSearchingConditionHandler
		extends JsonPayloadConditionHandler<MessageKeywordSearchingConditionItem> {

	public MessageKeywordSearchingConditionHandler(PolicyRuleConditionDetailsRepository repository,
			ObjectMapper objectMapper) {
		super(repository, objectMapper);
	}

	@Override
	public PolicyRuleConditionType conditionType() {
		return PolicyRuleConditionType.MESSAGE_KEYWORDS;
	}

	@Override
	public String menuLabel() {
		return "Message subject or body contains";
	}

	@Override
	protected Class<MessageKeywordSearchingConditionItem> dataClass() {
		return MessageKeywordSearchingConditionItem.class;
	}

	@Override
	public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing,
			Consumer<PolicyRuleConditionData> onSave) {
		// A null existing value, or one of another condition type, becomes null, so each field
		// below takes its default.
		MessageKeywordSearchingConditionItem existingItem
				= existing instanceof MessageKeywordSearchingConditionItem m ? m : null;
		var wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Message subject or body contains");
		wndDialog.setWidth("520px");

		var wndTextFieldPattern = new TextField("Phrase");
		wndTextFieldPattern.setWidthFull();
		wndTextFieldPattern.setValue(Objects.isNull(existingItem) ? "" : nullToEmpty(existingItem.pattern()));

		var wndRadioSearchIn = new RadioButtonGroup<SearchKeywordsInType>();
		wndRadioSearchIn.setLabel("Search in");
		wndRadioSearchIn.setItems(SearchKeywordsInType.values());
		wndRadioSearchIn.setItemLabelGenerator(MessageKeywordSearchingConditionHandler::searchInLabel);
		// With no stored location the dialog preselects BODY, not subject or both.
		wndRadioSearchIn.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.searchKeywordsIn())
				? SearchKeywordsInType.BODY : existingItem.searchKeywordsIn());

		var wndRadioSearchPattern = new RadioButtonGroup<SearchPatternType>();
		wndRadioSearchPattern.setLabel("Match using");
		wndRadioSearchPattern.setItems(SearchPatternType.values());
		wndRadioSearchPattern.setItemLabelGenerator(option
				-> option.toStringDisplayable());
		// A missing stored pattern type falls back to EXACT, as in the header dialog.
		wndRadioSearchPattern.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.searchPatternType())
				? SearchPatternType.EXACT : existingItem.searchPatternType());

		var emptyField = new Span();
		emptyField.setText("\u00A0");

		var wndDialogContent = new VerticalLayout(
				wndTextFieldPattern, wndRadioSearchIn, wndRadioSearchPattern, emptyField
		);
		wndDialogContent.setPadding(false);
		wndDialogContent.setSpacing(false);
		wndDialog.add(wndDialogContent);

		var wndButtonOk = new Button("OK");
		wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonOk.addClickListener(event -> {
			String pattern = wndTextFieldPattern.getValue();
			// The phrase is the only field checked; a blank or whitespace-only phrase marks the
			// field invalid and keeps the dialog open.
			if (Objects.isNull(pattern) || pattern.isBlank()) {
				wndTextFieldPattern.setInvalid(true);
				wndTextFieldPattern.setErrorMessage("Phrase is required");
				return;
			}
			// The phrase is trimmed before saving, so "  invoice " is stored as "invoice"; the
			// radio values are passed as currently selected.
			onSave.accept(new MessageKeywordSearchingConditionItem(
					pattern.trim(), wndRadioSearchIn.getValue(), wndRadioSearchPattern.getValue()));
			wndDialog.close();
		});
		var wndButtonCancel = new Button("Cancel", event -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
		// Links the dialog to the help page for the subject-or-body condition.
		OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_MESSAGE_SUBJECT_OR_BODY_CONTAINS);
		wndDialog.open();
	}

	private static String searchInLabel(SearchKeywordsInType type) {
		// The switch expression has no default, so it covers every constant of
		// SearchKeywordsInType; adding a constant stops this from compiling until a label is
		// added.
		return switch (type) {
			case SUBJECT -> "Subject";
			case BODY -> "Body";
			case SUBJECT_BODY -> "Subject and Body";
		};
	}

	private static String nullToEmpty(String s) {
		// Maps a stored null phrase to an empty text field.
		return Objects.isNull(s) ? "" : s;
	}
}
