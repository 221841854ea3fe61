/*
 * Lets a policy rule's attachment-count condition be edited in a modal dialog. The
 * JsonPayloadConditionHandler base is supplied with the condition type, the menu label and the
 * data class. openDialog fills a comparison combo box and a count field from the existing item, or
 * from defaults when none of this type is passed. On OK it checks both fields and passes a new
 * item to the caller's consumer before closing the dialog.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.ComparisonType;
import msh.zr.store.rules.conditions.AttachmentsCountConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class AttachmentsCountConditionHandler
		extends JsonPayloadConditionHandler<AttachmentsCountConditionItem> {

	public AttachmentsCountConditionHandler(
			PolicyRuleConditionDetailsRepository wndDetailsRepository,
			ObjectMapper wndObjectMapper ) {
		super( wndDetailsRepository, wndObjectMapper );
	}

	@Override
	public PolicyRuleConditionType conditionType( ) {
		return PolicyRuleConditionType.ATTACHMENTS_COUNT;
	}

	@Override
	public String menuLabel( ) {
		return "Attachments count";
	}

	@Override
	protected Class<AttachmentsCountConditionItem> dataClass( ) {
		return AttachmentsCountConditionItem.class;
	}

	@Override
	public void openDialog(
			ZrRuleDocs wndRule,
			PolicyRuleConditionData wndExisting,
			Consumer<PolicyRuleConditionData> wndOnSave ) {
		// A null or differently typed existing value gives null here, so the fields below fall
		// back to their defaults, GE and 1.
		final AttachmentsCountConditionItem wndExistingCast =
				(wndExisting instanceof AttachmentsCountConditionItem wndExistingCurrent) ? wndExistingCurrent : null;

		final Dialog wndDialog = new Dialog( );
		wndDialog.setHeaderTitle( "Attachments count" );
		wndDialog.setWidth( "480px" );

		final ComboBox<ComparisonType> wndComboBoxCompare = new ComboBox<>( "Comparison" );
		wndComboBoxCompare.setWidthFull( );
		wndComboBoxCompare.setItems( ComparisonType.values( ) );
		wndComboBoxCompare.setItemLabelGenerator( ComparisonType::toStringFull );
		// An existing item whose comparison is null also gets GE, so the combo box opens with a
		// value unless the user clears it.
		wndComboBoxCompare.setValue(
				( Objects.isNull( wndExistingCast ) || Objects.isNull( wndExistingCast.compareType( ) ) )
						? ComparisonType.GE : wndExistingCast.compareType( ) );

		final IntegerField wndIntegerFieldCount = new IntegerField( "Count" );
		wndIntegerFieldCount.setWidthFull( );
		// The OK handler checks for an empty or negative count itself and does not rely on this
		// bound.
		wndIntegerFieldCount.setMin( 0 );
		wndIntegerFieldCount.setStepButtonsVisible( true );
		wndIntegerFieldCount.setValue( Objects.isNull( wndExistingCast ) ? 1 : wndExistingCast.count( ) );

		final VerticalLayout wndDialogContent =
				new VerticalLayout( wndComboBoxCompare, wndIntegerFieldCount );
		wndDialogContent.setPadding( false );
		wndDialogContent.setSpacing( false );
		wndDialog.add( wndDialogContent );

		final Button wndButtonOk = new Button( "OK" );
		wndButtonOk.addThemeVariants( ButtonVariant.LUMO_PRIMARY );
		// Each failed check marks its field invalid and returns without saving, so the dialog
		// stays open. The comparison is checked first, so when both fields are bad only the
		// comparison error shows until it is fixed.
		wndButtonOk.addClickListener( wndEvent -> {
			final ComparisonType wndCompare = wndComboBoxCompare.getValue( );
			if ( Objects.isNull( wndCompare ) ) {
				wndComboBoxCompare.setInvalid( true );
				wndComboBoxCompare.setErrorMessage( "Select a comparison" );
				return;
			}
			final Integer wndCount = wndIntegerFieldCount.getValue( );
			if ( Objects.isNull( wndCount ) || wndCount < 0 ) {
				wndIntegerFieldCount.setInvalid( true );
				wndIntegerFieldCount.setErrorMessage( "Count must be zero or greater" );
				return;
			}
			// Save runs before close, and the constructor takes the count first, then the
			// comparison. For example, GE and 3 give an item holding count 3 and comparison GE.
			wndOnSave.accept( new AttachmentsCountConditionItem( wndCount, wndCompare ) );
			wndDialog.close( );
		} );

		// Cancel only closes the dialog, so the consumer is never called and the existing
		// condition stays as it was.
		final Button wndButtonCancel = new Button( "Cancel", wndEvent -> wndDialog.close( ) );

		wndDialog.getFooter( ).add( wndButtonCancel, wndButtonOk );
		// The help link is added after the footer buttons and before the dialog opens, so it is in
		// place when the dialog is first shown.
		OnlineHelpLinks.addToDialog( wndDialog, wndRule, ZrRulePage.CONDITION_ATTACHMENTS_COUNT );
		wndDialog.open( );
	}

}
