package msh.zr.store.thresholds;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.protector.RemoteThresholdCounts;

/**
 * The threshold values of the other servers, kept in memory as one sorted array of values per
 * entry. A count is one binary search, without a SQL round-trip.
 *
 * <p>The arrays are reloaded from the node store when the reload interval has passed.
 */
@Slf4j
public class SqliteRemoteThresholdCounts implements RemoteThresholdCounts {

    private static final long[] NO_VALUES = new long[0];

    private final DataSource nodeDataSource;
    private final long reloadMilliseconds;
    private final LongSupplier clockMillis;

    /** the values per entry, sorted. Replaced whole on a reload. */
    private volatile Map<String, long[]> values = Map.of();
    /**
     * The lowest long makes the first count always load.
     */
    private volatile long nextReloadMilliseconds = Long.MIN_VALUE;

    /**
     * Read and written only inside synchronized (this), so it needs no volatile.
     */
    private boolean failing;

    public SqliteRemoteThresholdCounts(
            final DataSource nodeDataSource,
            final long reloadMilliseconds)
    {
        this(nodeDataSource, reloadMilliseconds, System::currentTimeMillis);
    }

    SqliteRemoteThresholdCounts(
            final DataSource nodeDataSource,
            final long reloadMilliseconds,
            final LongSupplier clockMillis)
    {
        this.nodeDataSource = nodeDataSource;
        this.reloadMilliseconds = reloadMilliseconds;
        this.clockMillis = clockMillis;
    }

    @Override
    public int count(final String id, final long afterSeconds) {
        reloadIfStale();

        // An unknown entry counts 0.
        final var sorted = values.getOrDefault(id, NO_VALUES);
        // the values STRICTLY after the given time
        final var found = Arrays.binarySearch(sorted, afterSeconds + 1);
        // binarySearch may land on any of several equal values, so firstOf walks back to the first
        // of them. A miss gives the insertion point. For [10, 20, 20, 30] and afterSeconds 19 the
        // first is 1 and the count is 3.
        final var first = found >= 0 ? firstOf(sorted, found) : -found - 1;
        return sorted.length - first;
    }

    /**
     * Reloads the arrays when the reload time has come; only one thread reloads. A failed
     * reload keeps the values from before and is tried again after the next interval.
     */
    private void reloadIfStale() {
        // This check takes no lock and relies on nextReloadMilliseconds being volatile.
        if (clockMillis.getAsLong() < nextReloadMilliseconds) {
            return;
        }
        synchronized (this) {
            final var now = clockMillis.getAsLong();
            if (now < nextReloadMilliseconds) {
                return; // an other thread reloaded while this one waited
            }
            // Set before the load, so a failing load is retried only after the next interval, not
            // on every count.
            nextReloadMilliseconds = now + reloadMilliseconds;
            try {
                // A single volatile write of an unmodifiable map, so a count sees either the old
                // map or the new one whole.
                values = load();
                // Logged only when reading switches between working and failing, not on every
                // failed reload.
                if (failing) {
                    log.info("Reading the thresholds of the other servers works again");
                    failing = false;
                }
            } catch (final SQLException e) {
                if (!failing) {
                    log.warn("Cannot read the thresholds of the other servers: {}", e.getMessage());
                    failing = true;
                }
            }
        }
    }

    /** Reads the values, sorted per entry. */
    private Map<String, long[]> load() throws SQLException {
        final var byId = new HashMap<String, List<Long>>();
        try (final var connection = nodeDataSource.getConnection();
             final var statement = connection.prepareStatement(
                     "SELECT entry_id, value FROM threshold_remote_values ORDER BY entry_id, value");
             final var rs = statement.executeQuery())
        {
            while (rs.next()) {
                // The query sorts by entry and value, so each list, and so each array, is already
                // sorted for the binary search.
                byId.computeIfAbsent(rs.getString(1), id -> new ArrayList<>())
                        .add(rs.getLong(2));
            }
        }

        final var loaded = new HashMap<String, long[]>();
        byId.forEach((id, list) -> loaded.put(id, list.stream()
                .mapToLong(Long::longValue).toArray()));
        return Map.copyOf(loaded);
    }

    /** The first position of a value at the given position — the values are sorted, the equals are together. */
    private static int firstOf(final long[] sorted, final int position) {
        var first = position;
        while (first > 0 && sorted[first - 1] == sorted[position]) {
            first--;
        }
        return first;
    }
}
