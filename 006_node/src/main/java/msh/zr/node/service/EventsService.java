/*
 * Reads events from the milter's database through the injected JdbcTemplate. Each public method
 * first checks that the database file exists, so a node without one answers with an empty list or
 * an empty Optional instead of a query error. events builds its WHERE clause and its argument list
 * side by side, so each ? gets its argument in the order it appears in the SQL. item maps a row
 * for both the list and the detail, and body resolves a stored ref against the logs directory
 * before reading the file.
 */
package msh.zr.node.service;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.node.EventDetail;
import msh.zr.core.node.EventItem;
import msh.zr.core.node.EventPosition;
import msh.zr.node.NodePaths;
import msh.zr.node.config.NodeConfig;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads the milter event history from the milter's database. The listing is ordered newest
 * first and pages by event time and id.
 */
@Service
@Slf4j
public class EventsService {

  /**
   * Upper bound of a page; events clamps the requested limit into 1..MAX_LIMIT.
   */
  public static final int MAX_LIMIT = 1000;

  /**
   * Shared by the list and detail queries; item reads exactly these columns by name.
   */
  private static final String COLUMNS =
      "id, event_time, type, msh_id, queue_id, process_time_ms, status,"
          + " sender, recipients, subject, body_before_ref, body_after_ref";

  private final JdbcTemplate jdbc;
  private final NodePaths paths;

  public EventsService(@Qualifier(NodeConfig.MILTER_JDBC) final JdbcTemplate jdbc,
      final NodePaths paths) {
    this.jdbc = jdbc;
    this.paths = paths;
  }

  /**
   * Keyset paging: with before at time t and id i, only rows older than t, or at t with a smaller
   * id, come back. This matches the ORDER BY, so the next page neither repeats nor skips events
   * that share a time. The search and position conditions are joined with AND.
   */
  public List<EventItem> events(final String search, final Optional<EventPosition> before,
      final int limit) {
    if (!milterDatabaseExists()) {
      return List.of();
    }
    final var conditions = new ArrayList<String>();
    final var args = new ArrayList<>();
    // A null or blank search adds no condition; one pattern fills all four placeholders.
    Optional.ofNullable(search).map(String::trim).filter(text -> !text.isEmpty()).ifPresent(text -> {
      final var pattern = "%" + escapeLike(text) + "%";
      conditions.add("(msh_id LIKE ? ESCAPE '\\' OR queue_id LIKE ? ESCAPE '\\'"
          + " OR sender LIKE ? ESCAPE '\\' OR subject LIKE ? ESCAPE '\\')");
      args.addAll(List.of(pattern, pattern, pattern, pattern));
    });
    before.ifPresent(position -> {
      conditions.add("(event_time < ? OR (event_time = ? AND id < ?))");
      args.addAll(List.of(position.time(), position.time(), position.id()));
    });
    // The limit is the last placeholder, so it is added after every condition; 0 becomes 1 and
    // 5000 becomes 1000.
    args.add(Math.clamp(limit, 1, MAX_LIMIT));
    final var where = conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    return jdbc.query("SELECT " + COLUMNS + " FROM message_events" + where
        + " ORDER BY event_time DESC, id DESC LIMIT ?", (rs, row) -> item(rs), args.toArray());
  }

  public Optional<EventDetail> event(final long id) {
    if (!milterDatabaseExists()) {
      return Optional.empty();
    }
    // An unknown id gives an empty Optional, and the trace is read only when a row exists.
    return jdbc.query("SELECT " + COLUMNS + " FROM message_events WHERE id = ?",
        (rs, row) -> item(rs), id).stream().findFirst()
        .map(item -> new EventDetail(item, trace(id)));
  }

  /** One saved body ({@code before} picks the before body, otherwise the after body). */
  public Optional<byte[]> body(final long id, final boolean before) {
    if (!milterDatabaseExists()) {
      return Optional.empty();
    }
    // The column name comes only from these two constants, never from the caller.
    final var column = before ? "body_before_ref" : "body_after_ref";
    return jdbc.query("SELECT " + column + " FROM message_events WHERE id = ?",
            (rs, row) -> Optional.ofNullable(rs.getString(1)), id).stream()
        .findFirst().flatMap(ref -> ref).filter(ref -> !ref.isBlank())
        .flatMap(this::readBody);
  }

  /**
   * The body ref is a path below the logs directory — normalized and checked, so that nothing
   * outside that directory is handed out.
   */
  private Optional<byte[]> readBody(final String relativeRef) {
    final var base = paths.logsDir().toAbsolutePath().normalize();
    // A ref such as ../x normalizes to a path outside base and is refused, as is a missing file or
    // a directory.
    final var file = base.resolve(relativeRef).normalize();
    if (!file.startsWith(base) || !Files.isRegularFile(file)) {
      return Optional.empty();
    }
    try {
      return Optional.of(Files.readAllBytes(file));
    } catch (IOException ex) {
      log.warn("Cannot read message body {}: {}", file, ex.getMessage());
      return Optional.empty();
    }
  }

  private String trace(final long id) {
    // No trace row, or a null trace_text, gives an empty string.
    return jdbc.query("SELECT trace_text FROM message_event_trace WHERE event_id = ?",
            (rs, row) -> Optional.ofNullable(rs.getString(1)).orElse(""), id).stream()
        .findFirst().orElse("");
  }

  private boolean milterDatabaseExists() {
    return Files.isRegularFile(paths.milterDatabase());
  }

  private static EventItem item(final ResultSet rs) throws SQLException {
    return new EventItem(rs.getLong("id"), rs.getLong("event_time"), rs.getString("type"),
        rs.getString("msh_id"), rs.getString("queue_id"), rs.getLong("process_time_ms"),
        rs.getString("status"), rs.getString("sender"), rs.getString("recipients"),
        rs.getString("subject"), hasText(rs.getString("body_before_ref")),
        hasText(rs.getString("body_after_ref")));
  }

  private static boolean hasText(final String value) {
    return Objects.nonNull(value) && !value.isBlank();
  }

  private static String escapeLike(final String value) {
    // The backslash is escaped first, so the escapes added for % and _ are not doubled: 50%_a
    // becomes 50\%\_a and is matched literally with ESCAPE '\'.
    return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }

}
