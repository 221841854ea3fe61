package msh.app.lib.protector;

import msh.app.lib.protector.dto.ThresholdEntries;

public interface ThresholdStorage {

    void save (ThresholdEntries thresholdEntries);

    ThresholdEntries load ();

    /**
     * Notifies that an entry was just recorded for the given identifier.
     */
    default void recorded (String id, long valueInSeconds, Threshold threshold) {
    }

    /**
     * Persists the local entries and notifies that the event was recorded.
     */
    default void counted (ThresholdEntries thresholdEntries, String id, long valueInSeconds, Threshold threshold) {
        // Saving comes first, so the local entries are persisted before the record is announced.
        save(thresholdEntries);
        recorded(id, valueInSeconds, threshold);
    }

}
