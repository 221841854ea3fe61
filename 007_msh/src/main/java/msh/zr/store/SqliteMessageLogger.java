package msh.zr.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.log.MessageLogDto;
import msh.app.lib.log.MessageTextLogCreator;
import msh.app.lib.log.iface.EnumProcessingTraceType;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.log.iface.IMessageTraceEntry;
import msh.lib.base.IntervalUnitType;
import msh.lib.base.SearchPatternType;
import msh.lib.base.Throttler;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

/**
 * Per-message processing log: one {@code message_events} row per processed mail
 * ({@code event_time}, time-to-process, type, ids, sender, recipients, subject)
 * carrying the {@code MessageTextLogCreator} text as a 1:1
 * {@code message_event_trace} row, plus optional before/after EML body files under
 * {@code <logs-dir>/message-events/<yyyy-MM-dd>/}.
 * <p>
 * A time-based trigger prunes rows (with their trace and body files) older than the
 * configured retention, at most once per {@link #PRUNE_INTERVAL_MINUTES}.
 * <p>
 * Honours the {@code DiagnosticLogsConfig}: global diagnostics enable,
 * sender / subject filter, store-only-errors and dump-messages.
 */
@Slf4j
@RequiredArgsConstructor
public class SqliteMessageLogger implements IMessageLogger {
    /**
     * Minutes between stale-log prunes. The throttler evaluates the elapsed wall-clock
     * time against this interval, so the actual cadence is approximately — but not
     * exactly — every N minutes.
     */
    private final static int PRUNE_INTERVAL_MINUTES = 5;
    /**
     * Stored refs embed this segment, so rows written before a change to it still resolve against
     * logsBaseDir.
     */
    private final static String BODIES_SUBDIR = "message-events";
    /** Subject token that, combined with the sender check, marks a message for dumping. */
    private final static String SUBJECT_DUMP_TOKEN = "MSH";

    /**
     * Placeholder order must match the setX indices in insertEvent. event_time holds epoch
     * milliseconds, which the prune cutoff is compared against.
     */
    private final static String INSERT_EVENT = "INSERT INTO message_events"
            + " (event_time, type, msh_id, queue_id, process_time_ms, status,"
            + " sender, recipients, subject, body_before_ref, body_after_ref)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private final static String INSERT_TRACE = "INSERT INTO message_event_trace (event_id, trace_text)"
            + " VALUES (?, ?)";

    private final DataSource dataSource;
    /**
     * Body refs stored in the table are relative to this directory, and both writing and deleting
     * resolve against it.
     */
    private final Path logsBaseDir;
    /** Triggers the rate-limited pruning of stale rows in {@link #flush}. */
    private final Throttler pruneThrottler = new Throttler(() -> System.currentTimeMillis() / 1000,
            PRUNE_INTERVAL_MINUTES, IntervalUnitType.MINUTE);

    /**
     * These defaults hold until configure is called: diagnostics on, no filters, no dumps, 24-hour
     * retention.
     */
    private boolean diagnosticsEnabled = true;
    private boolean storeOnlyErrors = false;
    private boolean filterBySenderEmail = false;
    private String filterSenderEmail = "";
    private boolean filterBySubjectWord = false;
    private String filterSubjectWord = "";
    private boolean dumpMessagesEnabled = false;
    /**
     * Retention in hours. The prune multiplies by 3600000L, so 24 gives a cutoff 86,400,000 ms
     * back, and the long literal keeps the product in long arithmetic.
     */
    private int logsOld = 24;

    @Override
    public void configure(DiagnosticLogsConfig diagnosticLogsConfig) {
        this.diagnosticsEnabled = diagnosticLogsConfig.isDiagnosticsEnabled();
        this.storeOnlyErrors = diagnosticLogsConfig.isStoreOnlyErrors();
        this.filterBySenderEmail = diagnosticLogsConfig.isFilterBySenderEmail();
        this.filterSenderEmail = diagnosticLogsConfig.getFilterSenderEmail();
        this.filterBySubjectWord = diagnosticLogsConfig.isFilterBySubjectWord();
        this.filterSubjectWord = diagnosticLogsConfig.getFilterSubjectWord();
        this.dumpMessagesEnabled = diagnosticLogsConfig.isDumpMessagesEnabled();
        this.logsOld = diagnosticLogsConfig.getLogsOld();
    }

