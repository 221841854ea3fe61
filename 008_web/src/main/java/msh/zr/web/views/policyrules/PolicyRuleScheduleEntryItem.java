package msh.zr.web.views.policyrules;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;

/**
 * A single policy rule schedule entry.
 *
 * <p>An entry consists of a date range, a time range (or all day) and an optional
 * daily {@link TimeRangePattern} restricted to a set of weekdays.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = { "id" })
public class PolicyRuleScheduleEntryItem {

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd");
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

	// Equality and hash code use only this id, so entries with the same id are equal whatever
	// their ranges, and entries without an id are all equal to each other.
	private String id;

	private LocalDate dateFrom;
	private LocalDate dateTo;
	private boolean allDay;
	private LocalTime timeFrom;
	private LocalTime timeTo;

	/** Recurrence pattern; {@code null} means {@link TimeRangePattern#NO}. */
	private TimeRangePattern pattern;
	/** Weekdays of the daily pattern; {@code null} is treated as an empty set. */
	private Set<WeekDays> weekDays;

	/** Effective pattern (defaults to {@link TimeRangePattern#NO}). */
	public TimeRangePattern getPattern() {
		return Objects.isNull(pattern) ? TimeRangePattern.NO : pattern;
	}

	/** Effective weekday set (a new empty set when none is assigned). */
	public Set<WeekDays> getWeekDays() {
		// When no set is assigned, each call returns a new empty set that is not stored, so adding
		// to it changes nothing.
		return Objects.isNull(weekDays) ? new LinkedHashSet<>() : weekDays;
	}

	public String getDisplayName() {
		String range = "%s - %s".formatted(format(dateFrom, DATE_FORMAT), format(dateTo, DATE_FORMAT));
		String day = allDay
			? "all day"
			: "%s - %s".formatted(format(timeFrom, TIME_FORMAT), format(timeTo, TIME_FORMAT));
		if (getPattern() == TimeRangePattern.DAILY) {
			return "%s, %s, daily: %s".formatted(range, day, formatWeekDays());
		}
		return "%s, %s".formatted(range, day);
	}

	private String formatWeekDays() {
		return getWeekDays().stream()
			.map(this::weekDayLabel)
			.collect(Collectors.joining(", "));
	}

	private String weekDayLabel(WeekDays day) {
		// The name must have at least three characters, or substring throws.
		String name = day.name();
		// First letter as is, the next two in lower case.
		return name.charAt(0) + name.substring(1, 3).toLowerCase();
	}

	/** Stored value of the pattern ("no" or "daily"). */
	public String patternValue() {
		return getPattern() == TimeRangePattern.DAILY ? "daily" : "no";
	}

	/** Stored value of the weekdays (comma-separated names), or {@code null} when empty. */
	public String weekDaysValue() {
		Set<WeekDays> days = getWeekDays();
		// An empty set is stored as null rather than an empty string; parseWeekDays reads both
		// back as an empty set.
		return days.isEmpty() ? null : days.stream()
			.map(WeekDays::name)
			.collect(Collectors.joining(","));
	}

	/** Parses the stored pattern value; unknown/absent becomes {@link TimeRangePattern#NO}. */
	public static TimeRangePattern parsePattern(String value) {
		return "daily".equalsIgnoreCase(value) ? TimeRangePattern.DAILY : TimeRangePattern.NO;
	}

	/** Parses the comma-separated weekday names into the weekday set. */
	public static Set<WeekDays> parseWeekDays(String value) {
		if (Objects.isNull(value) || value.isBlank()) {
			return EnumSet.noneOf(WeekDays.class);
		}
		// Pieces are trimmed and empty ones skipped; valueOf is case-sensitive and throws on an
		// unknown name. The EnumSet drops duplicates and keeps declaration order, not input order.
		return Arrays.stream(value.split(","))
			.map(String::trim)
			.filter(day -> !day.isEmpty())
			.map(WeekDays::valueOf)
			.collect(Collectors.toCollection(() -> EnumSet.noneOf(WeekDays.class)));
	}

	private String format(LocalDate date, DateTimeFormatter formatter) {
		// A missing date or time renders as an empty string, leaving only the separator.
		return Objects.isNull(date) ? "" : formatter.format(date);
	}

	private String format(LocalTime time, DateTimeFormatter formatter) {
		return Objects.isNull(time) ? "" : formatter.format(time);
	}
}
