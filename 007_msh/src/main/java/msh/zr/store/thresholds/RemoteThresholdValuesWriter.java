package msh.zr.store.thresholds;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import msh.zr.core.node.RemoteThresholdValue;

/**
 * Writes the threshold values pulled from the other servers into the node store.
 */
@RequiredArgsConstructor
public class RemoteThresholdValuesWriter {

    private final DataSource nodeDataSource;

    /**
     * Writes the values not expired yet at {@code nowSeconds} and deletes the expired ones, and
     * reports how many values were written. A value already stored is ignored.
     */
    public int store(final List<RemoteThresholdValue> values, final long nowSeconds)
            throws SQLException
    {
        try (final var connection = nodeDataSource.getConnection()) {
            // The insert and the delete form one transaction, so a failure leaves neither part of
            // the new values nor a partial delete.
            connection.setAutoCommit(false);
            try {
                // 1. write the values not expired yet
                int stored = 0;
                try (final var insert = connection.prepareStatement(
                        "INSERT OR IGNORE INTO threshold_remote_values"
                        + " (source_node, source_seq, entry_id, value, window_seconds)"
                        + " VALUES (?, ?, ?, ?, ?)"))
                {
                    for (final var remote : values) {
                        if (!remote.value().countsAt(nowSeconds)) {
                            continue;
                        }
                        insert.setString(1, remote.source());
                        insert.setLong(2, remote.value().seq());
                        insert.setString(3, remote.value().id());
                        insert.setLong(4, remote.value().value());
                        insert.setLong(5, remote.value().windowSeconds());
                        // A duplicate ignored by INSERT OR IGNORE changes no row and adds 0, so
                        // the result counts only newly stored values.
                        stored += insert.executeUpdate();
                    }
                }

                // 2. delete the values that expired
                try (final var delete = connection.prepareStatement(
                        "DELETE FROM threshold_remote_values WHERE value + window_seconds <= ?"))
                {
                    // Runs even for an empty list. A value of 100 with a window of 60 is deleted
                    // from now = 160 on.
                    delete.setLong(1, nowSeconds);
                    delete.executeUpdate();
                }

                connection.commit();
                return stored;
            } catch (final SQLException e) {
                connection.rollback();
                throw e;
            } finally {
                // The connection leaves this method in auto-commit mode, after a commit and after
                // a rollback alike.
                connection.setAutoCommit(true);
            }
        }
    }
}
