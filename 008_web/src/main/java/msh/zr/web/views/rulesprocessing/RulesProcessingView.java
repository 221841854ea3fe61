/*
 * Lets an admin switch rule processing off globally or per rule type, optionally schedule an
 * automatic switch-back time, and record a reason. The constructor builds the controls, then calls
 * load with the service's current config. load copies a config into the controls and then
 * refreshes their enabled state and the status lines. Save goes the other way: fromControls turns
 * the controls into a config, the service stores it under the current principal's name, and the
 * returned config is loaded back. Every switch and the suspend checkbox call refreshControlsState,
 * so the enabled states always follow the current values.
 */
package msh.zr.web.views.rulesprocessing;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.spring.security.AuthenticationContext;

import jakarta.annotation.security.RolesAllowed;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import msh.app.lib.settings.RuleType;
import msh.app.lib.settings.RulesProcessingConfig;
import msh.app.lib.settings.RulesProcessingStatus;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.RulesProcessingService;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.ToggleSwitch;

@Route(value = "rules-processing", layout = MainLayout.class)
@PageTitle("Rules Processing - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class RulesProcessingView extends VerticalLayout {

	// Fallback identity when the security context offers no principal name.
	static final String ANONYMOUS = "anonymous";

	public static final String SAVE_BUTTON_TEXT = "Save Settings";

	// Row order for the per-rule-type switches.
	static final List<RuleType> SWITCH_ORDER = List.of(
			RuleType.POLICY,
			RuleType.SIGNATURE,
			RuleType.DISCLAIMER,
			RuleType.AUTORESPONDER
	);

	/**
	 * Marked transient so Java serialization of the view skips the service and the authentication
	 * context.
	 */
	private final transient RulesProcessingService service;
	private final transient AuthenticationContext authContext;

	// The zone the suspension picker and the status line are rendered in.
	private final ZoneId zone;

	/**
	 * Master switch; starts on until load sets the stored value.
	 */
	private final ToggleSwitch wndToggleProcessRules = new ToggleSwitch(true, "Process rules", value -> refreshControlsState());
	/**
	 * Filled by buildSwitches in SWITCH_ORDER. Iteration over an EnumMap follows the enum's
	 * declaration order, not SWITCH_ORDER.
	 */
	private final Map<RuleType, ToggleSwitch> wndToggleRuleTypes = new EnumMap<>(RuleType.class);
	private final Checkbox wndCheckboxSuspendUntil = new Checkbox("Switch processing back on automatically at");
	/**
	 * Holds a local date-time that fromControls and load interpret in the view's zone.
	 */
	private final DateTimePicker wndDateTimePickerSuspendUntil = new DateTimePicker();
	private final TextField wndTextFieldNote = new TextField("Reason");
	private final Span wndSpanStatus = new Span();
	private final Span wndSpanLastChange = new Span();

	/**
	 * Uses the JVM's default time zone for the picker and the status text.
	 */
	public RulesProcessingView(RulesProcessingService service, AuthenticationContext authContext) {
		this(service, authContext, ZoneId.systemDefault());
	}

	/**
	 * Lets code in the same package fix the zone rather than use the system default.
	 */
	RulesProcessingView(RulesProcessingService service, AuthenticationContext authContext, ZoneId zone) {
		this.service = service;
		this.authContext = authContext;
		this.zone = zone;
		setSizeFull();
		add(
				// Help link on the title row.
				OnlineHelpLinks.header("Rules Processing", ZrHelpPage.RULES_PROCESSING),
				// Content width capped.
				new ContentColumn("760px", buildSwitches(), buildButtonBar(), new Hr(), buildStatus())
		);
		// Must run after buildSwitches has filled the rule-type map, because load and fromControls
		// only touch the types present in it.
		load(service.getConfig());
	}

	private VerticalLayout buildSwitches() {
		VerticalLayout wndLayoutTypes = new VerticalLayout();
		wndLayoutTypes.setPadding(false);
		wndLayoutTypes.setSpacing(false);
		// The rule-type rows are indented under the master switch.
		wndLayoutTypes.getStyle().set("padding-left", "1.5rem");
		SWITCH_ORDER.forEach(type -> {
			// The switch only needs to refresh the enabled state of the other controls.
			ToggleSwitch wndToggle = new ToggleSwitch(true, type.getDisplayName(), value -> refreshControlsState());
			wndToggleRuleTypes.put(type, wndToggle);
			wndLayoutTypes.add(labelled(wndToggle, type.getDisplayName()));
		});

		// Sets the picker's time step to quarter hours.
		wndDateTimePickerSuspendUntil.setStep(Duration.ofMinutes(15));
		wndCheckboxSuspendUntil.addValueChangeListener(e -> refreshControlsState());
		HorizontalLayout wndSuspendRow = new HorizontalLayout(wndCheckboxSuspendUntil, wndDateTimePickerSuspendUntil);
		wndSuspendRow.setAlignItems(FlexComponent.Alignment.BASELINE);
		wndTextFieldNote.setWidthFull();
		wndTextFieldNote.setPlaceholder("Why processing is switched off, e.g. Template migration");

		VerticalLayout wndLayout = new VerticalLayout(
				labelled(wndToggleProcessRules, "Process rules"),
				hint("When off, the milter lets every message through unchanged."),
				wndLayoutTypes,
				hint("The switches keep the Active flag of every rule, so switching back on restores the previous setup."),
				wndSuspendRow,
				wndTextFieldNote,
				hint("The milter picks the change up the next time it refreshes its settings (every 45 seconds by default).")
		);
		wndLayout.setPadding(false);
		wndLayout.setSpacing(false);
		return wndLayout;
	}

	private HorizontalLayout buildButtonBar() {
		Button wndButtonSave = new Button(SAVE_BUTTON_TEXT, VaadinIcon.CHECK.create());
		wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonSave.addClickListener(e -> save());
		return new HorizontalLayout(wndButtonSave);
	}

	private VerticalLayout buildStatus() {
		wndSpanStatus.getStyle().set("font-weight", "600");
		secondary(wndSpanLastChange);
		VerticalLayout wndLayout = new VerticalLayout(wndSpanStatus, wndSpanLastChange);
		wndLayout.setPadding(false);
		wndLayout.setSpacing(false);
		return wndLayout;
	}

	private void load(RulesProcessingConfig config) {
		wndToggleProcessRules.setValue(config.isEnabled());
		// Each rule-type switch reads its state from the config through its own RuleType.
		wndToggleRuleTypes.forEach((type, toggle) -> toggle.setValue(type.isSwitchedOn(config)));
		wndCheckboxSuspendUntil.setValue(config.getSuspendedUntil().isPresent());
		// A stored deadline is shown in the view's zone. For example, 10:00 UTC appears as 12:00
		// when the zone is UTC+2. With no deadline, the picker is prefilled with the next full
		// hour, but the checkbox stays unticked.
		wndDateTimePickerSuspendUntil.setValue(config.getSuspendedUntil()
				.map(until -> until.withZoneSameInstant(zone).toLocalDateTime())
				.orElseGet(this::inOneHour));
		wndTextFieldNote.setValue(config.getNote().orElse(""));
		// Recomputes enabled states from the values just loaded, so they do not depend on whether
		// setting a value fires the listeners.
		refreshControlsState();
		refreshStatus(config);
	}

	// The next full hour, zoned - a friendly default for the picker when nothing is scheduled yet.
	private LocalDateTime inOneHour() {
		// Adds an hour and then truncates. At 14:20 this gives 15:00, and at exactly 14:00 it also
		// gives 15:00.
		return LocalDateTime.now(zone).plusHours(1).truncatedTo(ChronoUnit.HOURS);
	}

	// The controls made into a config - the deadline is only set while its checkbox is ticked.
	RulesProcessingConfig fromControls() {
		// A null switch value counts as off, because only Boolean.TRUE enables processing.
		RulesProcessingConfig config = RulesProcessingConfig.builder()
				.enabled(Boolean.TRUE.equals(wndToggleProcessRules.getValue()))
				.note(wndTextFieldNote.getValue())
				.build();
		// The per-type states are written into the already built config, one switchOn call per
		// type in the map.
		wndToggleRuleTypes.forEach((type, toggle) -> type.switchOn(config, Boolean.TRUE.equals(toggle.getValue())));
		// An unticked checkbox or an empty picker leaves suspendedUntil unset. Whatever date the
		// picker still shows is ignored.
		if (Boolean.TRUE.equals(wndCheckboxSuspendUntil.getValue())) {
			Optional.ofNullable(wndDateTimePickerSuspendUntil.getValue())
					.map(local -> local.atZone(zone))
					.ifPresent(config::setSuspendedUntil);
		}
		return config;
	}

	private void save() {
		// The change is recorded under the principal name, or under ANONYMOUS when there is none.
		RulesProcessingConfig wndSaved = service.save(fromControls(),
				authContext.getPrincipalName().orElse(ANONYMOUS));
		// The screen shows what the service saved.
		load(wndSaved);
		// Outside a MainLayout there is no indicator to refresh.
		Optional.ofNullable(findAncestor(MainLayout.class)).ifPresent(MainLayout::refreshRulesProcessingIndicator);
		Notification.show("Settings saved", 3000, Notification.Position.BOTTOM_START)
				.addThemeVariants(NotificationVariant.LUMO_SUCCESS);
	}

	private void refreshControlsState() {
		boolean wndProcessRules = Boolean.TRUE.equals(wndToggleProcessRules.getValue());
		// Disabling the rule-type switches while the master is off keeps their values, so
		// switching the master back on shows them unchanged.
		wndToggleRuleTypes.values().forEach(toggle -> toggle.setEnabled(wndProcessRules));

		// Suspension only makes sense while something is switched off.
		boolean wndAnythingOff = !wndProcessRules || wndToggleRuleTypes.values().stream()
				.anyMatch(toggle -> !Boolean.TRUE.equals(toggle.getValue()));
		// Disabling the checkbox does not clear its value.
		wndCheckboxSuspendUntil.setEnabled(wndAnythingOff);
		wndDateTimePickerSuspendUntil.setEnabled(wndAnythingOff && Boolean.TRUE.equals(wndCheckboxSuspendUntil.getValue()));
	}

	private void refreshStatus(RulesProcessingConfig config) {
		// The summary is computed against the current moment, so it reflects state only as of the
		// last load.
		wndSpanStatus.setText(RulesProcessingStatus.summary(config, ZonedDateTime.now(), zone));
		Optional<String> wndLastChange = RulesProcessingStatus.lastChange(config, zone);
		wndSpanLastChange.setText(wndLastChange.orElse(""));
		// The last-change line is hidden rather than shown empty when the config has no change to
		// report.
		wndSpanLastChange.setVisible(wndLastChange.isPresent());
	}

	/**
	 * Places a text label beside a toggle switch, vertically centred.
	 */
	private static HorizontalLayout labelled(ToggleSwitch toggle, String label) {
		HorizontalLayout wndRow = new HorizontalLayout(toggle, new Span(label));
		wndRow.setAlignItems(FlexComponent.Alignment.CENTER);
		wndRow.setSpacing(true);
		return wndRow;
	}

	// Explanatory text, shown as secondary text.
	private static Span hint(String text) {
		return secondary(new Span(text));
	}

	private static <T extends Component> T secondary(T component) {
		// Each CSS variable carries a fallback value that applies when the theme does not define
		// that variable.
		component.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
		component.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");
		return component;
	}
}
