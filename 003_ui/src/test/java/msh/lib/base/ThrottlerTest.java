/*
 * Checks Throttler timing with a clock the test moves by hand, and IntervalCalculator conversions.
 */
package msh.lib.base;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class ThrottlerTest {

	@Test
	void letsTheActionRunOncePerInterval() {
		AtomicLong now = new AtomicLong(1000);
		// Five minutes gives a 300-second interval.
		Throttler throttler = new Throttler(now::get, 5, IntervalUnitType.MINUTE);

		assertThat(throttler.get()).isTrue();
		now.addAndGet(299);
		// At 1299, only 299 seconds after the first true, the interval is not over.
		assertThat(throttler.get()).isFalse();
		now.addAndGet(1);
		// At 1300 exactly 300 seconds have passed, so it runs again and the start time resets.
		assertThat(throttler.get()).isTrue();
		assertThat(throttler.get()).isFalse();
	}

	@Test
	void intervalsConvertToSeconds() {
		assertThat(IntervalCalculator.toSeconds(2, IntervalUnitType.HOUR)).isEqualTo(7200);
		assertThat(IntervalCalculator.toSeconds(1, IntervalUnitType.WEEK)).isEqualTo(604800);
		assertThat(IntervalCalculator.toSeconds(1, IntervalUnitType.MONTH)).isEqualTo(30 * 86400);
	}
}
