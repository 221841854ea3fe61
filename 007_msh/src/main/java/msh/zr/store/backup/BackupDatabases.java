/*
 * Describes which databases a backup reads from and opens one connection per kept database, so
 * callers can route each section to its database and drive both connections as one unit. A web
 * section is held only when a web data source is present. Connections.of hands out the master or
 * web connection, and setAutoCommit, commit, rollback and close each act on master first, then on
 * web when there is one.
 */
package msh.zr.store.backup;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

/** The databases a backup is exported from; web is empty where this server keeps no web database. */
public record BackupDatabases(DataSource master, Optional<DataSource> web) {

    /**
     * Wraps the web source with Optional.of, which throws on null; a server without a web database
     * goes through masterOnly instead.
     */
    public BackupDatabases(DataSource master, DataSource web) {
        this(master, Optional.of(web));
    }

    /** The databases of a server that keeps only the master database. */
    public static BackupDatabases masterOnly(DataSource master) {
        return new BackupDatabases(master, Optional.empty());
    }

    /** The section is kept here and can be backed up. */
    public boolean holds(BackupSection section) {
        return !section.isWebDatabase() || web.isPresent();
    }

    /** One connection per database that is kept here. */
    record Connections(Connection master, Optional<Connection> web) implements AutoCloseable {

        static Connections open(BackupDatabases databases) throws SQLException {
            var master = databases.master().getConnection();
            // If opening the web connection throws, the master connection that is already open is
            // closed before the exception leaves, so no connection is left behind.
            try {
                Optional<Connection> web = Optional.empty();
                if (databases.web().isPresent()) {
                    web = Optional.of(databases.web().get().getConnection());
                }
                return new Connections(master, web);
            } catch (SQLException ex) {
                master.close();
                throw ex;
            }
        }

        Connection of(BackupSection section) {
            if (!section.isWebDatabase()) {
                return master;
            }
            return web.orElseThrow(() -> new IllegalStateException(section.getLabel() + " is not kept on this server."));
        }

        void setAutoCommit(boolean autoCommit) throws SQLException {
            master.setAutoCommit(autoCommit);
            if (web.isPresent()) {
                web.get().setAutoCommit(autoCommit);
            }
        }

        void commit() throws SQLException {
            master.commit();
            if (web.isPresent()) {
                web.get().commit();
            }
        }

        /**
         * The finally block runs the web rollback even when the master rollback throws; close
         * below keeps the same rule.
         */
        void rollback() throws SQLException {
            try {
                master.rollback();
            } finally {
                if (web.isPresent()) {
                    web.get().rollback();
                }
            }
        }

        @Override
        public void close() throws SQLException {
            try {
                master.close();
            } finally {
                if (web.isPresent()) {
                    web.get().close();
                }
            }
        }
    }
}