    @Override
    public void flush(IContext context, MilterHandlerStatus milterHandlerStatus, MessageLogDto messageLogDto,
            IMessageProcessingTrace messageProcessingTrace, Message message) {
        // Pruning is triggered only from flush, so with diagnostics off no stale rows or body
        // files are removed either.
        if (!this.diagnosticsEnabled) {
            return;
        }

        // The type is computed before the filters because storeOnlyErrors lets erro and warn rows
        // bypass them.
        String type = type(messageProcessingTrace);
        if (skip(type, messageLogDto)) {
            return;
        }

        String bodyBeforeRef = null;
        String bodyAfterRef = null;
        // Bodies are written before the row so that their refs can go into the same insert.
        if (shouldPersistBody(messageLogDto)) {
            String token = fileToken(messageLogDto);
            // The dto may be null here, and shouldPersistBody tolerates that through the
            // accessors. A null before-MIME yields a null ref.
            bodyBeforeRef = this.writeBody(token, "before", Objects.isNull(messageLogDto) ? null : messageLogDto.mime());
            bodyAfterRef = this.writeBody(token, "after", MessageLogDto.mimeOf(message));
        }

        String traceText = this.renderTrace(milterHandlerStatus, messageLogDto, messageProcessingTrace);

        // Insert and prune share one connection. An insert failure skips the prune. The
        // SQLException is only logged, so a failed log write never reaches the caller.
        try (Connection connection = this.dataSource.getConnection()) {
            this.insertEvent(connection, type, milterHandlerStatus, messageLogDto, messageProcessingTrace, traceText,
                    bodyBeforeRef, bodyAfterRef);
            this.pruneOldEvents(connection);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Renders the per-message processing log text through
     * {@link MessageTextLogCreator}. Returns {@code null} when there is nothing to
     * render (no status, dto or trace), in which case no
     * {@code message_event_trace} row is written.
     */
    private String renderTrace(MilterHandlerStatus status, MessageLogDto dto,
            IMessageProcessingTrace trace) {
        // Any missing piece still leaves the message_events row written, just without a trace row.
        if (Objects.isNull(status) || Objects.isNull(dto) || Objects.isNull(trace)) {
            return null;
        }
        MessageTextLogCreator creator = new MessageTextLogCreator(null);
        creator.proceed(status, dto, trace);
        return creator.getText();
    }

    private void insertEvent(Connection connection, String type, MilterHandlerStatus milterHandlerStatus,
            MessageLogDto messageLogDto, IMessageProcessingTrace messageProcessingTrace,
            String traceText, String bodyBeforeRef, String bodyAfterRef) throws SQLException {
        // The caller's auto-commit mode is saved and restored. Event and trace rows commit or roll
        // back together.
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            long eventId;
            try (PreparedStatement statement = connection.prepareStatement(INSERT_EVENT,
                    Statement.RETURN_GENERATED_KEYS)) {
                statement.setLong(1, System.currentTimeMillis());
                statement.setString(2, type);
                statement.setString(3, this.mshId(messageLogDto));
                statement.setString(4, this.queueId(messageLogDto));
                statement.setInt(5, this.processTimeMs(messageProcessingTrace));
                statement.setString(6, this.status(milterHandlerStatus));
                statement.setString(7, this.sender(messageLogDto));
                statement.setString(8, this.recipients(messageLogDto));
                statement.setString(9, this.subject(messageLogDto));
                statement.setString(10, bodyBeforeRef);
                statement.setString(11, bodyAfterRef);
                statement.executeUpdate();
                // The generated key of the event row becomes the trace row's event_id.
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    eventId = keys.getLong(1);
                }
            }

            insertTrace(connection, eventId, traceText);

            connection.commit();
        } catch (SQLException e) {
            // Rolling back drops the event row when the trace insert fails, so no event is left
            // half-written.
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    private void insertTrace(Connection connection, long eventId, String traceText) throws SQLException {
        if (Objects.isNull(traceText)) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(INSERT_TRACE)) {
            statement.setLong(1, eventId);
            statement.setString(2, traceText);
            statement.executeUpdate();
        }
    }

    /**
     * Deletes message events (and their traces) older than {@code logsOld} hours, and
     * removes the associated body files. Cheap to invoke after each insert because the
     * pruning runs at most once per {@link #PRUNE_INTERVAL_MINUTES}.
     */
    private void pruneOldEvents(Connection connection) throws SQLException {
        if (!this.pruneThrottler.get()) {
            return;
        }
        // For example, logsOld = 24 and now = 100,000,000 ms gives a cutoff of 13,600,000 ms. Rows
        // strictly older than it go.
        long cutoff = System.currentTimeMillis() - logsOld * 3600000L;

        // Refs are collected before the rows are deleted, since they cannot be read afterwards.
        // Each row adds two entries, and either may be null.
        ArrayList<String> staleRefs = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT body_before_ref, body_after_ref FROM message_events WHERE event_time < ?")) {
            statement.setLong(1, cutoff);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    staleRefs.add(rs.getString(1));
                    staleRefs.add(rs.getString(2));
                }
            }
        }

        // The trace is a 1:1 dependent row: remove it together with its event.
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM message_event_trace WHERE event_id IN"
                        + " (SELECT id FROM message_events WHERE event_time < ?)")) {
            statement.setLong(1, cutoff);
            statement.executeUpdate();
        }

        // Events are deleted after their traces because the trace delete selects the ids by
        // event_time from message_events. Reversing the order would leave the traces behind.
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM message_events WHERE event_time < ?")) {
            statement.setLong(1, cutoff);
            int removed = statement.executeUpdate();
            if (removed > 0) {
                log.debug("Pruned {} message_events row(s) older than {} hour(s)", removed, logsOld);
            }
        }

        // Files are removed only after both deletes succeed. An SQLException above leaves them on
        // disk.
        staleRefs.stream()
                .filter(Objects::nonNull)
                .forEach(this::deleteBodyFile);
    }

    /**
     * A failure on one file is logged and does not stop the deletion of the rest.
     */
    private void deleteBodyFile(String relativeRef) {
        try {
            Files.deleteIfExists(this.logsBaseDir.resolve(relativeRef));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Writes one EML body to {@code <logs-dir>/message-events/<yyyy-MM-dd>/<token>-<suffix>.eml}
     * and returns the relative reference stored in {@code body_*_ref}. Missing or empty
     * MIME, or a write failure, yields {@code null}.
     */
    private String writeBody(String token, String suffix, byte[] mime) {
        // Returning null leaves the body_*_ref column NULL, and the prune filters those out.
        if (Objects.isNull(mime) || mime.length == 0) {
            return null;
        }
        // The folder date comes from the system default zone at write time. The full ref is
        // stored, so pruning does not depend on it.
        String date = LocalDate.now().toString();
        String fileName = token + "-" + suffix + ".eml";
        String relativeRef = BODIES_SUBDIR + "/" + date + "/" + fileName;
        try {
            Path target = this.logsBaseDir.resolve(BODIES_SUBDIR).resolve(date).resolve(fileName);
            Files.createDirectories(target.getParent());
            // Files.write truncates an existing file, so the same token twice on one day
            // overwrites the earlier body, and both rows then reference one file.
            Files.write(target, mime);
            return relativeRef;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Picks a filesystem-safe token that joins the two body files for the same
     * message by name. Prefers the MSH-id, falls back to the queue-id,
     * and finally a random UUID if neither is available.
     */
    private String fileToken(MessageLogDto messageLogDto) {
        // The accessors return "" instead of null, so isBlank is safe here.
        String token = this.mshId(messageLogDto);
        if (token.isBlank()) {
            token = this.queueId(messageLogDto);
        }
        if (token.isBlank()) {
            token = UUID.randomUUID().toString();
        }
        // Every character outside letters, digits, '.', '_' and '-' becomes '_'. For example,
        // "<abc@host>" becomes "_abc_host_", which keeps '/' out of the file name.
        return token.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    // ---- filters ----

    private boolean skip(String type, MessageLogDto messageLogDto) {
        // With storeOnlyErrors set, erro and warn rows bypass the sender and subject filters.
        boolean forcedByError = this.storeOnlyErrors && (type.equals("erro") || type.equals("warn"));
        if (forcedByError) {
            return false;
        }
        // A null dto or sender is matched as "", so an enabled sender filter then compares against
        // the empty string.
        if (this.filterBySenderEmail && !RegexHelper.match(SearchPatternType.EXACT, this.sender(messageLogDto), this.filterSenderEmail)) {
            return true;
        }
        return this.filterBySubjectWord && !RegexHelper.match(SearchPatternType.EXACT, this.subject(messageLogDto), this.filterSubjectWord, true);
    }

    private boolean shouldPersistBody(MessageLogDto messageLogDto) {
        if (!this.dumpMessagesEnabled) {
            return false;
        }
        // dumpMessagesEnabled alone never dumps. The sender filter must be on and match, and the
        // subject must also match SUBJECT_DUMP_TOKEN.
        if (this.filterBySenderEmail && RegexHelper.match(SearchPatternType.EXACT, this.sender(messageLogDto), this.filterSenderEmail)) {
            return RegexHelper.match(SearchPatternType.EXACT, this.subject(messageLogDto), SUBJECT_DUMP_TOKEN, true);
        }
        return false;
    }

    // ---- field accessors with null safety ----

    private int processTimeMs(IMessageProcessingTrace trace) {
        // 0 is stored when there are no entries or either end has no date.
        if (Objects.isNull(trace) || Objects.isNull(trace.getEntries()) || trace.getEntries().isEmpty()) {
            return 0;
        }
        List<IMessageTraceEntry> entries = trace.getEntries();
        Date firstTime = entries.get(0).getDate();
        Date lastTime = entries.get(entries.size() - 1).getDate();
        if (Objects.isNull(firstTime) || Objects.isNull(lastTime)) {
            return 0;
        }
        // Elapsed milliseconds from the first to the last entry in list order. For example,
        // entries at 10:00:00.200 and 10:00:01.700 give 1500.
        return (int) (lastTime.getTime() - firstTime.getTime());
    }

    private String mshId(MessageLogDto messageLogDto) {
        // These accessors map null to "", so the columns get empty strings rather than NULL, and
        // the regex and isBlank callers need no null checks.
        return Objects.isNull(messageLogDto) || Objects.isNull(messageLogDto.messageId()) ? "" : messageLogDto.messageId();
    }

    private String queueId(MessageLogDto messageLogDto) {
        return Objects.isNull(messageLogDto) || Objects.isNull(messageLogDto.queueId()) ? "" : messageLogDto.queueId();
    }

    private String sender(MessageLogDto messageLogDto) {
        return Objects.isNull(messageLogDto) || Objects.isNull(messageLogDto.from()) ? "" : messageLogDto.from();
    }

    private String recipients(MessageLogDto messageLogDto) {
        return Objects.isNull(messageLogDto) || Objects.isNull(messageLogDto.to()) ? "" : messageLogDto.to();
    }

    private String subject(MessageLogDto messageLogDto) {
        return Objects.isNull(messageLogDto) || Objects.isNull(messageLogDto.subject()) ? "" : messageLogDto.subject();
    }

    private String status(MilterHandlerStatus milterHandlerStatus) {
        return Objects.isNull(milterHandlerStatus) || Objects.isNull(milterHandlerStatus.getType())
                ? ""
                : milterHandlerStatus.getType().toString();
    }

    /**
     * Maps the trace's processing-stage entries to a short type token used in the
     * {@code type} column. Returns {@code erro} for any exception entry,
     * {@code warn} for any warning entry, otherwise {@code info}.
     */
    private String type(IMessageProcessingTrace trace) {
        // Precedence: any exception entry beats any warning entry, which beats info.
        if (Objects.isNull(trace) || Objects.isNull(trace.getEntries())) {
            return "info";
        }
        Set<EnumProcessingTraceType> types = trace.getEntries()
                .stream()
                .map(IMessageTraceEntry::getType)
                .collect(Collectors.toSet());
        if (types.contains(EnumProcessingTraceType.exception)) {
            return "erro";
        }
        if (types.contains(EnumProcessingTraceType.warning)) {
            return "warn";
        }
        return "info";
    }
}
