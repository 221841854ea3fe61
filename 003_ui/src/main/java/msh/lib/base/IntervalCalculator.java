package msh.lib.base;

/**
 * Converts intervals to seconds
 *
 */
public final class IntervalCalculator {

	private IntervalCalculator() {}

	private static final long MINUTE = 60;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Length of an interval in seconds; a month counts as 30 days
	 *
	 * @param count - how many units the interval holds
	 * @param unit  - the unit
	 * @return the interval in seconds, e.g. 2 HOUR gives 7200
	 */
	public static long toSeconds(final int count, final IntervalUnitType unit) {
		long unitSeconds = switch (unit) {
			case MINUTE -> MINUTE;
			case HOUR -> HOUR;
			case DAY -> DAY;
			case WEEK -> 7 * DAY;
			case MONTH -> 30 * DAY;
		};
		return count * unitSeconds;
	}
}
