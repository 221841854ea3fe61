package msh.zr.web.node;

import java.time.Clock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.node.RemoteThresholdValue;
import msh.zr.core.node.RemoteThresholdValues;
import msh.zr.core.node.ThresholdValue;
import msh.zr.core.node.ThresholdValues;
import msh.zr.web.entity.web.NodeEntity;
import msh.zr.web.repository.web.NodeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Service;

/**
 * Shares the loop-protection counts between the servers. A background thread reads the
 * counts of all stored servers and relays to each server the counts of all other
 * servers.
 *
 * <p>A count is relayed only while it still counts ({@link ThresholdValue#countsAt(long)}).
 *
 * <p>Like {@link NodeSyncService}, the state is only kept in memory.
 */
@Service
@Slf4j
public class ThresholdExchangeService implements SmartLifecycle {

	/** One page of counts requested from a server. */
	static final int PAGE_SIZE = 1000;

	/** One round reads at most this many pages per server. */
	static final int MAX_PAGES = 20;

	/** Counts relayed to one server in one request. */
	static final int RELAY_CHUNK = 5000;

	/** Per server bound of the relay queue; the oldest counts are dropped beyond it. */
	static final int MAX_PENDING = 50_000;

	/**
	 * cursors, pending and dropped are plain HashMaps; they are only touched inside a round, which
	 * holds roundLock.
	 */
	private final NodeRepository nodes;
	private final NodeConnector connector;
	private final long intervalSeconds;
	private final Clock clock;

	/** The read position per server. */
	private final Map<String, Position> cursors = new HashMap<>();

	/** The counts of the other servers still to be relayed, per target server. */
	private final Map<String, Deque<RemoteThresholdValue>> pending = new HashMap<>();

	/** Counts dropped from a full queue since the last warning, per target server. */
	private final Map<String, Integer> dropped = new HashMap<>();

	/**
	 * Read by state() and changed by forget from other threads.
	 */
	private final Map<String, ThresholdShareState> states = new ConcurrentHashMap<>();

	/** The cursor and the log a server reported with its last page. */
	private record Position(long cursor, String log) {
		/**
		 * Cursor 0 and an empty log: a server is read from the beginning.
		 */
		static final Position START = new Position(0, "");
	}

	/** Keeps exchange rounds from overlapping, see {@link #exchangeAll()}. */
	private final Object roundLock = new Object();

	/**
	 * Volatile because state() reads it outside roundLock.
	 */
	private volatile ThresholdShareState.Phase mode = ThresholdShareState.Phase.SINGLE;
	private ScheduledExecutorService executor;

	@Autowired
	public ThresholdExchangeService(NodeRepository nodes, NodeConnector connector,
			@Value("${msh.zr.thresholds.sync-interval-seconds:10}") long intervalSeconds) {
		this(nodes, connector, intervalSeconds, Clock.systemUTC());
	}

	ThresholdExchangeService(NodeRepository nodes, NodeConnector connector, long intervalSeconds, Clock clock) {
		this.nodes = nodes;
		this.connector = connector;
		this.intervalSeconds = intervalSeconds;
		this.clock = clock;
	}

	/** Whether counts are shared at all; an interval of zero or less switches sharing off. */
	public boolean isEnabled() {
		return intervalSeconds > 0;
	}

	/** The current sharing state of a server. */
	public ThresholdShareState state(String nodeId) {
		// non-sharing modes describe the cluster, not the server
		return mode == ThresholdShareState.Phase.SHARED
				? states.getOrDefault(nodeId, ThresholdShareState.of(ThresholdShareState.Phase.NOT_SHARED))
				: ThresholdShareState.of(mode);
	}

	/** Drops the in-memory state of a deleted server. */
	public void forget(String nodeId) {
		states.remove(nodeId);
	}

	/** Shares the counts between all stored servers once. Never throws. */
	public void exchangeAll() {
		// Serialises scheduled rounds with direct callers of exchangeAll.
		synchronized (roundLock) {
			exchangeRound();
		}
	}

