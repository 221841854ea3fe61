/*
 * Stores group attributes in a SQLite table, one row per id, using a DataSource and ObjectMapper
 * taken from the context at construction. Saves bind five columns through bindSave, encoding
 * member ids as JSON and aliases with Aliases.join; findAll reverses both encodings. SQL and JSON
 * errors are logged and swallowed, so callers see no exception, only a missing change or an empty
 * or partial result.
 */
package msh.app.lib.userattributes.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.userattributes.Aliases;
import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.lib.base.iface.IContext;

/**
 * SQLite-backed {@link GroupAttributesRepository}.
 * Scalar fields are mapped to columns;
 * {@code memberIds} is serialized as JSON and {@code aliases} is joined with a semicolon.
 */
@Slf4j
public class SqliteGroupAttributesRepository implements GroupAttributesRepository {

    /**
     * INSERT OR REPLACE makes save an upsert: a row with a conflicting key is replaced whole, not
     * merged.
     */
    private static final String SAVE_SQL = "INSERT OR REPLACE INTO group_attributes (id, email, name, member_ids, aliases) VALUES (?, ?, ?, ?, ?)";

    private static final String DELETE_SQL = """
            DELETE FROM group_attributes WHERE id = ?""";

    private final ObjectMapper objectMapper;

    private final DataSource dataSource;

    public SqliteGroupAttributesRepository(final IContext context) {
        // orElseThrow fails construction with NoSuchElementException if the context lacks an
        // ObjectMapper; the DataSource on the next line is required the same way.
        this.objectMapper = Optional.ofNullable(context.get(ObjectMapper.class)).map(ObjectMapper.class::cast).orElseThrow();
        this.dataSource = Optional.ofNullable(context.get(DataSource.class)).map(DataSource.class::cast).orElseThrow();
    }

    @Override
    public void clear() {
        try (final var conn = this.dataSource.getConnection();
             final var stmt = conn.prepareStatement("DELETE FROM group_attributes")) {
            stmt.executeUpdate();
        } catch (final SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void delete(final String id) {
        try (final var conn = this.dataSource.getConnection();
             final var stmt = conn.prepareStatement(DELETE_SQL)) {
            stmt.setString(1, id);
            stmt.executeUpdate();
        } catch (final SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void deleteAll(final Collection<String> ids) {
        // Reuses DELETE_SQL with the same single binding as delete, leaving batching and error
        // handling to SqliteBatchExecutor.
        SqliteBatchExecutor.executeBatch(this.dataSource, DELETE_SQL, ids, (stmt, id) -> stmt.setString(1, id));
    }

    @Override
    public void save(final GroupAttributes groupAttributes) {
        try (final var conn = this.dataSource.getConnection();
             final var stmt = conn.prepareStatement(SAVE_SQL)) {
            bindSave(stmt, groupAttributes);
            stmt.executeUpdate();
        } catch (final SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void saveAll(final Collection<GroupAttributes> groups) {
        SqliteBatchExecutor.executeBatch(this.dataSource, SAVE_SQL, groups, this::bindSave);
    }

    /**
     * Parameter order must match the column list in SAVE_SQL: id, email, name, member_ids,
     * aliases.
     */
    private void bindSave(final PreparedStatement stmt, final GroupAttributes groupAttributes) throws SQLException {
        stmt.setString(1, groupAttributes.id());
        stmt.setString(2, groupAttributes.email());
        stmt.setString(3, groupAttributes.name());
        stmt.setString(4, serializeMemberIds(groupAttributes.memberIds()));
        // Null or all-blank alias lists are stored as an empty string, which Aliases.split reads
        // back as an empty list.
        stmt.setString(5, Aliases.join(groupAttributes.aliases()));
    }

    @Override
    public GroupAttributesList findAll() {
        // Rows are added as they are read; if an error stops the loop, the rows already read are
        // still returned.
        final var result = new GroupAttributesList();
        try (final var conn = this.dataSource.getConnection();
             final var stmt = conn.prepareStatement("SELECT id, email, name, member_ids, aliases FROM group_attributes");
             final var rs = stmt.executeQuery()) {
            while (rs.next()) {
                result.add(new GroupAttributes(
                        rs.getString("id"),
                        rs.getString("email"),
                        rs.getString("name"),
                        deserializeMemberIds(rs.getString("member_ids")),
                        Aliases.split(rs.getString("aliases"))
                ));
            }
        } catch (final SQLException e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    private String serializeMemberIds(final List<String> memberIds) {
        try {
            return this.objectMapper.writeValueAsString(memberIds);
        } catch (final JsonProcessingException e) {
            // A serialization failure stores an empty JSON array, so the group is saved with no
            // members rather than skipped.
            log.error(e.getMessage(), e);
            return "[]";
        }
    }

    private List<String> deserializeMemberIds(final String json) {
        // A NULL or blank member_ids column reads as an empty list without reaching the JSON
        // parser.
        if (Objects.isNull(json) || json.isBlank()) {
            return List.of();
        }
        try {
            // The anonymous TypeReference keeps the List<String> element type that erasure would
            // otherwise lose.
            return this.objectMapper.readValue(json, new TypeReference<List<String>>() {
            });
        } catch (final JsonProcessingException e) {
            // Malformed JSON yields an empty member list, and the row is still returned.
            log.error(e.getMessage(), e);
            return List.of();
        }
    }
}
