package msh.zr.store.backup;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.experimental.UtilityClass;

/**
 * The plain JDBC that the backup export and import run on one connection. Table and column names
 * come from the {@link BackupSection} plans and the database's own column list; values are always
 * bound as parameters.
 */
@UtilityClass
class BackupDb {

    /** The number of rows of a table. */
    int count(Connection connection, String table) throws SQLException {
        return maxInt(connection, "SELECT COUNT(*) FROM " + table).orElse(0);
    }

    /** The schema version of the database: the highest successful Flyway migration. */
    int schemaVersion(Connection connection) throws SQLException {
        return maxInt(connection,
                "SELECT MAX(CAST(version AS INTEGER)) FROM flyway_schema_history WHERE success = 1").orElse(0);
    }

    /** All rows of the table of the spec, limited to its scope, each as column to value in column order. */
    List<Map<String, Object>> rows(Connection connection, TableSpec spec) throws SQLException {
        var sql = "SELECT * FROM " + spec.table() + spec.scope().map(scope -> " WHERE " + scope).orElse("");
        var rows = new ArrayList<Map<String, Object>>();
        try (var statement = connection.prepareStatement(sql); var rs = statement.executeQuery()) {
            var meta = rs.getMetaData();
            while (rs.next()) {
                var row = new LinkedHashMap<String, Object>();
                for (int column = 1; column <= meta.getColumnCount(); column++) {
                    row.put(meta.getColumnName(column), rs.getObject(column));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The column names of a table. */
    Set<String> columns(Connection connection, String table) throws SQLException {
        var columns = new LinkedHashSet<String>();
        try (var statement = connection.prepareStatement("PRAGMA table_info(" + table + ")");
             var rs = statement.executeQuery()) {
            while (rs.next()) {
                columns.add(rs.getString("name"));
            }
        }
        return columns;
    }

    /** Inserts the values of the row whose keys are columns of the table; other keys are left out. */
    void insert(Connection connection, String table, Map<String, Object> row, Set<String> columns)
            throws SQLException {
        var names = row.keySet().stream().filter(columns::contains).toList();
        var sql = "INSERT INTO %s (%s) VALUES (%s)".formatted(table, String.join(", ", names),
                String.join(", ", names.stream().map(name -> "?").toList()));
        try (var statement = connection.prepareStatement(sql)) {
            for (int index = 0; index < names.size(); index++) {
                statement.setObject(index + 1, row.get(names.get(index)));
            }
            statement.executeUpdate();
        }
    }

    /** Deletes the rows of the table of the spec, limited to its scope. */
    void delete(Connection connection, TableSpec spec) throws SQLException {
        try (var statement = connection.prepareStatement(
                "DELETE FROM " + spec.table() + spec.scope().map(scope -> " WHERE " + scope).orElse(""))) {
            statement.executeUpdate();
        }
    }

    /** The first column of the first row of the query as an int; empty when there is none or it is NULL. */
    Optional<Integer> maxInt(Connection connection, String sql) throws SQLException {
        try (var statement = connection.prepareStatement(sql); var rs = statement.executeQuery()) {
            if (!rs.next()) {
                return Optional.empty();
            }
            int value = rs.getInt(1);
            return rs.wasNull() ? Optional.empty() : Optional.of(value);
        }
    }
}
