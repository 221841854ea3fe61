/*
 * Builds and opens a modal Vaadin dialog that edits one schedule entry: a date range, an all day
 * flag, a time window, a repetition pattern and, for the DAILY pattern only, a set of weekdays.
 * The form is prefilled from the given entry, or from defaults when there is none. Two listeners
 * keep the time pickers and the weekday group in step with the checkbox and the radio choice. On
 * OK the values are checked in a fixed order, the first failure marks its field and stops, and on
 * success the entry goes to the callback and the dialog closes.
 */
package msh.zr.web.views.policyrules;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.timepicker.TimePicker;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;

/**
 * Modal dialog for editing one schedule entry of the Scheduler page:
 * a date range (from / to), an all day flag, the time window, and a repetition
 * pattern. The {@link TimeRangePattern#DAILY DAILY} pattern reveals a weekday
 * selector.
 */
public final class ScheduleEntryDialog {

	private ScheduleEntryDialog() {
		// Only the static open method is meant to be used, so creating an instance fails at once.
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	/**
	 * Opens the dialog to edit {@code existing} entry, or to create a new one when
	 * {@code existing} is {@code null}.
	 *
	 * @param onSave receives the saved entry (existing instance updated in place,
	 *               or a freshly created one)
	 */
	public static void open(final ZrRuleDocs rule, final PolicyRuleScheduleEntryItem existing
			, final Consumer<PolicyRuleScheduleEntryItem> onSave) {
		final Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle(Objects.isNull(existing) ? "Add time range" : "Edit time range");
		wndDialog.setWidth("480px");

		// One date taken once serves as the default for both pickers, so a new entry starts as a
		// single day range such as today to today.
		final LocalDate today = LocalDate.now();

		final DatePicker wndDateFrom = new DatePicker("Date from");
		wndDateFrom.setWidthFull();
		wndDateFrom.setValue(!Objects.isNull(existing) && !Objects.isNull(existing.getDateFrom()) ? existing.getDateFrom() : today);

		final DatePicker wndDateTo = new DatePicker("Date to");
		wndDateTo.setWidthFull();
		wndDateTo.setValue(!Objects.isNull(existing) && !Objects.isNull(existing.getDateTo()) ? existing.getDateTo() : today);

		final HorizontalLayout wndDateRow = new HorizontalLayout(wndDateFrom, wndDateTo);
		wndDateRow.setWidthFull();
		wndDateRow.setSpacing(true);

		final Checkbox wndCheckboxAllDay = new Checkbox("All day");
		// New entries default to all day; an existing entry keeps its own flag.
		wndCheckboxAllDay.setValue(Objects.isNull(existing) || existing.isAllDay());

		final TimePicker wndTimeFrom = new TimePicker("Time from");
		wndTimeFrom.setWidthFull();
		wndTimeFrom.setValue(Objects.isNull(existing) ? null : existing.getTimeFrom());

		final TimePicker wndTimeTo = new TimePicker("Time to");
		wndTimeTo.setWidthFull();
		wndTimeTo.setValue(Objects.isNull(existing) ? null : existing.getTimeTo());

		final HorizontalLayout wndTimeRow = new HorizontalLayout(wndTimeFrom, wndTimeTo);
		wndTimeRow.setWidthFull();
		wndTimeRow.setSpacing(true);

		final RadioButtonGroup<TimeRangePattern> wndRadioPattern = new RadioButtonGroup<>();
		wndRadioPattern.setLabel("Repeat");
		wndRadioPattern.setItems(TimeRangePattern.values());
		wndRadioPattern.setItemLabelGenerator(ScheduleEntryDialog::patternLabel);
		// A new entry starts with no repetition, so the weekday group starts hidden.
		wndRadioPattern.setValue(Objects.isNull(existing) ? TimeRangePattern.NO : existing.getPattern());

		final CheckboxGroup<WeekDays> wndWeekDays = new CheckboxGroup<>();
		wndWeekDays.setLabel("On days");
		wndWeekDays.setItems(WeekDays.values());
		wndWeekDays.setItemLabelGenerator(ScheduleEntryDialog::weekDayLabel);
		// The group is left empty unless the entry already has weekdays; it is copied into a new
		// HashSet before it is set as the value.
		if (!Objects.isNull(existing) && !existing.getWeekDays().isEmpty()) {
			wndWeekDays.setValue(new HashSet<>(existing.getWeekDays()));
		}

		// time fields are irrelevant for an all day entry: show them disabled
		final Runnable refreshTimeFields = () -> {
			final boolean enabled = !wndCheckboxAllDay.getValue();
			wndTimeFrom.setEnabled(enabled);
			wndTimeTo.setEnabled(enabled);
		};
		// Run once before the listener is attached so the enabled state matches the prefilled
		// checkbox from the start.
		refreshTimeFields.run();
		wndCheckboxAllDay.addValueChangeListener(e -> refreshTimeFields.run());

		// weekday selector is meaningful only for the DAILY pattern
		final Runnable refreshWeekDays = () -> wndWeekDays.setVisible(wndRadioPattern.getValue() == TimeRangePattern.DAILY);
		// Same early run as above, so an entry that is already DAILY shows its weekdays as soon as
		// the dialog opens.
		refreshWeekDays.run();
		wndRadioPattern.addValueChangeListener(e -> refreshWeekDays.run());

		// extra empty line separator before button pane
		Span emptyField = new Span();
		// A non-breaking space gives the span a line of height, where an empty span would add no
		// gap.
		emptyField.setText("\u00a0");

		final VerticalLayout wndDialogContent = new VerticalLayout(wndDateRow, wndCheckboxAllDay, wndTimeRow
				, wndRadioPattern, wndWeekDays, emptyField);
		wndDialogContent.setPadding(false);
		wndDialogContent.setSpacing(false);
		wndDialog.add(wndDialogContent);

		final Button wndButtonOk = new Button("OK");
		wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonOk.addClickListener(e -> {
			final LocalDate dateFrom = wndDateFrom.getValue();
			final LocalDate dateTo = wndDateTo.getValue();
			if (Objects.isNull(dateFrom)) {
				wndDateFrom.setInvalid(true);
				wndDateFrom.setErrorMessage("Date is required");
				return;
			}
			if (Objects.isNull(dateTo)) {
				wndDateTo.setInvalid(true);
				wndDateTo.setErrorMessage("Date is required");
				return;
			}
			// Equal dates pass, so a one-day range is valid; only a to date earlier than the from
			// date is rejected.
			if (dateTo.isBefore(dateFrom)) {
				wndDateTo.setInvalid(true);
				wndDateTo.setErrorMessage("Must not be before date from");
				return;
			}

			final boolean allDay = wndCheckboxAllDay.getValue();
			// When all day is set, times are forced to null and not read from the disabled
			// pickers, so stale times are never saved with an all day entry.
			final LocalTime timeFrom = allDay ? null : wndTimeFrom.getValue();
			final LocalTime timeTo = allDay ? null : wndTimeTo.getValue();
			if (!allDay && Objects.isNull(timeFrom)) {
				wndTimeFrom.setInvalid(true);
				wndTimeFrom.setErrorMessage("Time is required");
				return;
			}
			if (!allDay && Objects.isNull(timeTo)) {
				wndTimeTo.setInvalid(true);
				wndTimeTo.setErrorMessage("Time is required");
				return;
			}

			final TimeRangePattern pattern = wndRadioPattern.getValue();
			// Weekdays come back empty for any pattern but DAILY, so choices made while the group
			// was visible and then hidden are dropped.
			final EnumSet<WeekDays> weekDays = orderedWeekDays(wndWeekDays, pattern);
			if (pattern == TimeRangePattern.DAILY && weekDays.isEmpty()) {
				wndWeekDays.setInvalid(true);
				wndWeekDays.setErrorMessage("Select at least one day");
				return;
			}

			// Add mode creates an item with a fresh random UUID string as its id.
			if (Objects.isNull(existing)) {
				onSave.accept(new PolicyRuleScheduleEntryItem(UUID.randomUUID().toString()
						, dateFrom, dateTo, allDay, timeFrom, timeTo, pattern, weekDays));
			} else {
				// Edit mode changes the existing object in place and passes that same instance to
				// the callback.
				existing.setDateFrom(dateFrom);
				existing.setDateTo(dateTo);
				existing.setAllDay(allDay);
				existing.setTimeFrom(timeFrom);
				existing.setTimeTo(timeTo);
				existing.setPattern(pattern);
				existing.setWeekDays(weekDays);
				onSave.accept(existing);
			}
			// Reached only when every check passes; any failed check returns earlier and leaves
			// the dialog open.
			wndDialog.close();
		});

		final Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());

		wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

		// documentation icon referring to the scheduler section of the given rule docs
		OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.SCHEDULER);

		wndDialog.open();
	}

	/**
	 * Collects the checked days into an EnumSet, which iterates in enum declaration order whatever
	 * order the boxes were ticked. If the pattern is not DAILY or nothing is checked, an empty set
	 * is returned.
	 */
	private static EnumSet<WeekDays> orderedWeekDays(final CheckboxGroup<WeekDays> weekDays
			, final TimeRangePattern pattern) {
		if (pattern == TimeRangePattern.DAILY && !weekDays.getValue().isEmpty()) {
			return weekDays.getValue().stream()
					.collect(Collectors.toCollection(() -> EnumSet.noneOf(WeekDays.class)));
		}
		return EnumSet.noneOf(WeekDays.class);
	}

	private static String patternLabel(final TimeRangePattern pattern) {
		// Any value other than DAILY gets the label "No pattern".
		return pattern == TimeRangePattern.DAILY ? "Daily pattern" : "No pattern";
	}

	private static String weekDayLabel(final WeekDays day) {
		final String name = day.name();
		// Keeps the first letter and lowercases the rest, e.g. MONDAY becomes "Monday".
		return name.charAt(0) + name.substring(1).toLowerCase();
	}
}
