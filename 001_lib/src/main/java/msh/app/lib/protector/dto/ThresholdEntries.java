package msh.app.lib.protector.dto;

import java.util.ArrayList;
import java.util.Optional;

import msh.app.lib.protector.Threshold;
import msh.lib.base.IntervalCalculator;

/**
 * The threshold entries of all identifiers, one entry an identifier.
 */
public class ThresholdEntries extends ArrayList<ThresholdEntry> {

    private static final long serialVersionUID = 2264805931172049571L;

    /**
     * Drops the identifier's values that lie outside the threshold's window ending now: those at
     * or before now minus the window.
     */
    public void removeOldEntries(String id, long nowSeconds, Threshold threshold) {
        long windowStart = nowSeconds - IntervalCalculator.toSeconds(threshold.count(), threshold.intervalUnitType());
        find(id).ifPresent(entry -> entry.getValues().removeIf(value -> value <= windowStart));
    }

    /**
     * Records an event of the identifier at now, creating its entry when missing; the entry takes
     * the window of the threshold.
     */
    public void add(String id, long nowSeconds, Threshold threshold) {
        ThresholdEntry entry = find(id).orElseGet(() -> {
            ThresholdEntry created = ThresholdEntry.builder().id(id).build();
            add(created);
            return created;
        });
        entry.setCount(threshold.count());
        entry.setIntervalUnitType(threshold.intervalUnitType());
        entry.getValues().add(nowSeconds);
    }

    /**
     * The number of recorded events of the identifier; 0 when it has none.
     */
    public int getValuesCount(String id) {
        return find(id).map(entry -> entry.getValues().size()).orElse(0);
    }

    private Optional<ThresholdEntry> find(String id) {
        return stream().filter(entry -> entry.getId().equals(id)).findFirst();
    }
}
