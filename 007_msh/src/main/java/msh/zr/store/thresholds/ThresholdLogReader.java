package msh.zr.store.thresholds;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import msh.zr.core.node.ThresholdValue;
import msh.zr.core.node.ThresholdValues;

/**
 * Reads the threshold values from the log in the milter database, a page at a time.
 */
@RequiredArgsConstructor
public class ThresholdLogReader {

    private final DataSource milterDataSource;

    /**
     * Reads at most {@code limit} values after the value with the {@code cursor} identifier.
     * Tells when there are more values to read.
     */
    public ThresholdValues after(final long cursor, final int limit) throws SQLException {
        return after(cursor, limit, "");
    }

    /**
     * Reads at most {@code limit} values after the value with the {@code cursor} identifier on
     * the {@code log}. A changed log — a recreated milter database — means the former cursor
     * belongs to the former database, so the read starts again at its beginning.
     */
    public ThresholdValues after(final long cursor, final int limit, final String log)
            throws SQLException
    {
        try (final var connection = milterDataSource.getConnection()) {
            final var currentLog = logId(connection);
            // Only two non-empty, different identifiers mean a replaced log. An empty one on
            // either side keeps the cursor. A cursor past the last sequence also restarts at 0:
            // cursor 500 with a last sequence of 20 reads from the beginning.
            final var replaced = !log.isEmpty() && !currentLog.isEmpty() && !log.equals(currentLog);

            // a cursor from another log, or past the last sequence number, starts the read at
            // the beginning
            final var after = !replaced && cursor <= lastSeq(connection) ? cursor : 0;

            // one value more than the page: the signal of further values
            final var values = read(connection, after, limit + 1);
            // With a limit of 100, 101 rows give more = true and a page of 100.
            final var more = values.size() > limit;
            final var page = more ? values.subList(0, limit) : values;

            // an empty page keeps the cursor where the read started
            final var next = page.isEmpty() ? after : page.getLast().seq();

            // subList is a view, and List.copyOf detaches the page from it. The current log
            // identifier goes back to the caller, to be passed as log on the next read.
            return new ThresholdValues(List.copyOf(page), next, more, currentLog);
        }
    }

    private static List<ThresholdValue> read(
            final Connection connection,
            final long after,
            final int rows) throws SQLException
    {
        final var values = new ArrayList<ThresholdValue>();
        try (final var statement = connection.prepareStatement(
                "SELECT seq, entry_id, value, window_seconds FROM threshold_log"
                + " WHERE seq > ? ORDER BY seq LIMIT ?"))
        {
            // Strictly greater, because the row at the cursor was already returned on the former
            // page.
            statement.setLong(1, after);
            statement.setInt(2, rows);
            try (final var rs = statement.executeQuery()) {
                while (rs.next()) {
                    values.add(new ThresholdValue(
                            rs.getLong("seq"),
                            rs.getString("entry_id"),
                            rs.getLong("value"),
                            rs.getLong("window_seconds")));
                }
            }
        }
        return values;
    }

    private static String logId(final Connection connection) throws SQLException {
        try (final var statement = connection.prepareStatement(
                "SELECT log FROM threshold_log_id WHERE id = 1");
             final var rs = statement.executeQuery())
        {
            return rs.next() ? rs.getString(1) : "";
        } catch (final SQLException e) {
            // a database without the log identifier table
            if (Optional.ofNullable(e.getMessage()).orElse("").contains("no such table")) {
                return "";
            }
            throw e;
        }
    }

    private static long lastSeq(final Connection connection) throws SQLException {
        // the highest sequence number handed out in the log
        try (final var statement = connection.prepareStatement(
                "SELECT seq FROM sqlite_sequence WHERE name = 'threshold_log'");
             final var rs = statement.executeQuery())
        {
            // sqlite_sequence holds the highest AUTOINCREMENT value handed out for the table.
            // Before the first insert there is no row, so the last is 0 and any positive cursor
            // restarts at 0.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }
}
