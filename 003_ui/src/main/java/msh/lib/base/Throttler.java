package msh.lib.base;

import java.util.function.LongSupplier;

/**
 * Lets an action run at most once per interval
 *
 */
public class Throttler {

	private final LongSupplier clock;
	private final long intervalSeconds;
	private long last;
	private boolean started;

	/**
	 * constructor
	 * @param clock - current time in seconds
	 * @param count - how many units the interval holds
	 * @param unit  - unit of the interval
	 */
	public Throttler(final LongSupplier clock, final int count, final IntervalUnitType unit) {
		this.clock = clock;
		this.intervalSeconds = IntervalCalculator.toSeconds(count, unit);
	}

	/**
	 * Tells whether the action may run now: true on the first call, then once a full interval has passed since
	 * the last true
	 *
	 * @return true when the action may run
	 */
	public synchronized boolean get() {
		long now = clock.getAsLong();
		if (started && now - last < intervalSeconds) {
			return false;
		}
		started = true;
		last = now;
		return true;
	}
}
