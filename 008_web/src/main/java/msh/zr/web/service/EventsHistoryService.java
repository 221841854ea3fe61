package msh.zr.web.service;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.node.EventDetail;
import msh.zr.core.node.EventItem;
import msh.zr.core.node.EventPosition;
import msh.zr.web.entity.web.NodeEntity;
import msh.zr.web.node.NodeClient;
import msh.zr.web.node.NodeConnector;
import msh.zr.web.node.NodeException;
import msh.zr.web.repository.web.NodeRepository;
import msh.zr.web.views.events.MessageEventDetail;
import msh.zr.web.views.events.MessageEventItem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Searches and fetches events on all servers. Servers are asked in parallel;
 * requires Virtual Threads.
 */
@Service
@Slf4j
public class EventsHistoryService {

    /** Maximum number of events asked from a single server in one round. */
    public static final int LIMIT_PER_SERVER = 200;

    /** Upper limit for waiting on a server's answer. */
    static final Duration SERVER_TIMEOUT = Duration.ofSeconds(10);

    /** The list order: newest first, ties broken by server name, then by ID descending. */
    public static final Comparator<MessageEventItem> NEWEST_FIRST =
            Comparator.comparingLong(MessageEventItem::getEventMillis).reversed()
                    .thenComparing(MessageEventItem::getServerName)
                    .thenComparing(Comparator.comparing(MessageEventItem::getId).reversed());

    /** Event time format in the overview list. */
    private static final DateTimeFormatter EVENT_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final NodeRepository nodes;

    private final NodeConnector connector;

    private final ZoneId zone;

    private final Clock clock;

    private final Duration serverTimeout;

    @Autowired
    public EventsHistoryService(NodeRepository nodes, NodeConnector connector) {
        // The zone only formats event times; the clock only measures the page deadline.
        this(nodes, connector, ZoneId.systemDefault(), Clock.systemUTC());
    }

    /** A variant with a given zone and clock and the default server timeout. */
    EventsHistoryService(NodeRepository nodes, NodeConnector connector,
                         ZoneId zone, Clock clock) {
        this(nodes, connector, zone, clock, SERVER_TIMEOUT);
    }

    /** Creates an instance with a custom server timeout. */
    EventsHistoryService(NodeRepository nodes, NodeConnector connector,
                         ZoneId zone, Clock clock, Duration serverTimeout) {
        this.nodes = nodes;
        this.connector = connector;
        this.zone = zone;
        this.clock = clock;
        this.serverTimeout = serverTimeout;
    }

    /** A single page of a result list. */
    public record EventsPage(List<MessageEventItem> events,
                             List<String> problems,
                             Optional<OlderEvents> older) {
    }

    /**
     * State of historical search. {@code servers} holds the position at which each
     * server continues where it previously stopped.
     */
    public record OlderEvents(Optional<String> search, List<ServerPosition> servers) {
    }

    /**
     * A server continues from {@code after}, its oldest known event;
     * empty means the first selection without upper limit.
     */
    public record ServerPosition(String serverId, Optional<EventPosition> after) {
    }

    /** A server for the filter list. */
    public record EventServer(String id, String name) {
    }

    public List<EventServer> servers() {
        return nodes.findAllByOrderByNameAsc().stream()
                .map(node -> new EventServer(node.getId(), node.getName()))
                .toList();
    }

    /** A search on all servers or only on one of them. */
    public EventsPage search(String filter, Optional<String> serverId) {
        // An empty serverId keeps every server.
        List<Asking> asking = nodes.findAllByOrderByNameAsc().stream()
                .filter(node -> serverId.map(node.getId()::equals).orElse(true))
                .map(node -> new Asking(node, Optional.empty()))
                .toList();
        // A null or blank filter means no search text.
        return page(Optional.ofNullable(filter).map(String::trim)
                .filter(text -> !text.isEmpty()), asking);
    }

    /** Continuation of the search. */
    public EventsPage older(OlderEvents older) {
        // Collectors.toMap throws on a duplicate ID.
        Map<String, NodeEntity> known = nodes.findAllByOrderByNameAsc().stream()
                .collect(Collectors.toMap(NodeEntity::getId, Function.identity()));
        // Servers no longer known are dropped from the continuation without a problem entry.
        List<Asking> asking = older.servers().stream()
                .flatMap(server -> Optional.ofNullable(known.get(server.serverId()))
                        .map(node -> new Asking(node, server.after()))
                        .stream())
                .toList();
        return page(older.search(), asking);
    }

