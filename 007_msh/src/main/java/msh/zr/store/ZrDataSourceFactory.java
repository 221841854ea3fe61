package msh.zr.store;

import java.nio.file.Path;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;
import org.sqlite.SQLiteOpenMode;

/**
 * Assembles the SQLite {@link DataSource} for the zr storage database: WAL
 * journal mode, a generous busy timeout, and a connection-level default for
 * the transaction mode.
 * <p>
 * The live data source used by the repositories is pinned to {@code DEFERRED},
 * so JDBC's {@code setAutoCommit(false)} resolves to a plain
 * {@code BEGIN DEFERRED}. A separate {@code IMMEDIATE} source is built for
 * migration runs, which acquires the write lock up front.
 */
@UtilityClass
public final class ZrDataSourceFactory {
    /** Milliseconds to wait for a locked database to become available. */
    private final static int BUSY_TIMEOUT_MS = 30_000;

    /**
     * Builds the live data source used by the repositories: plain
     * {@code BEGIN DEFERRED} transactions.
     *
     * @param databasePath path of the SQLite database file to use.
     * @return the configured SQLite data source.
     */
    public static DataSource create(Path databasePath) {
        // DEFERRED takes the write lock only at the first write, so read-only transactions never
        // block writers.
        return create(databasePath, SQLiteConfig.TransactionMode.DEFERRED, true);
    }

    /**
     * Builds the data source used by migration runs, with {@code IMMEDIATE}
     * transactions.
     *
     * @param databasePath path of the SQLite database file to use.
     * @return the configured SQLite data source.
     */
    public static DataSource createForMigrations(Path databasePath) {
        // IMMEDIATE takes the write lock at BEGIN, so a migration never has to upgrade mid-run.
        // Competing writers wait up to the busy timeout.
        return create(databasePath, SQLiteConfig.TransactionMode.IMMEDIATE, true);
    }

    /**
     * Builds a data source over an existing database. Applies WAL and the busy
     * timeout, but a missing database file is not created.
     *
     * @param databasePath path of the SQLite database file to open.
     * @return the configured SQLite data source.
     */
    public static DataSource openExisting(Path databasePath) {
        return create(databasePath, SQLiteConfig.TransactionMode.DEFERRED, false);
    }

    private static DataSource create(Path databasePath,
                                     SQLiteConfig.TransactionMode transactionMode,
                                     boolean createIfMissing) {
        SQLiteConfig config = new SQLiteConfig();
        // WAL lets readers proceed while one writer is active.
        config.setJournalMode(SQLiteConfig.JournalMode.WAL);
        // A locked database is retried for up to 30 seconds before the busy error surfaces.
        config.setBusyTimeout(BUSY_TIMEOUT_MS);
        // Transaction mode used when a connection begins a transaction.
        config.setTransactionMode(transactionMode);

        // Without CREATE, opening fails if the database file does not exist.
        if (!createIfMissing) {
            // This makes openExisting fail on a missing file instead of creating an empty database
            // there.
            config.resetOpenMode(SQLiteOpenMode.CREATE);
        }

        SQLiteDataSource dataSource = new SQLiteDataSource(config);
        // An absolute path keeps the URL independent of the working directory.
        dataSource.setUrl("jdbc:sqlite:" + databasePath.toAbsolutePath());
        return dataSource;
    }
}
