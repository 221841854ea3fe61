package msh.app.lib;

/**
 * Repetition of a schedule entry: NO for one span from its start to its end, DAILY for the same
 * hours on each day of the span.
 */
public enum TimeRangePattern {
    NO,
    DAILY
}
