package msh.zr.web.node;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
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

import msh.zr.core.ZrPaths;
import msh.zr.core.node.LicenseFiles;
import msh.zr.core.node.NodeStatus;
import msh.zr.core.node.SettingsVersion;
import msh.zr.core.node.SnapshotResult;
import msh.zr.web.entity.web.NodeEntity;
import msh.zr.web.repository.web.NodeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Keeps the remote servers in sync with the settings of this server. A background
 * thread contacts every stored server at a fixed interval, reads its status, sends the
 * license files when the two differ, and sends the settings snapshot whenever its
 * settings version differs from the one of this server.
 *
 * <p>The per-server status is only kept in memory.
 */
@Service
@Slf4j
public class NodeSyncService implements SmartLifecycle {

	/** The payload of a failed settings push and its failure. */
	private record FailedPush(SettingsVersion master, Optional<SettingsVersion> nodeSettings,
			Optional<String> nodeRelease, NodeState failed, Instant at) {
	}

	/** A failed settings push with an unchanged payload is not tried again this long. */
	static final Duration RETRY_FAILED_PUSH = Duration.ofMinutes(10);

	/**
	 * Appended to the message of a held-back failed push. requestSync clears the remembered
	 * failures, so a requested round tries again at once.
	 */
	static final String NOT_SENT_AGAIN = " Not sent again until the settings or the server change; "
			+ "Sync Now tries again.";

	/** The release version a server reports, or empty when its status is unknown. */
	private static Optional<String> release(NodeState contacted) {
		// Two unknown releases compare equal, so an unknown status alone does not make a held-back
		// push retryable.
		return contacted.status().map(NodeStatus::version);
	}

	private final NodeRepository repository;
	private final NodeConnector connector;
	private final MasterSnapshot snapshots;
	private final LocalServerRegistration localServer;
	private final String installDir;
	private final long intervalSeconds;
	private final Clock clock;

	/**
	 * Written by the worker thread, but read, cleared or pruned from the calling threads of
	 * state(), requestSync and forget.
	 */
	private final Map<String, NodeState> states = new ConcurrentHashMap<>();

	/**
	 * The failed settings pushes per server, with the master settings version, the node
	 * settings version and the node release they were made with. Tried again when the
	 * payload changes or after {@link #RETRY_FAILED_PUSH}.
	 */
	private final Map<String, FailedPush> failedPushes = new ConcurrentHashMap<>();

	/**
	 * Keeps rounds from overlapping: one round could otherwise delete the snapshot file that another
	 * is sending, push to a server that is still applying the other's snapshot, or register the
	 * server of this host twice.
	 */
	private final Object roundLock = new Object();

	/**
	 * Null while stopped. startRound and isRunning test for null instead of tracking a separate
	 * flag.
	 */
	private ScheduledExecutorService executor;

	@Autowired
	public NodeSyncService(NodeRepository repository, NodeConnector connector, MasterSnapshot snapshots,
			LocalServerRegistration localServer, @Value("${msh.zr.install.dir:.}") String installDir,
			@Value("${msh.zr.nodes.sync-interval-seconds:10}") long intervalSeconds) {
		// The package-private constructor lets the caller supply the clock that stamps contact
		// times and retry windows.
		this(repository, connector, snapshots, localServer, installDir, intervalSeconds, Clock.systemUTC());
	}

	NodeSyncService(NodeRepository repository, NodeConnector connector, MasterSnapshot snapshots,
			LocalServerRegistration localServer, String installDir, long intervalSeconds, Clock clock) {
		this.repository = repository;
		this.connector = connector;
		this.snapshots = snapshots;
		this.localServer = localServer;
		this.installDir = installDir;
		this.intervalSeconds = intervalSeconds;
		this.clock = clock;
	}

	/** The last known state of a server, {@code CHECKING} until the first round finished. */
	public NodeState state(String nodeId) {
		// The CHECKING default is returned but not stored.
		return states.getOrDefault(nodeId, NodeState.checking());
	}