	private void exchangeRound() {
		try {
			if (!isEnabled()) {
				// Reached only by direct callers, since start schedules no round when sharing is
				// off.
				reset(ThresholdShareState.Phase.OFF);
				return;
			}
			List<NodeEntity> servers = nodes.findAllByOrderByNameAsc();
			if (servers.size() < 2) {
				// nothing to share with fewer than two servers
				reset(ThresholdShareState.Phase.SINGLE);
				return;
			}
			// Set before pruning, so a following reset to SINGLE or OFF sees a mode change and
			// clears the collected data.
			mode = ThresholdShareState.Phase.SHARED;
			dropRemoved(servers.stream().map(NodeEntity::getId).collect(Collectors.toSet()));
			// One time for the whole round, so every target gets the same cut-off.
			long nowSeconds = clock.instant().getEpochSecond();
			HashMap<String, String> problems = new HashMap<>();
			// collect everything first so a round relays one cut of the data
			servers.forEach(server -> collect(server, servers, problems));
			// Relaying after collecting delivers a server's counts to the others in the same
			// round.
			servers.forEach(server -> relay(server, nowSeconds, problems));
			// Run last, so problems from collecting and relaying both count.
			servers.forEach(server -> updateState(server, problems));
			warnAboutDropped(servers);
		} catch (RuntimeException ex) {
			log.warn("Sharing the loop-protection counts failed", ex);
		}
	}

	/** Reads one server's counts and queues them for all other servers. */
	private void collect(NodeEntity server, List<NodeEntity> servers, Map<String, String> problems) {
		try (NodeClient client = open(server)) {
			Position position = cursors.getOrDefault(server.getId(), Position.START);
			String source = source(server);
			// At most MAX_PAGES × PAGE_SIZE = 20 000 counts per server per round; the rest is read
			// from the stored cursor next round.
			for (int page = 0; page < MAX_PAGES; page++) {
				ThresholdValues batch = client.thresholds(position.cursor(), PAGE_SIZE, position.log());
				batch.values().stream().map(value -> new RemoteThresholdValue(source, value))
						.forEach(value -> servers.stream()
								.filter(other -> !other.getId().equals(server.getId()))
								.forEach(other -> enqueue(other.getId(), value)));
				// the position is stored only after the values of its page are queued
				position = new Position(batch.cursor(), Optional.ofNullable(batch.log()).orElse(""));
				// If a later page fails, pages already queued are not read again.
				cursors.put(server.getId(), position);
				if (!batch.more()) {
					return;
				}
			}
		} catch (NodeException | RuntimeException ex) {
			problems.put(server.getId(), "Cannot collect the counts: " + message(ex));
		}
	}

	/** The origin of a server's counts: its certificate fingerprint, or its id when it has none. */
	static String source(NodeEntity server) {
		// A null or blank fingerprint falls back to the id.
		return Optional.ofNullable(server.getCertificateFingerprint()).filter(fingerprint -> !fingerprint.isBlank())
				.orElseGet(server::getId);
	}

	/** Sends one server's queued counts of the other servers; an error keeps the unsent ones queued. */
	private void relay(NodeEntity server, long nowSeconds, Map<String, String> problems) {
		// A server without a queue gets a throwaway empty deque; nothing is stored for it.
		Deque<RemoteThresholdValue> queue = pending.getOrDefault(server.getId(), new ArrayDeque<>());
		// counts whose window ended while waiting are not worth sending
		queue.removeIf(value -> !value.value().countsAt(nowSeconds));
		if (queue.isEmpty()) {
			return;
		}
		try (NodeClient client = open(server)) {
			while (!queue.isEmpty()) {
				// taken off the queue only after the request succeeded
				ArrayList<RemoteThresholdValue> chunk = new ArrayList<>();
				// For example, 12 000 queued counts go out as requests of 5000, 5000 and 2000.
				queue.stream().limit(RELAY_CHUNK).forEach(chunk::add);
				client.pushRemoteThresholds(new RemoteThresholdValues(chunk));
				// Removes from the head exactly as many as were sent; nothing else touches the
				// queue during the round.
				chunk.forEach(sent -> queue.pollFirst());
			}
		} catch (NodeException | RuntimeException ex) {
			// Joined with a problem from collecting the same server's counts.
			problems.merge(server.getId(), "Cannot send the counts of the other servers: " + message(ex),
					(first, second) -> first + " " + second);
		}
	}

