package msh.app.lib.userattributes.repository;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Runs one statement for every item of a collection as a single batch in one transaction.
 */
@Slf4j
@UtilityClass
public class SqliteBatchExecutor {

    /** Sets the parameters of the statement from one item. */
    @FunctionalInterface
    public interface Binder<T> {
        void bind(PreparedStatement stmt, T item) throws SQLException;
    }

    /**
     * An SQL error rolls the whole batch back and is logged, like the single writes of the repositories.
     */
    public static <T> void executeBatch(DataSource dataSource, String sql, Collection<T> items, Binder<T> binder) {
        try (final var conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try (final var stmt = conn.prepareStatement(sql)) {
                for (T item : items) {
                    binder.bind(stmt, item);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                conn.commit();
            } catch (final SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (final SQLException e) {
            log.error(e.getMessage(), e);
        }
    }
}
