package msh.app.lib;

/**
 * Days of the week of a schedule entry, named as java.time.DayOfWeek names them.
 */
public enum WeekDays {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY
}
