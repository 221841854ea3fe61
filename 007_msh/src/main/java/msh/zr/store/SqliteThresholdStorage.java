/*
 * Keeps threshold counters in SQLite across three tables: entries hold each rule's count and
 * interval unit, entry values hold the accumulated timestamps, and the log holds every recorded or
 * counted hit together with its window. Writes go through inTransaction, which opens a connection,
 * turns off auto-commit, runs the work and then commits or rolls back. An SQLException is logged
 * rather than thrown, while a RuntimeException is rolled back and rethrown. save replaces the
 * whole store, counted trims and appends one rule's values, and load rebuilds ThresholdEntries
 * from the stored rows. Every public method is synchronized, and this also guards the shared prune
 * timestamp.
 */
package msh.zr.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.protector.Threshold;
import msh.app.lib.protector.ThresholdStorage;
import msh.app.lib.protector.dto.ThresholdEntries;
import msh.app.lib.protector.dto.ThresholdEntry;
import msh.lib.base.IntervalCalculator;
import msh.lib.base.IntervalUnitType;

/**
 * {@link ThresholdStorage} over the {@code threshold_entries} (one row per rule
 * identity, with the rule's window), {@code threshold_entry_values} (the
 * accumulated timestamps) and {@code threshold_log} tables.
 * Each operation runs in its own transaction on its own connection.
 */
@Slf4j
@RequiredArgsConstructor
public class SqliteThresholdStorage implements ThresholdStorage {
    /** Minimum number of seconds between two {@code threshold_log} prunes. */
    static final long LOG_PRUNE_INTERVAL_SECONDS = 60L;

    /**
     * Each operation asks for a fresh connection and closes it when the operation ends.
     */
    private final DataSource dataSource;

    /**
     * Time (UNIX seconds) of the last {@code threshold_log} prune. Only ever
     * read and written inside the synchronized methods below, so no
     * volatile is needed. Starts a full interval before the epoch so the first log
     * write prunes immediately.
     */
    private long lastLogPruneSeconds = -LOG_PRUNE_INTERVAL_SECONDS;

    /**
     * Replaces the whole stored state with the given snapshot in a single transaction: clear, then
     * one entry row plus its values for each entry. If any insert fails, the rollback leaves the
     * previous content in place.
     */
    @Override
    public synchronized void save(ThresholdEntries thresholdEntries) {
        this.inTransaction(connection -> {
            this.clear(connection);
            // The upsert's ON CONFLICT (id) needs id to be unique, so a snapshot with the same id
            // twice makes the plain insert fail and rolls back the whole save.
            for (ThresholdEntry thresholdEntry : thresholdEntries) {
                this.insertEntry(connection, thresholdEntry);
                this.insertValues(connection, thresholdEntry);
            }
        });
    }

    /**
     * Only writes a log row. The entry and its values are left untouched.
     */
    @Override
    public synchronized void recorded(String id, long valueInSeconds, Threshold threshold) {
        this.inTransaction(connection -> this.log(connection, id, valueInSeconds, threshold));
    }

    @Override
    public synchronized void counted(ThresholdEntries thresholdEntries, String id, long valueInSeconds, Threshold threshold) {
        this.inTransaction(connection -> {
            // Sync the entry with the threshold being checked.
            this.upsertEntry(connection, id, threshold);
            // Automatically remove old events, that are out of the current threshold's interval to be checked.
            this.deleteValuesUpTo(connection, id, valueInSeconds - windowSeconds(threshold));
            // Append new event.
            this.insertValue(connection, id, valueInSeconds);
            // Runs inside the same transaction, so a failed log write also undoes the upsert, trim
            // and append.
            this.log(connection, id, valueInSeconds, threshold);
        });
    }

