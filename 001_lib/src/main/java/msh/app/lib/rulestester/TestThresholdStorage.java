package msh.app.lib.rulestester;

import msh.app.lib.protector.ThresholdStorage;
import msh.app.lib.protector.dto.ThresholdEntries;

/**
 * Threshold storage of the rules tester: the counts live only in the memory of the protector
 * that loaded them, so trying rules never touches the real thresholds.
 */
public class TestThresholdStorage implements ThresholdStorage {

	@Override
	public void save(ThresholdEntries thresholdEntries) {
	}

	@Override
	public ThresholdEntries load() {
		return new ThresholdEntries();
	}
}
