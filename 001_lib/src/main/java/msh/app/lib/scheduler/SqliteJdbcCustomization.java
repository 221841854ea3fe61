package msh.app.lib.scheduler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;

import com.github.kagkarlsson.scheduler.jdbc.DefaultJdbcCustomization;

/**
 * Lets db-scheduler keep its tasks in SQLite: instants are stored as epoch milliseconds, so they
 * compare as numbers, and the row limit is SQLite's LIMIT clause. There is no SELECT ... FOR
 * UPDATE, so the scheduler picks due executions one by one with its optimistic version update.
 */
public class SqliteJdbcCustomization extends DefaultJdbcCustomization {

    public SqliteJdbcCustomization() {
        super(true);
    }

    @Override
    public String getName() {
        return "SQLite";
    }

    @Override
    public void setInstant(PreparedStatement statement, int index, Instant value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.BIGINT);
        } else {
            statement.setLong(index, value.toEpochMilli());
        }
    }

    @Override
    public Instant getInstant(ResultSet resultSet, String columnName) throws SQLException {
        long millis = resultSet.getLong(columnName);
        return resultSet.wasNull() ? null : Instant.ofEpochMilli(millis);
    }

    @Override
    public String getQueryLimitPart(int limit) {
        return " LIMIT " + limit;
    }
}