    /**
     * Reads with auto-commit on. If an SQLException occurs partway, the entries built so far are
     * returned, so the result may be partial or empty.
     */
    @Override
    public synchronized ThresholdEntries load() {
        ThresholdEntries result = new ThresholdEntries();
        try (Connection connection = this.dataSource.getConnection()) {
            for (Header header : this.readHeaders(connection)) {
                result.add(ThresholdEntry.builder()
                        .id(header.id())
                        .count(header.count())
                        .intervalUnitType(header.intervalUnitType())
                        .values(this.readValues(connection, header.id()))
                        .build());
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /** Runs the given work inside a transaction, committing on success and rolling back on failure. */
    private void inTransaction(Work work) {
        try (Connection connection = this.dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                work.run(connection);
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                // Restores auto-commit before try-with-resources closes the connection.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Appends one {@code threshold_log} row, then prunes — throttled to once per
     * {@link #LOG_PRUNE_INTERVAL_SECONDS} — the rows whose expiration
     * {@code value + window_seconds} is at-or-before {@code valueInSeconds}. Runs
     * inside the caller's {@link #inTransaction}, so the log write and prune commit
     * atomically with the check.
     */
    private void log(Connection connection, String id, long valueInSeconds, Threshold threshold) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO threshold_log (entry_id, value, window_seconds) VALUES (?, ?, ?)")) {
            statement.setString(1, id);
            statement.setLong(2, valueInSeconds);
            statement.setLong(3, windowSeconds(threshold));
            statement.executeUpdate();
        }

        // The throttle uses the event times passed in, not the wall clock. With the initial value
        // -60, a first value of 0 gives a difference of 60, which is not below 60, so it prunes.
        // If event times run backwards, the difference is negative and no prune happens.
        if (valueInSeconds - this.lastLogPruneSeconds < LOG_PRUNE_INTERVAL_SECONDS) {
            return;
        }
        // A row expires when value plus window_seconds is at or before the current value. For
        // example, a row with value 100 and window 60 is removed once valueInSeconds reaches 160.
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM threshold_log WHERE value + window_seconds <= ?")) {
            statement.setLong(1, valueInSeconds);
            statement.executeUpdate();
        }
        this.lastLogPruneSeconds = valueInSeconds;
    }

    /** The rule's interval in seconds. */
    private static long windowSeconds(Threshold threshold) {
        return IntervalCalculator.toSeconds(threshold.count(), threshold.intervalUnitType());
    }

    private void upsertEntry(Connection connection, String id, Threshold threshold) throws SQLException {
        // On conflict only count and interval_unit_type change, so the values already stored for
        // the id stay in place for the trim that follows.
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO threshold_entries (id, count, interval_unit_type)"
                + " VALUES (?, ?, ?) ON CONFLICT (id) DO UPDATE SET count = excluded.count, interval_unit_type = excluded.interval_unit_type")) {
            statement.setString(1, id);
            statement.setInt(2, threshold.count());
            statement.setString(3, threshold.intervalUnitType().name());
            statement.executeUpdate();
        }
    }

    private void deleteValuesUpTo(Connection connection, String id, long upToSeconds) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM threshold_entry_values WHERE entry_id = ? AND value <= ?")) {
            statement.setString(1, id);
            statement.setLong(2, upToSeconds);
            statement.executeUpdate();
        }
    }

    private void insertValue(Connection connection, String id, long valueInSeconds) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO threshold_entry_values (entry_id, value) VALUES (?, ?)")) {
            statement.setString(1, id);
            statement.setLong(2, valueInSeconds);
            statement.executeUpdate();
        }
    }

    /**
     * Empties the values table first, then the entries table, so save always inserts into empty
     * tables.
     */
    private void clear(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM threshold_entry_values")) {
            statement.executeUpdate();
        }
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM threshold_entries")) {
            statement.executeUpdate();
        }
    }

    private void insertEntry(Connection connection, ThresholdEntry thresholdEntry) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO threshold_entries (id, count, interval_unit_type) VALUES (?, ?, ?)")) {
            statement.setString(1, thresholdEntry.getId());
            statement.setInt(2, thresholdEntry.getCount());
            statement.setString(3, thresholdEntry.getIntervalUnitType().name());
            statement.executeUpdate();
        }
    }

    /**
     * Sends all of the entry's values as one batch. An entry with no values runs an empty batch.
     */
    private void insertValues(Connection connection, ThresholdEntry thresholdEntry) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO threshold_entry_values (entry_id, value) VALUES (?, ?)")) {
            for (Long value : thresholdEntry.getValues()) {
                statement.setString(1, thresholdEntry.getId());
                statement.setLong(2, value);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private List<Header> readHeaders(Connection connection) throws SQLException {
        List<Header> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT id, count, interval_unit_type FROM threshold_entries");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                result.add(new Header(rs.getString("id"), rs.getInt("count"), this.intervalUnitType(rs.getString("interval_unit_type"))));
            }
        }
        return result;
    }

    private ArrayDeque<Long> readValues(Connection connection, String entryId) throws SQLException {
        ArrayDeque<Long> result = new ArrayDeque<>();
        // Ordered by rowid so that appended values come back in the order they were inserted into
        // the deque.
        try (PreparedStatement statement = connection.prepareStatement("SELECT value FROM threshold_entry_values WHERE entry_id = ? ORDER BY rowid ASC")) {
            statement.setString(1, entryId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getLong("value"));
                }
            }
        }
        return result;
    }

    /**
     * Falls back to DAY for an unknown stored name, or for null, since Enum.valueOf throws
     * NullPointerException on null. This way one bad row does not break load.
     */
    private IntervalUnitType intervalUnitType(String value) {
        try {
            return IntervalUnitType.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException e) {
            return IntervalUnitType.DAY;
        }
    }

    /**
     * Lets the transactional lambdas throw the checked SQLException, which Runnable could not.
     */
    @FunctionalInterface
    private interface Work {
        void run(Connection connection) throws SQLException;
    }

    /**
     * Holds one entry row before its values are read on the same connection.
     */
    private record Header(String id, int count, IntervalUnitType intervalUnitType) {
    }
}
