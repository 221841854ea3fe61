/*
 * Lets a policy rule's external-script condition be edited in a three-tab dialog: Script (path,
 * arguments, message input, timeout), Match (exit code or output text) and Options (error
 * handling, result name). openDialog fills every field from the existing item, or from
 * ExternalScriptConditionItem.defaults() when none of this type is passed. One shared update
 * runnable is rerun whenever a watched field changes. It sets which fields are enabled, whether
 * the timeout warning shows, whether the result name is marked invalid and whether OK can be
 * pressed. Two single-option radio groups act as one choice by clearing each other, and OK passes
 * a new item built from the fields to the caller's consumer before closing.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import msh.app.lib.ComparisonType;
import msh.app.lib.external.ExitCodeMatcher;
import msh.app.lib.external.MessageInput;
import msh.app.lib.external.ScriptMatchOn;
import msh.app.lib.external.ScriptVariables;
import msh.app.lib.req.desc.ExternalScriptReqDesc;
import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.conditions.ExternalScriptConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class ExternalScriptConditionHandler
		extends JsonPayloadConditionHandler<ExternalScriptConditionItem> {

	static final String TITLE = "External script";
	static final String TAB_SCRIPT = "Script";
	static final String TAB_MATCH = "Match";
	static final String TAB_OPTIONS = "Options";
	static final String SCRIPT_LABEL = "Script";
	static final String ARGUMENTS_LABEL = "Arguments";
	static final String MESSAGE_INPUT_LABEL = "Pass the message";
	static final String TIMEOUT_LABEL = "Stop the script after (seconds)";
	static final String MATCH_EXIT_CODE_ID = "wndRadioExitCode";
	static final String MATCH_OUTPUT_ID = "wndRadioOutput";
	static final String COMPARISON_LABEL = "Comparison";
	static final String EXIT_CODES_LABEL = "Exit code";
	static final String PATTERN_LABEL = "Text to look for";
	static final String PATTERN_TYPE_LABEL = "Match using";
	static final String FIRST_LINE_LABEL = "Look at the first line only";
	static final String ON_ERROR_LABEL = "When the script cannot run, fails or times out";
	static final String ON_ERROR_NO_MATCH = "Do not match";
	static final String ON_ERROR_MATCH = "Match";
	static final String RESULT_NAME_LABEL = "Save the result as";
	static final String RESULT_NAME_HINT =
			"Letters, digits, - and _. Actions then use {script_output:name} and {script_exit_code:name}.";
	static final String RESULT_NAME_ERROR = "Use only letters, digits, - and _.";
	/**
	 * This warning is shown only while the timeout is above
	 * ExternalScriptReqDesc.TIMEOUT_WARNING_SECONDS, as decided in update.
	 */
	static final String TIMEOUT_WARNING =
			"Postfix waits at most 300 s for the milter (milter_content_timeout); keep scripts well below";

	public ExternalScriptConditionHandler(
			PolicyRuleConditionDetailsRepository wndDetailsRepository,
			ObjectMapper wndObjectMapper ) {
		super( wndDetailsRepository, wndObjectMapper );
	}

	/**
	 * The group holds a single option, so it can only be set to that option or be empty. Two such
	 * groups, placed with their own sub-forms between them, act as one choice through the
	 * listeners in openDialog.
	 */
	private static RadioButtonGroup<ScriptMatchOn> matchOption(
			ScriptMatchOn wndOption,
			String wndId ) {
		final RadioButtonGroup<ScriptMatchOn> wndRadio = new RadioButtonGroup<>( );
		wndRadio.setId( wndId );
		wndRadio.setItems( wndOption );
		wndRadio.setItemLabelGenerator( ScriptMatchOn::displayName );
		return wndRadio;
	}

	/**
	 * An empty combo box counts as EQ. This fallback is used both for checking the exit codes and
	 * for the saved item, so a cleared comparison is saved as EQ.
	 */
	private static ComparisonType comparison( final ComboBox<ComparisonType> wndComboBoxComparison ) {
		return Optional.ofNullable( wndComboBoxComparison.getValue( ) ).orElse( ComparisonType.EQ );
	}

	/**
	 * The CSS variable falls back to 13px when the theme does not define it.
	 */
	private static Span hint( final String wndText ) {
		final Span wndSpan = new Span( wndText );
		wndSpan.getStyle( ).set( "font-size", "var(--aura-font-size-s, 13px)" );
		return wndSpan;
	}

	/**
	 * Used both for whole tabs and for the sub-forms nested inside the Match tab, with padding and
	 * spacing removed so nesting adds no extra gaps.
	 */
	private static VerticalLayout buildTab( final com.vaadin.flow.component.Component ... wndComponents ) {
		final VerticalLayout wndLayout = new VerticalLayout( wndComponents );
		wndLayout.setPadding( false );
		wndLayout.setSpacing( false );
		return wndLayout;
	}

	@Override
	public PolicyRuleConditionType conditionType( ) {
		return PolicyRuleConditionType.EXTERNAL_SCRIPT;
	}

	@Override
	public String menuLabel( ) {
		return TITLE;
	}

	@Override
	protected Class<ExternalScriptConditionItem> dataClass( ) {
		return ExternalScriptConditionItem.class;
	}

	@Override
	public void openDialog(
			final ZrRuleDocs wndRule,
			final PolicyRuleConditionData wndExisting,
			final Consumer<PolicyRuleConditionData> wndOnSave ) {
		// A null or differently typed existing value gets the defaults, so every field below reads
		// from a non-null item.
		final ExternalScriptConditionItem wndExistingItem =
				( wndExisting instanceof ExternalScriptConditionItem wndItem )
						? wndItem : ExternalScriptConditionItem.defaults( );

		final Dialog wndDialog = new Dialog( );
		wndDialog.setHeaderTitle( TITLE );
		wndDialog.setWidth( "600px" );

		// Script tab: what to run, with what arguments, fed with what.
		final TextField wndTextFieldScript = new TextField( SCRIPT_LABEL );
		wndTextFieldScript.setWidthFull( );
		wndTextFieldScript.setValue( wndExistingItem.scriptPath( ) );
		// EAGER mode fires a value change on each keystroke, so update enables or disables OK
		// while the user types, not only when the field loses focus.
		wndTextFieldScript.setValueChangeMode( ValueChangeMode.EAGER );
		wndTextFieldScript.setHelperText(
				"A file in the scripts directory set on the milter server (-scripts-dir), e.g. check-sender.sh" );

		final TextField wndTextFieldArguments = new TextField( ARGUMENTS_LABEL );
		wndTextFieldArguments.setWidthFull( );
		wndTextFieldArguments.setValue( wndExistingItem.arguments( ) );
		wndTextFieldArguments.setHelperText(
				"Variables such as {message:mail} are allowed; quote values with spaces" );

		final ComboBox<MessageInput> wndComboBoxMessageInput = new ComboBox<>( MESSAGE_INPUT_LABEL );
		wndComboBoxMessageInput.setWidthFull( );
		wndComboBoxMessageInput.setItems( MessageInput.values( ) );
		wndComboBoxMessageInput.setItemLabelGenerator( MessageInput::displayName );
		wndComboBoxMessageInput.setValue( wndExistingItem.messageInput( ) );

		final NumberField wndNumberFieldTimeout = new NumberField( TIMEOUT_LABEL );
		wndNumberFieldTimeout.setWidth( "260px" );
		wndNumberFieldTimeout.setMin( 1 );
		wndNumberFieldTimeout.setMax( ExternalScriptReqDesc.MAX_TIMEOUT_SECONDS );
		wndNumberFieldTimeout.setStep( 1 );
		wndNumberFieldTimeout.setStepButtonsVisible( true );
		// The timeout is stored as an int but NumberField holds a Double. It is widened here and
		// rounded back in the OK handler, so 30 becomes 30.0 and then 30 again.
		wndNumberFieldTimeout.setValue( ( double ) wndExistingItem.timeoutSeconds( ) );
		final Span wndSpanTimeoutWarning = hint( TIMEOUT_WARNING );
		wndSpanTimeoutWarning.getStyle( ).set( "color", "var(--vaadin-warning-text-color, #a06000)" );

		// Match tab: react either to the exit code or to the output text.
		final RadioButtonGroup<ScriptMatchOn> wndRadioExitCode =
				matchOption( ScriptMatchOn.EXIT_CODE, MATCH_EXIT_CODE_ID );
		// Only the group that matches the stored matchOn gets a value, and any value other than
		// OUTPUT selects the exit-code group. Listeners are not attached yet, so the explicit
		// update.run() further down sets the initial state.
		final RadioButtonGroup<ScriptMatchOn> wndRadioOutput =
				matchOption( ScriptMatchOn.OUTPUT, MATCH_OUTPUT_ID );
		( ( wndExistingItem.matchOn( ) == ScriptMatchOn.OUTPUT )
				? wndRadioOutput : wndRadioExitCode ).setValue( wndExistingItem.matchOn( ) );

		final ComboBox<ComparisonType> wndComboBoxComparison = new ComboBox<>( COMPARISON_LABEL );
		wndComboBoxComparison.setWidthFull( );
		wndComboBoxComparison.setItems( ComparisonType.values( ) );
		wndComboBoxComparison.setItemLabelGenerator( ComparisonType::toStringFull );
		wndComboBoxComparison.setValue( wndExistingItem.exitComparison( ) );

		final TextField wndTextFieldExitCodes = new TextField( EXIT_CODES_LABEL );
		wndTextFieldExitCodes.setWidthFull( );
		wndTextFieldExitCodes.setValue( wndExistingItem.exitCodes( ) );
		wndTextFieldExitCodes.setValueChangeMode( ValueChangeMode.EAGER );
		wndTextFieldExitCodes.setHelperText( "Equal and not equal take a list such as 1, 2, 5 or 10-19" );

		final TextField wndTextFieldPattern = new TextField( PATTERN_LABEL );
		wndTextFieldPattern.setWidthFull( );
		wndTextFieldPattern.setValue( wndExistingItem.outputPattern( ) );
		wndTextFieldPattern.setValueChangeMode( ValueChangeMode.EAGER );

		final RadioButtonGroup<SearchPatternType> wndRadioPatternType = new RadioButtonGroup<>( PATTERN_TYPE_LABEL );
		wndRadioPatternType.setItems( SearchPatternType.EXACT, SearchPatternType.WILDCARDS, SearchPatternType.REGEX );
		// EXACT is labelled "Contains", while the other two types use their own display text.
		wndRadioPatternType.setItemLabelGenerator( type -> ( type == SearchPatternType.EXACT ) ? "Contains" : type.toStringDisplayable( ) );
		wndRadioPatternType.setValue( wndExistingItem.outputPatternType( ) );

		final Checkbox wndCheckboxFirstLine =
				new Checkbox( FIRST_LINE_LABEL, wndExistingItem.outputFirstLineOnly( ) );

		// Options tab: failure handling and the exported result name.
		final ComboBox<String> wndComboBoxOnError = new ComboBox<>( ON_ERROR_LABEL );
		wndComboBoxOnError.setWidthFull( );
		wndComboBoxOnError.setItems( ON_ERROR_NO_MATCH, ON_ERROR_MATCH );
		// The stored flag is a boolean shown as two strings. OK maps it back by comparing with
		// ON_ERROR_MATCH, so a cleared combo box saves false.
		wndComboBoxOnError.setValue( wndExistingItem.matchOnError( ) ? ON_ERROR_MATCH : ON_ERROR_NO_MATCH );

		final TextField wndTextFieldResultName = new TextField( RESULT_NAME_LABEL );
		wndTextFieldResultName.setWidthFull( );
		wndTextFieldResultName.setValue( wndExistingItem.resultName( ) );
		wndTextFieldResultName.setPlaceholder( "e.g. spam" );
		wndTextFieldResultName.setHelperText( RESULT_NAME_HINT );
		wndTextFieldResultName.setErrorMessage( RESULT_NAME_ERROR );
		// Replace typed input with its normalised form when that form is a valid name.
		wndTextFieldResultName.addValueChangeListener(
				wndEvent -> {
					final String wndCleaned = ScriptVariables.resultName( wndEvent.getValue( ) );
					if ( wndEvent.isFromClient( )
							&& ScriptVariables.validResultName( wndCleaned )
							&& ( !wndCleaned.equals( wndEvent.getValue( ) ) ) ) {
						wndTextFieldResultName.setValue( wndCleaned );
					}
				} );

		final TabSheet wndTabSheet = new TabSheet( );
		wndTabSheet.setMinWidth( "0" );
		wndTabSheet.add( TAB_SCRIPT, buildTab( wndTextFieldScript, wndTextFieldArguments,
				wndComboBoxMessageInput, wndNumberFieldTimeout, wndSpanTimeoutWarning ) );
		wndTabSheet.add( TAB_MATCH, buildTab( wndRadioExitCode,
				buildTab( wndComboBoxComparison, wndTextFieldExitCodes ),
				wndRadioOutput,
				buildTab( wndTextFieldPattern, wndRadioPatternType, wndCheckboxFirstLine ) ) );
		wndTabSheet.add( TAB_OPTIONS, buildTab( wndComboBoxOnError, wndTextFieldResultName ) );
		wndDialog.add( wndTabSheet );

		final Button wndButtonOk = new Button( "OK" );
		wndButtonOk.addThemeVariants( ButtonVariant.LUMO_PRIMARY );

		// The mode is read from the output group alone: anything other than OUTPUT there,
		// including both groups being cleared, counts as exit-code mode. Fields of the inactive
		// mode are only disabled, and they keep their values.
		final Runnable update = ( ) -> {
			final boolean wndOutput = ( wndRadioOutput.getValue( ) == ScriptMatchOn.OUTPUT );
			wndComboBoxComparison.setEnabled( !wndOutput );
			wndTextFieldExitCodes.setEnabled( !wndOutput );
			wndTextFieldPattern.setEnabled( wndOutput );
			wndRadioPatternType.setEnabled( wndOutput );
			wndCheckboxFirstLine.setEnabled( wndOutput );

			final Double wndTimeout = wndNumberFieldTimeout.getValue( );
			// A null timeout hides the warning. Only a value above TIMEOUT_WARNING_SECONDS shows
			// it.
			wndSpanTimeoutWarning.setVisible( Optional.ofNullable( wndTimeout )
					.filter( value -> value > ExternalScriptReqDesc.TIMEOUT_WARNING_SECONDS ).isPresent( ) );

			// Validity is set before the button check below, because that check reads isInvalid()
			// instead of testing the name again.
			wndTextFieldResultName.setInvalid( !ScriptVariables.validResultName( wndTextFieldResultName.getValue( ) ) );

			// Output mode needs a pattern that is not blank. Exit-code mode passes the comparison
			// (EQ when empty) and the code text to ExitCodeMatcher.problem, where an empty result
			// means the codes are acceptable.
			final boolean wndMatchValid = wndOutput
					? ( !wndTextFieldPattern.getValue( ).isBlank( ) )
					: ExitCodeMatcher.problem( comparison( wndComboBoxComparison ),
							wndTextFieldExitCodes.getValue( ) ).isEmpty( );

			// The timeout must be between 1 and MAX_TIMEOUT_SECONDS, both included, so an empty
			// field or 0.5 disables OK. The click handler relies on this when it unboxes and
			// rounds the timeout without a null check.
			wndButtonOk.setEnabled( !wndTextFieldResultName.isInvalid( )
					&& !wndTextFieldScript.getValue( ).isBlank( )
					&& Optional.ofNullable( wndTimeout ).filter( value -> value >= 1 )
							.filter( value -> value <= ExternalScriptReqDesc.MAX_TIMEOUT_SECONDS ).isPresent( )
					&& wndMatchValid );
		};

		// The two match options act as one group: choosing one clears the other.
		wndRadioExitCode.addValueChangeListener(
				wndEvent -> {
					// The clear() call on the other group fires a non-client event with a null
					// value, so the guard stops that group from clearing this one in turn. update
					// still runs for both events.
					if ( wndEvent.isFromClient( ) && Objects.nonNull( wndEvent.getValue( ) ) ) {
						wndRadioOutput.clear( );
					}
					update.run( );
				} );
		wndRadioOutput.addValueChangeListener(
				wndEvent -> {
					if ( wndEvent.isFromClient( ) && Objects.nonNull( wndEvent.getValue( ) ) ) {
						wndRadioExitCode.clear( );
					}
					update.run( );
				} );

		// Arguments, message input, pattern type, the first-line checkbox and the on-error combo
		// box are left out of this list because update reads none of them.
		Stream.<HasValue>of(
				wndTextFieldScript, wndNumberFieldTimeout, wndComboBoxComparison,
				wndTextFieldExitCodes, wndTextFieldPattern, wndTextFieldResultName
		).forEach( wndField -> wndField.addValueChangeListener( wndEvent -> update.run( ) ) );
		// Run once after all listeners are attached, so the enabled states, the warning and OK
		// match the values filled in above.
		update.run( );

		wndButtonOk.addClickListener( wndEvent -> {
			// matchOn is taken from the output group in the same way as in update. Values from the
			// inactive mode are saved as they stand, and the timeout is rounded, so 12.6 becomes
			// 13.
			wndOnSave.accept( new ExternalScriptConditionItem(
					wndTextFieldScript.getValue( ),
					wndTextFieldArguments.getValue( ),
					wndComboBoxMessageInput.getValue( ),
					( wndRadioOutput.getValue( ) == ScriptMatchOn.OUTPUT )
							? ScriptMatchOn.OUTPUT : ScriptMatchOn.EXIT_CODE,
					comparison( wndComboBoxComparison ),
					wndTextFieldExitCodes.getValue( ),
					wndTextFieldPattern.getValue( ),
					wndRadioPatternType.getValue( ),
					wndCheckboxFirstLine.getValue( ),
					(int) Math.round( wndNumberFieldTimeout.getValue( ) ),
					ON_ERROR_MATCH.equals( wndComboBoxOnError.getValue( ) ),
					wndTextFieldResultName.getValue( ) ) );
			wndDialog.close( );
		} );

		// Cancel closes the dialog without calling the consumer.
		final Button wndButtonCancel = new Button( "Cancel", wndEvent -> wndDialog.close( ) );

		wndDialog.getFooter( ).add( wndButtonCancel, wndButtonOk );
		// The help link for the external-script page is added last, just before the dialog opens.
		OnlineHelpLinks.addToDialog( wndDialog, wndRule, ZrRulePage.CONDITION_EXTERNAL_SCRIPT );
		wndDialog.open( );
	}

}
