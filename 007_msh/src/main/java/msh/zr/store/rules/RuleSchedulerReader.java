package msh.zr.store.rules;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;
import msh.app.lib.req.desc.SchedulerReqDesc;
import msh.app.lib.req.desc.TimeRangeReqDesc;
import msh.app.lib.timezone.TimeZonesService;
import msh.zr.store.SettingsReadException;

/**
 * Reads the schedule entry rows of a single rule from the given schedule table and assembles them into a
 * {@link SchedulerReqDesc}. A missing or blank time zone resolves to
 * {@link TimeZonesService#getDefaultTimeZone()}.
 */
@Slf4j
@RequiredArgsConstructor
public class RuleSchedulerReader {

    private final DataSource dataSource;

    /**
     * Reads every schedule entry of one rule into a {@link SchedulerReqDesc}, ordered by
     * {@code sort_order}; a missing or blank {@code timeZone} resolves to the default time zone.
     *
     * @param scheduleTable    schedule-entries table name
     * @param ruleId           rule id
     * @param alwaysOn         whether the rule is always on
     * @param timeZone         explicit per-rule time zone, or {@code null} for the default
     * @return the rule's scheduler descriptor
     * @throws SettingsReadException when {@code SQL} access fails
     */
    public SchedulerReqDesc read(String scheduleTable, String ruleId, boolean alwaysOn,
            String timeZone) {
        List<TimeRangeReqDesc> entries = new ArrayList<>();

        String sql = "SELECT date_from, date_to, all_day, time_from, time_to, pattern, week_days"
                + " FROM " + scheduleTable + " WHERE rule_id = ? ORDER BY sort_order ASC";
        try (var connection = dataSource.getConnection();
                var statement = connection.prepareStatement(sql)) {
            statement.setString(1, ruleId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // Every stored row becomes an enabled range. date_from and date_to must be
                    // non-null ISO dates. A null or malformed value throws an unchecked exception
                    // that is not wrapped as SettingsReadException.
                    entries.add(TimeRangeReqDesc.builder()
                            .timeRangeEnabled(true)
                            .dateFrom(LocalDate.parse(rs.getString("date_from")))
                            .dateTo(LocalDate.parse(rs.getString("date_to")))
                            .allDay(rs.getInt("all_day") == 1)
                            .timeFrom(parseTime(rs.getString("time_from"), LocalTime.MIDNIGHT))
                            .timeTo(parseTime(rs.getString("time_to"), LocalTime.of(23, 59)))
                            .pattern(parsePattern(rs.getString("pattern")))
                            .weekDays(parseWeekDays(rs.getString("week_days")))
                            .build());
                }
            }
        } catch (SQLException e) {
            throw new SettingsReadException(e);
        }

        // If the rule has no schedule rows, customEntries is an empty list rather than null.
        return SchedulerReqDesc.builder()
                .alwaysOn(alwaysOn)
                .customEntries(entries)
                .timeZone(resolveTimeZone(timeZone))
                .build();
    }

    private LocalTime parseTime(String value, LocalTime fallback) {
        // Only null triggers the fallback. A blank or non-ISO string such as "8:30" makes
        // LocalTime.parse throw.
        return Objects.isNull(value) ? fallback : LocalTime.parse(value);
    }

    private TimeRangePattern parsePattern(String value) {
        // Matching is case-insensitive, so "Daily" also gives DAILY. Null or any other value gives
        // NO.
        return "daily".equalsIgnoreCase(value) ? TimeRangePattern.DAILY : TimeRangePattern.NO;
    }

    private EnumSet<WeekDays> parseWeekDays(String value) {
        if (Objects.isNull(value) || value.isBlank()) {
            return EnumSet.noneOf(WeekDays.class);
        }
        // Each value is a comma-separated list of exact WeekDays constant names. For example, " A
        // , ,A,B" yields {A, B], since blanks are skipped and the EnumSet collapses duplicates. An
        // unknown or wrongly cased name throws IllegalArgumentException.
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(day -> !day.isEmpty())
                .map(WeekDays::valueOf)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(WeekDays.class)));
    }

    private String resolveTimeZone(String timeZone) {
        // A blank zone is treated like null, so "" and "  " both resolve to the default zone.
        return Optional.ofNullable(timeZone)
                .filter(zone -> !zone.isBlank())
                .orElseGet(TimeZonesService::getDefaultTimeZone);
    }
}
