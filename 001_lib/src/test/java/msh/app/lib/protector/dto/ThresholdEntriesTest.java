/*
 * Checks event counting per identifier: values are added under an id, old ones are dropped against
 * a time window, and counts are read back per id.
 */
package msh.app.lib.protector.dto;

import static org.assertj.core.api.Assertions.assertThat;

import msh.app.lib.ComparisonType;
import msh.app.lib.protector.Threshold;
import msh.lib.base.IntervalUnitType;

import org.junit.jupiter.api.Test;

class ThresholdEntriesTest {

	@Test
	void onlyTheEventsWithinTheWindowAreCountedPerIdentifier() {
		Threshold perHour = new Threshold(2, ComparisonType.GT, 1, IntervalUnitType.HOUR);
		ThresholdEntries entries = new ThresholdEntries();
		entries.add("rule-a", 0, perHour);
		entries.add("rule-a", 1800, perHour);
		entries.add("rule-b", 1800, perHour);

		// The window ending at 3600 starts at 0, and a value at its start is already out.
		entries.removeOldEntries("rule-a", 3600, perHour);
		entries.add("rule-a", 3600, perHour);

		// rule-a keeps 1800 and 3600 after 0 falls out of the window. An unknown id counts zero
		// rather than failing.
		assertThat(entries.getValuesCount("rule-a")).isEqualTo(2);
		assertThat(entries.getValuesCount("rule-b")).isEqualTo(1);
		assertThat(entries.getValuesCount("rule-c")).isZero();
		// Only one entry exists per identifier.
		assertThat(entries).hasSize(2);
		assertThat(entries.getFirst().getValues()).containsExactly(1800L, 3600L);
	}
}