    /**
     * The complete detail of a single event, fetched in a virtual thread. Empty if the
     * server is unknown or does not have the event.
     */
    public Optional<MessageEventDetail> findDetail(String serverId, long id) throws NodeException {
        Optional<NodeEntity> server = nodes.findById(serverId);
        if (server.isEmpty()) {
            return Optional.empty();
        }
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            Future<Optional<MessageEventDetail>> answer =
                    executor.submit(() -> detail(server.get(), id));
            try {
                return answer.get(serverTimeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                answer.cancel(true);
                throw new NodeException(NodeException.Kind.OFFLINE, "%s did not answer within %d s."
                        .formatted(server.get().getName(), serverTimeout.toSeconds()));
            } catch (ExecutionException ex) {
                // A NodeException from the worker is rethrown unwrapped, keeping its kind and
                // message.
                if (ex.getCause() instanceof NodeException nodeException) {
                    throw nodeException;
                }
                throw new NodeException(NodeException.Kind.FAILED,
                        String.valueOf(ex.getCause()), ex);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that InterruptedException cleared.
                Thread.currentThread().interrupt();
                throw new NodeException(NodeException.Kind.FAILED, "Interrupted", ex);
            }
        }
    }

    /** The detail on the server in VT worker. */
    private Optional<MessageEventDetail> detail(NodeEntity server, long id) throws NodeException {
        try (NodeClient client = open(server)) {
            Optional<EventDetail> found = client.event(id);
            if (found.isEmpty()) {
                return Optional.empty();
            }

            EventItem event = found.get().event();

            // A body is fetched only when the event says it was stored.
            Optional<String> bodyBefore = event.bodyBefore()
                    ? body(client, id, true) : Optional.empty();
            Optional<String> bodyAfter = event.bodyAfter()
                    ? body(client, id, false) : Optional.empty();

            // A body counts as missing when it was stored but could not be fetched.
            return Optional.of(new MessageEventDetail(
                    item(server, event),
                    Optional.ofNullable(found.get().trace()).orElse(""),
                    bodyBefore.orElse(null),
                    event.bodyBefore() && bodyBefore.isEmpty(),
                    bodyAfter.orElse(null),
                    event.bodyAfter() && bodyAfter.isEmpty()));
        }
    }

    private record Asking(NodeEntity node, Optional<EventPosition> after) {
    }

    private record Answer(Asking asked, List<EventItem> events, int returned) {
        boolean full() {
            // Counts the events left after filtering by position, not what the server returned.
            return events.size() >= EventsHistoryService.LIMIT_PER_SERVER;
        }

        /**
         * @return whether the server ignored the asked position. Show a hint.
         */
        boolean positionIgnored() {
            // The server returned events, but all of them lay at or before the asked position.
            return asked.after().isPresent() && events.isEmpty() && returned > 0;
        }
    }

    private EventsPage page(Optional<String> search, List<Asking> asking) {
        ArrayList<Answer> answers = new ArrayList<>();
        ArrayList<String> problems = new ArrayList<>();
        ArrayList<ServerPosition> failed = new ArrayList<>();

        // Closing the executor waits for all submitted tasks; servers that timed out were
        // cancelled with interruption before that.
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            List<Map.Entry<Asking, Future<Answer>>> futures = asking.stream()
                    .map(asked -> Map.entry(asked, executor.submit(() -> events(asked, search))))
                    .toList();
            // One deadline for the whole page, taken after all servers were asked: each collect
            // waits only for what is left, so a page waits at most serverTimeout in total. With 10
            // s, a server answering after 7 s leaves 3 s for the others.
            long deadline = clock.millis() + serverTimeout.toMillis();
            futures.forEach(entry -> collect(entry.getKey().node(), entry.getValue(), deadline, problems)
                    .ifPresentOrElse(
                            answers::add,
                            () -> failed.add(new ServerPosition(
                                    entry.getKey().node().getId(), entry.getKey().after()))));
        }

        /*
         * Completeness line: the newest of the oldest events of all full answers.
         * Down to this time, the events of every server are completely known.
         */
        Optional<Long> complete = answers.stream()
                .filter(Answer::full)
                .map(answer -> answer.events().getLast().eventTime())
                .max(Comparator.naturalOrder());

        ArrayList<MessageEventItem> events = new ArrayList<>();
        // Servers without an answer keep their asked position, so the next page asks them again
        // from the same point.
        ArrayList<ServerPosition> continuing = new ArrayList<>(failed);

