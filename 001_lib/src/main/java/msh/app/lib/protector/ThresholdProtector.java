/*
 * Decides whether an identifier has gone over a threshold, counting the current call as one more
 * occurrence. Entries are loaded once from the storage when the protector is built and stay in
 * memory. Each check updates them, hands them to the storage to persist and report, and adds the
 * count the remote counter gives for the same window. The check is synchronized, so calls on one
 * protector update the shared entries one at a time.
 */
package msh.app.lib.protector;

import java.util.Optional;

import lombok.NonNull;

import msh.app.lib.helpers.CommonHelper;
import msh.app.lib.protector.dto.ThresholdEntries;
import msh.lib.base.IntervalCalculator;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

public class ThresholdProtector {

    public record Result (
            boolean isExceeded,
            int numberOfEntries) {
    }

    private final IContext context;

    private final ThresholdStorage thresholdStorage;

    private final RemoteThresholdCounts remoteCounts;

    private final ThresholdEntries thresholdEntries;

    public ThresholdProtector (
            @NonNull IContext context,
            @NonNull ThresholdStorage thresholdStorage) {
        this(context, thresholdStorage, RemoteThresholdCounts.NONE);
    }

    public ThresholdProtector (
            @NonNull IContext context,
            @NonNull ThresholdStorage thresholdStorage,
            @NonNull RemoteThresholdCounts remoteCounts) {
        this.context = context;
        this.thresholdStorage = thresholdStorage;
        this.remoteCounts = remoteCounts;
        this.thresholdEntries = thresholdStorage.load();
    }

    /**
     * The local count already includes the entry added here. If toSeconds gives 300 for the
     * threshold and now is 1000, the window starts at 700. Three local entries plus two remote
     * ones give 5, which is then compared with threshold.value() by its comparison type.
     */
    public synchronized Result isExceeded (String idToCheck, Threshold threshold) {
        long nowInSeconds = getCurrentTimeInSeconds();
        this.thresholdEntries.removeOldEntries(idToCheck, nowInSeconds, threshold);
        this.thresholdEntries.add(idToCheck, nowInSeconds, threshold);
        thresholdStorage.counted(this.thresholdEntries, idToCheck, nowInSeconds, threshold);
        long windowStart = nowInSeconds - IntervalCalculator.toSeconds(threshold.count(), threshold.intervalUnitType());
        int numberOfEntries = this.thresholdEntries.getValuesCount(idToCheck) +
            this.remoteCounts.count(idToCheck, windowStart);
        boolean isExceeded = CommonHelper.checkLhsAndRhsByComparisonType(numberOfEntries, threshold.value(), threshold.comparisonType());
        return new Result(isExceeded, numberOfEntries);
    }

    /**
     * Throws NoSuchElementException when the context holds no IEnvContext.
     */
    private long getCurrentTimeInSeconds () {
        IEnvContext envContext = Optional
            .ofNullable(context.get(IEnvContext.class))
            .map(IEnvContext.class::cast)
            .orElseThrow();
        return envContext.getCurrentTimeInSeconds();
    }

}