	private static String message(Exception ex) {
		return Optional.ofNullable(ex.getMessage()).orElse(ex.getClass().getSimpleName());
	}

	/**
	 * Records the sharing state of one server after a round; a new problem is warned
	 * about, and a recovery is logged.
	 */
	private void updateState(NodeEntity server, Map<String, String> problems) {
		ThresholdShareState previous = states.getOrDefault(server.getId(),
				ThresholdShareState.of(ThresholdShareState.Phase.NOT_SHARED));
		Optional<String> problem = Optional.ofNullable(problems.get(server.getId()));
		// notShared keeps the last successful share time.
		states.put(server.getId(), problem.map(previous::notShared)
				.orElseGet(() -> previous.shared(clock.instant())));
		// Warned only when the server newly fails or the message changes.
		if (problem.isPresent() && (previous.phase() != ThresholdShareState.Phase.NOT_SHARED
				|| !previous.message().equals(problem.get()))) {
			log.warn("Server {}: loop-protection counts not shared: {}", server.getName(), problem.get());
		} else if (problem.isEmpty() && previous.phase() == ThresholdShareState.Phase.NOT_SHARED
				&& previous.lastShared().isPresent()) {
			// the very first successful round stays silent - the recovery line reports a
			// recovery, not the start of normal operation
			log.info("Server {}: loop-protection counts shared again", server.getName());
		}
	}

	private void enqueue(String target, RemoteThresholdValue value) {
		Deque<RemoteThresholdValue> queue = pending.computeIfAbsent(target, id -> new ArrayDeque<>());
		queue.addLast(value);
		// The oldest counts go first. For example, 50 001 queued counts drop one and record 1.
		while (queue.size() > MAX_PENDING) {
			queue.pollFirst();
			dropped.merge(target, 1, Integer::sum);
		}
	}

	/** Warns once per round about the counts dropped from full queues. */
	private void warnAboutDropped(List<NodeEntity> servers) {
		servers.stream().filter(server -> dropped.containsKey(server.getId()))
				.forEach(server -> log.warn(
						"Server {}: {} loop-protection values of the other servers dropped, the queue is full",
						server.getName(), dropped.get(server.getId())));
		// Cleared every round, so each warning reports the drops since the last one.
		dropped.clear();
	}

	/** Forgets the state of deleted servers. */
	private void dropRemoved(Set<String> ids) {
		cursors.keySet().retainAll(ids);
		pending.keySet().retainAll(ids);
		states.keySet().retainAll(ids);
	}

	/** Switches to a non-sharing mode and drops everything collected so far when the mode changes. */
	private void reset(ThresholdShareState.Phase newMode) {
		// A repeated mode keeps the cursors and queues. Leaving SHARED clears them, so sharing
		// later reads every server from the start.
		if (mode != newMode) {
			cursors.clear();
			pending.clear();
			states.clear();
		}
		// ThresholdShareState.of(mode) describes the mode cluster-wide, no map entries needed
		mode = newMode;
	}

	private NodeClient open(NodeEntity server) {
		return connector.open(server.getHost(), server.getPort(), server.getToken(),
				Optional.of(server.getCertificateFingerprint()).filter(value -> !value.isBlank()));
	}

	/** Whether the background exchange is running. */
	public synchronized boolean isRunning() {
		return Optional.ofNullable(executor).isPresent();
	}

	/** Starts the background exchange. */
	@Override
	public synchronized void start() {
		executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "threshold-exchange");
			thread.setDaemon(true);
			return thread;
		});
		// The executor is still created, so isRunning reports true while sharing is off.
		if (!isEnabled()) {
			// no round is scheduled; the state reports sharing as off for every server
			mode = ThresholdShareState.Phase.OFF;
			log.warn("Loop-protection counts are not shared between servers "
					+ "(sync interval {} s); every server counts alone", intervalSeconds);
			return;
		}
		// The first round runs after one full interval.
		executor.scheduleWithFixedDelay(this::exchangeAll, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
		log.info("Loop-protection counts are shared between servers every {} s", intervalSeconds);
	}

	/** Stops the background exchange. */
	@Override
	public synchronized void stop() {
		Optional.ofNullable(executor).ifPresent(ExecutorService::shutdownNow);
		executor = null;
	}
}
