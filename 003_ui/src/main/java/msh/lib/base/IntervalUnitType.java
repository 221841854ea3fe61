package msh.lib.base;

/**
 * Unit of a time interval, such as the interval over which messages are counted
 *
 */
public enum IntervalUnitType {
	MINUTE,
	HOUR,
	DAY,
	WEEK,
	MONTH
}