        answers.forEach(answer -> {
            /*
             * A server that ignores the position returns only events already shown;
             * continuing with it would never end.
             */
            if (answer.positionIgnored()) {
                // The server is left out of the continuation, so the next page does not ask it
                // again.
                problems.add("%s cannot load older messages; update it to this release."
                        .formatted(answer.asked().node().getName()));
                return;
            }

            // Events older than the completeness line are held back: a full server may still have
            // unfetched events in between. Server A full down to 12:00 and server B reaching 09:00
            // shows B only down to 12:00; the rest comes on the next page.
            List<EventItem> shown = answer.events().stream()
                    .filter(event -> complete.map(time -> event.eventTime() >= time).orElse(true))
                    .toList();
            shown.stream().map(event -> item(answer.asked().node(), event)).forEach(events::add);

            // A server continues while more events may exist (full answer) or some were held back;
            // a server that answered short with everything shown is finished and leaves the state.
            if (answer.full() || shown.size() < answer.events().size()) {
                // With nothing shown the old position is kept, so the next round asks the same
                // range again.
                Optional<EventPosition> after = shown.isEmpty()
                        ? answer.asked().after()
                        : Optional.of(EventPosition.of(shown.getLast()));
                continuing.add(new ServerPosition(answer.asked().node().getId(), after));
            }
        });

        // Answers arrive per server; only the merged list is put in overall order.
        events.sort(NEWEST_FIRST);

        Optional<OlderEvents> older = continuing.isEmpty()
                ? Optional.empty()
                : Optional.of(new OlderEvents(search, List.copyOf(continuing)));

        return new EventsPage(List.copyOf(events), List.copyOf(problems), older);
    }

    /** Find events on the server in VT worker. */
    private Answer events(Asking asked, Optional<String> search) throws NodeException {
        try (NodeClient client = open(asked.node())) {
            List<EventItem> returned = client.events(search, asked.after(), LIMIT_PER_SERVER);
            // Keep only events after the asked position, in case the server ignored it.
            List<EventItem> after = returned.stream()
                    .filter(event -> asked.after()
                            .map(position -> position.isAfter(event)).orElse(true))
                    .toList();
            return new Answer(asked, after, returned.size());
        }
    }

    /** Waits the remaining time of the current page for the server's answer. */
    private <T> Optional<T> collect(NodeEntity node, Future<T> answer,
                                    long deadline, List<String> problems) {
        try {
            // Once the deadline has passed, a zero wait still returns an answer that is already
            // done and throws TimeoutException for one that is not.
            return Optional.of(answer.get(Math.max(0,
                    deadline - clock.millis()), TimeUnit.MILLISECONDS));
        } catch (TimeoutException ex) {
            // Cancelling interrupts the virtual thread still talking to the server.
            answer.cancel(true);
            problems.add("%s did not answer within %d s.".formatted(
                    node.getName(), serverTimeout.toSeconds()));
        } catch (ExecutionException ex) {
            String message = ex.getCause() instanceof NodeException nodeException
                    ? nodeException.getMessage()
                    : String.valueOf(ex.getCause());
            log.debug("Events of server {}: {}", node.getName(), message, ex.getCause());
            problems.add("%s did not answer: %s".formatted(node.getName(), message));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            // The interrupt flag stays set, so every later collect of this page also ends here at
            // once.
            problems.add("%s was not asked.".formatted(node.getName()));
        }
        return Optional.empty();
    }

    /**
     * One body of an event. A failure of a single body does not fail the whole
     * detail. The header of the message remains; the body is marked as missing.
     */
    private static Optional<String> body(NodeClient client, long id, boolean before) {
        try {
            return client.eventBody(id, before)
                    .map(bytes -> new String(bytes, StandardCharsets.ISO_8859_1));
        } catch (NodeException ex) {
            log.debug("Stored message {} of event {}: {}",
                    before ? "before" : "after", id, ex.getMessage());
            return Optional.empty();
        }
    }

    private MessageEventItem item(NodeEntity node, EventItem event) {
        return new MessageEventItem(
                node.getId(), node.getName(), event.id(),
                event.eventTime(),
                EVENT_TIME.format(Instant.ofEpochMilli(event.eventTime()).atZone(zone)),
                event.type(), event.mshId(), event.queueId(),
                (int) Math.min(Integer.MAX_VALUE, Math.max(0, event.processTimeMs())),
                event.status(), event.sender(), event.recipients(), event.subject());
    }

    private NodeClient open(NodeEntity node) {
        // A blank fingerprint means none is given; Optional.of requires the fingerprint to be
        // non-null.
        return connector.open(node.getHost(), node.getPort(), node.getToken(),
                Optional.of(node.getCertificateFingerprint()).filter(value -> !value.isBlank()));
    }
}