	/** Starts a synchronisation round for all servers now, after the current transaction committed. */
	public void requestSync() {
		// a requested sync makes every failed settings push retryable
		failedPushes.clear();
		// Inside a transaction the round starts only after commit, so the worker reads the
		// committed rows. A rollback starts no round, but the failed pushes are already cleared.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				@Override
				public void afterCommit() {
					startRound();
				}
			});
		} else {
			startRound();
		}
	}

	/** Queues a synchronisation round of all servers on the worker thread. */
	private synchronized void startRound() {
		// Does nothing while stopped. On the single worker thread the round queues behind a
		// running one, so rounds never overlap.
		Optional.ofNullable(executor).ifPresent(running -> running.execute(this::syncAll));
	}

	/** Drops the in-memory state of a deleted server. */
	public void forget(String nodeId) {
		states.remove(nodeId);
		failedPushes.remove(nodeId);
	}

	/** Synchronises all stored servers once; a round started meanwhile waits for this one. */
	public void syncAll() {
		synchronized (roundLock) {
			syncRound();
		}
	}

	private void syncRound() {
		try {
			// A failed registration is only logged; the stored servers are still synchronised.
			localServer.registerIfNeeded();
		} catch (RuntimeException ex) {
			log.warn("Adding the server of this host failed", ex);
		}
		try {
			List<NodeEntity> nodes = repository.findAllByOrderByNameAsc();
			Set<String> ids = nodes.stream().map(NodeEntity::getId).collect(Collectors.toSet());
			// Drops entries of servers deleted without a call to forget, so both maps hold only
			// stored ids.
			states.keySet().retainAll(ids);
			failedPushes.keySet().retainAll(ids);
			// sync never throws, so one failing server does not stop the rest of the round.
			nodes.forEach(this::sync);
		} catch (RuntimeException ex) {
			log.warn("Synchronising the servers failed", ex);
		}
	}

	/** Contacts one server and updates its state. Never throws. */
	void sync(NodeEntity node) {
		// Read before this call writes a new state; used to detect phase changes and an unchanged
		// release.
		NodeState previous = state(node.getId());
		try (NodeClient client = connector.open(node.getHost(), node.getPort(), node.getToken(),
				Optional.of(node.getCertificateFingerprint()).filter(fingerprint -> !fingerprint.isBlank()))) {
			NodeStatus status = client.status();
			// Pinned only after status() succeeded.
			pinOnFirstContact(node, client);
			NodeState contacted = contacted(status);
			// Stored before any push, so state() shows the fresh status while the license and
			// snapshot are sent.
			states.put(node.getId(), contacted);
			if (pushLicenseIfDifferent(node, client, status)) {
				// read again, so the state shows the license just sent
				contacted = contacted(client.status());
			}
			if (previous.phase() == NodeState.Phase.VERSION_MISMATCH
					&& previous.status().map(NodeStatus::version)
							.equals(Optional.ofNullable(status.version()))) {
				// the release of the server did not change, so the mismatch stays and
				// nothing is sent
				states.put(node.getId(), contacted.with(NodeState.Phase.VERSION_MISMATCH,
						previous.message()));
				return;
			}
			states.put(node.getId(), pushSnapshotIfBehind(node, client, contacted));
		} catch (NodeException ex) {
			// warned only when the phase changes, so a lasting problem does not flood the log
			log.debug("Server {}: {}", node.getName(), ex.getMessage(), ex);
			// Built on the latest stored state, so the last known status and contact time survive
			// the failure.
			states.put(node.getId(), state(node.getId()).with(
					NodeState.Phase.of(ex.getKind()), ex.getMessage()));
			if (previous.phase() != NodeState.Phase.of(ex.getKind())) {
				log.warn("Server {}: {}", node.getName(), ex.getMessage());
			}
		} catch (SQLException | IOException ex) {
			log.warn("Server {}: cannot build the snapshot of the master", node.getName(), ex);
			// Shown as BEHIND with its cause. Unlike the other failures, it is warned about every
			// round.
			states.put(node.getId(), state(node.getId()).with(
					NodeState.Phase.BEHIND, "Cannot build the snapshot of the master: " + ex.getMessage()));
		} catch (RuntimeException ex) {
			// warned only when the phase or the message changes
			String message = "Unexpected error: " + Optional.ofNullable(ex.getMessage())
					.orElse(ex.getClass().getSimpleName());
			// The message is compared too, so a different error on an already failed server is
			// still warned about.
			if (previous.phase() != NodeState.Phase.FAILED || !previous.message().equals(message)) {
				log.warn("Server {}: {}", node.getName(), message, ex);
			}
			states.put(node.getId(), state(node.getId()).with(NodeState.Phase.FAILED, message));
		}
	}

	/** The state of a server that just reported its status. */
	private NodeState contacted(NodeStatus status) {
		return new NodeState(NodeState.Phase.CHECKING, "", Optional.of(status),
				Optional.ofNullable(status.settingsVersion()), Optional.of(Instant.now(clock)));
	}

	/**
	 * Pushes the settings snapshot when the remote settings version differs from the one
	 * of this server.
	 *
	 * <p>The payload of a failed attempt is remembered: while it is unchanged, it is not
	 * sent again until {@link #RETRY_FAILED_PUSH} has passed.
	 */
	private NodeState pushSnapshotIfBehind(NodeEntity node, NodeClient client, NodeState contacted)
			throws NodeException, SQLException, IOException {
		SettingsVersion master = snapshots.masterVersion();
		// An unknown remote settings version never matches, so the snapshot is pushed.
		if (contacted.settingsVersion().filter(master::equals).isPresent()) {
			return contacted.with(NodeState.Phase.UP_TO_DATE, "");
		}
		// a new master version, other node settings or another node release retry at once
		Optional<FailedPush> failed = Optional.ofNullable(failedPushes.get(node.getId()))
				.filter(push -> push.master().equals(master))
				.filter(push -> push.nodeSettings().equals(contacted.settingsVersion()))
				.filter(push -> push.nodeRelease().equals(release(contacted)))
				.filter(push -> Instant.now(clock).isBefore(push.at().plus(RETRY_FAILED_PUSH)));
		// The failure is held back with its phase and message. For example, a push that failed at
		// minute 0 is not sent again before minute 10 unless the payload changes.
		if (failed.isPresent()) {
			return contacted.with(failed.get().failed().phase(),
					failed.get().failed().message() + NOT_SENT_AGAIN);
		}
		// An expired or outdated entry is dropped before the new attempt.
		failedPushes.remove(node.getId());
		// Written directly so state() shows SYNCING while the snapshot is built and sent. The
		// returned state replaces it.
		states.put(node.getId(), contacted.with(NodeState.Phase.SYNCING, "Sending the settings"));
		// Taken after the version check, so it may be newer than master. The failure is therefore
		// recorded with the version actually sent.
		MasterSnapshot.Snapshot snapshot = snapshots.snapshot();
		SnapshotResult result;
		try {
			result = client.pushSnapshot(snapshot.file(), snapshot.version());
			if (result.settingsVersion() == null) {
				// a push without a reported settings version counts as failed
				throw new NodeException(NodeException.Kind.FAILED,
						"The server did not report its settings version");
			}
		} catch (NodeException ex) {
			// Only FAILED pushes are remembered; other kinds are retried in the next round. The
			// rethrow lets sync set the phase from the kind.
			if (ex.getKind() == NodeException.Kind.FAILED) {
				failedPushes.put(node.getId(), new FailedPush(snapshot.version(), contacted.settingsVersion(),
						release(contacted), contacted.with(NodeState.Phase.FAILED, ex.getMessage()),
						Instant.now(clock)));
			}
			throw ex;
		}
		log.info("Server {} brought to settings version {} ({})", node.getName(),
				result.settingsVersion().version(), result.counts());
		// the status is read again, so it carries the settings version just sent, not the one before
		NodeState pushed = new NodeState(NodeState.Phase.UP_TO_DATE, "", Optional.of(client.status()),
				Optional.ofNullable(result.settingsVersion()), contacted.lastContact());
		// a change that landed while the snapshot was sent leaves the server behind again
		return result.settingsVersion().equals(snapshots.masterVersion()) ? pushed
				: pushed.with(NodeState.Phase.BEHIND, "The settings changed while they were sent");
	}

	/** Sends the license files of this server when the server reports other files; true when sent. */
	private boolean pushLicenseIfDifferent(NodeEntity node, NodeClient client, NodeStatus status)
			throws NodeException {
		Optional<LicenseFiles> license = licenseFiles();
		// Without local license files nothing is sent. A server reporting another or no checksum
		// gets the files in every round until the checksums match.
		if (license.isPresent() && !license.get().checksum().equals(status.licenseChecksum())) {
			client.pushLicense(license.get());
			log.info("License files sent to server {}", node.getName());
			return true;
		}
		return false;
	}

	/** Stores the certificate fingerprint a server presents on first contact. */
	private void pinOnFirstContact(NodeEntity node, NodeClient client) {
		// Reloaded by id so the save writes the current stored row. A server deleted in the
		// meantime is not saved again.
		if (node.getCertificateFingerprint().isBlank()) {
			client.certificateFingerprint().ifPresent(fingerprint ->
					repository.findById(node.getId()).ifPresent(stored -> {
						stored.setCertificateFingerprint(fingerprint);
						repository.save(stored);
						log.info("Server {}: certificate {} pinned", node.getName(), fingerprint);
					}));
		}
	}

	/** The license files of this server; empty when missing, unreadable ones are skipped with a warning. */
	private Optional<LicenseFiles> licenseFiles() {
		Path idFile = ZrPaths.licenseIdPath(installDir);
		Path keyFile = ZrPaths.licenseKeyPath(installDir);
		// Both files are required; if either is missing, no license is sent.
		if (!Files.isRegularFile(idFile) || !Files.isRegularFile(keyFile)) {
			return Optional.empty();
		}
		try {
			// Only the id file is trimmed; the key file is sent exactly as read.
			return Optional.of(new LicenseFiles(Files.readString(idFile).trim(), Files.readString(keyFile)));
		} catch (IOException ex) {
			log.warn("Cannot read the license files: {}", ex.getMessage());
			return Optional.empty();
		}
	}

	/** Whether the background sync is running. */
	public synchronized boolean isRunning() {
		return Optional.ofNullable(executor).isPresent();
	}

	/** Starts the background synchronisation. */
	@Override
	public synchronized void start() {
		executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "node-sync");
			// A daemon thread does not keep the JVM alive.
			thread.setDaemon(true);
			return thread;
		});
		// The first round runs after 1 s, then intervalSeconds after each round ends, so a slow
		// round delays the next. The interval must be positive, or scheduleWithFixedDelay throws
		// IllegalArgumentException.
		executor.scheduleWithFixedDelay(this::syncAll, 1, intervalSeconds, TimeUnit.SECONDS);
		log.info("Servers are synchronised every {} s", intervalSeconds);
	}

	/** Stops the background synchronisation. */
	@Override
	public synchronized void stop() {
		// shutdownNow interrupts a running round. With executor null, requestSync queues nothing
		// more.
		Optional.ofNullable(executor).ifPresent(ExecutorService::shutdownNow);
		executor = null;
		// waits for a running round, so the file is not discarded while it is sent
		synchronized (roundLock) {
			snapshots.discard();
		}
	}
}
