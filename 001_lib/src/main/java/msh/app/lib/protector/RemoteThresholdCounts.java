package msh.app.lib.protector;

/**
 * Counts threshold entries recorded by other instances to check throttling.
 */
@FunctionalInterface
public interface RemoteThresholdCounts {

    /**
     * Number of entries stored under the given identifier from the given moment,
     * including those recorded by other instances.
     */
    int count (String id, long afterValueInSeconds);

    /**
     * Counter that never counts remote activity.
     */
    RemoteThresholdCounts NONE = (id, afterValueInSeconds) -> 0;
}
