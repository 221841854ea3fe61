package msh.zr.web.service;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.node.NodeStatus;
import msh.zr.web.entity.web.NodeEntity;
import msh.zr.web.node.NodeClient;
import msh.zr.web.node.NodeConnector;
import msh.zr.web.node.NodeException;
import msh.zr.web.node.NodeSyncService;
import msh.zr.web.node.ThresholdExchangeService;
import msh.zr.web.repository.web.NodeRepository;
import msh.zr.web.views.servers.ServerItem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The list of servers to control and the actions to add and remove one.
 *
 * <p>Adding pins the server's certificate first, so a server that cannot be reached
 * never becomes a row: a server is pinned or it is not added.
 */
@Slf4j
@Service
public class ServersService {

    public static final int DEFAULT_PORT = 7082;
    /**
     * The port bounds are inclusive, so 1 and 65535 are both accepted.
     */
    public static final int MIN_PORT = 1;
    public static final int MAX_PORT = 65535;
    public static final String DUPLICATE_SERVER = "A server with this name or address already exists.";

    private final NodeRepository repository;
    private final NodeConnector connector;
    private final NodeSyncService nodeSync;
    private final ThresholdExchangeService thresholdExchange;
    private final Clock clock;

    /**
     * Spring uses this constructor, which takes createdAt from the UTC system clock. The other
     * constructor accepts any clock.
     */
    @Autowired
    public ServersService(final NodeRepository repository, final NodeConnector connector,
                          final NodeSyncService nodeSync, final ThresholdExchangeService thresholdExchange) {
        this(repository, connector, nodeSync, thresholdExchange, Clock.systemUTC());
    }

    ServersService(final NodeRepository repository, final NodeConnector connector,
                   final NodeSyncService nodeSync, final ThresholdExchangeService thresholdExchange, final Clock clock) {
        this.repository = repository;
        this.connector = connector;
        this.nodeSync = nodeSync;
        this.thresholdExchange = thresholdExchange;
        this.clock = clock;
    }

    public List<ServerItem> getServers() {
        return repository.findAllByOrderByNameAsc().stream().map(this::toItem).toList();
    }

    public boolean hasServers() {
        return repository.count() > 0;
    }

    /* each check reports the first problem found; the add action re-runs them all */

    public Optional<String> nameProblem(final String name) {
        if (isBlank(name)) {
            return Optional.of("Name is required");
        }
        // Names are compared trimmed and ignoring case, so " Mail " collides with "mail".
        if (repository.existsByNameIgnoreCase(name.trim())) {
            return Optional.of("A server with this name already exists");
        }
        return Optional.empty();
    }

    public Optional<String> hostProblem(final String host) {
        if (isBlank(host)) {
            return Optional.of("Host is required");
        }
        // Only inner whitespace can remain after trimming. It is reported before isValidHost, so
        // the message names the spaces.
        if (host.trim().chars().anyMatch(Character::isWhitespace)) {
            return Optional.of("Host must not contain spaces");
        }
        if (!NodeClient.isValidHost(host.trim())) {
            return Optional.of("Host is not a valid host name or IP address");
        }
        return Optional.empty();
    }

    public Optional<String> portProblem(final Integer port) {
        if (Objects.isNull(port) || port < MIN_PORT || port > MAX_PORT) {
            return Optional.of("Port must be between %d and %d".formatted(MIN_PORT, MAX_PORT));
        }
        return Optional.empty();
    }

    /**
     * The new server's host and port must not already be registered.
     */
    public Optional<String> addressProblem(final String host, final Integer port) {
        // Stays silent on a blank host or null port so that only one message reports the missing
        // field.
        if (isBlank(host) || Objects.isNull(port)) {
            return Optional.empty(); // their own checks report the emptiness
        }
        // The host is compared trimmed and ignoring case. The same host on a different port is
        // allowed.
        if (repository.existsByHostIgnoreCaseAndPort(host.trim(), port)) {
            return Optional.of("A server with this host and port already exists");
        }
        return Optional.empty();
    }

    public Optional<String> tokenProblem(final String token) {
        return isBlank(token) ? Optional.of("Token is required: the content of etc/node.token on that host") : Optional.empty();
    }

    /**
     * Pins the server's certificate, stores the server, and requests a sync.
     *
     * @throws IllegalArgumentException a field failed its check, server not added
     * @throws IllegalStateException the server could not be pinned or already exists,
     * server not added
     */
    @Transactional("webTransactionManager")
    public ServerItem addServer(final String name, final String host, final Integer port, final String token) {
        // The checks are chained with or, so only the first problem is thrown. The order is name,
        // host, port, address, token.
        nameProblem(name)
                .or(() -> hostProblem(host))
                .or(() -> portProblem(port))
                .or(() -> addressProblem(host, port))
                .or(() -> tokenProblem(token))
                .ifPresent(problem -> {
                    throw new IllegalArgumentException(problem);
                });

        // Pinning runs before the insert. If the server cannot be reached or its certificate does
        // not match, the exception leaves no row behind.
        final String fingerprint = pinCertificate(host.trim(), port, token.trim());

        final NodeEntity entity = new NodeEntity(
                UUID.randomUUID().toString(), name.trim(), host.trim(), port, token.trim(),
                fingerprint, clock.millis());
        try {
            // Flushing now makes a unique-constraint violation surface here, where it becomes
            // DUPLICATE_SERVER, rather than later at commit.
            repository.saveAndFlush(entity);
        } catch (final DataIntegrityViolationException ex) {
            /* a concurrent add slipped between the checks and this insert */
            log.info("Server {} not added: {}", entity.getName(), ex.getMostSpecificCause().getMessage());
            throw new IllegalStateException(DUPLICATE_SERVER, ex);
        }
        log.info("Server {} added at {}:{}, certificate {}", entity.getName(), entity.getHost(), entity.getPort(), fingerprint);

        nodeSync.requestSync();
        return toItem(entity);
    }

    private String pinCertificate(final String host, final int port, final String token) {
        // The connection is opened with no expected fingerprint, since none is pinned yet.
        // try-with-resources closes the client on every path.
        try (final NodeClient client = connector.open(host, port, token, Optional.empty())) {
            final NodeStatus status = client.status();
            final String presented = client.certificateFingerprint()
                    .orElseThrow(() -> new IllegalStateException("The server sent no certificate."));
            /* the fingerprint the server reports about itself must match the one
             * presented on the connection */
            final String own = Optional.ofNullable(status.certificateFingerprint()).orElse("");
            // A blank self-reported fingerprint is accepted as is. Otherwise the two fingerprints
            // must match, ignoring case.
            if (!own.isBlank() && !own.equalsIgnoreCase(presented)) {
                throw new IllegalStateException(
                        "The certificate presented (%s) is not the server's own (%s).".formatted(presented, own));
            }
            return presented;
        } catch (final NodeException ex) {
            // Connection failures become IllegalStateException with the same message, as the
            // addServer contract states.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * Removes the server together with its pinned certificate.
     */
    @Transactional("webTransactionManager")
    public void removeServer(final String id) {
        // An unknown id does nothing and raises no error.
        repository.findById(id).ifPresent(entity -> {
            repository.delete(entity);
            /* forget its sync and threshold exchange state */
            nodeSync.forget(id);
            thresholdExchange.forget(id);
            log.info("Server {} removed", entity.getName());
        });
    }

    /**
     * Requests a sync of the servers.
     */
    public void syncNow() {
        nodeSync.requestSync();
    }

    private ServerItem toItem(final NodeEntity entity) {
        return new ServerItem(entity.getId(), entity.getName(), entity.getHost(), entity.getPort(),
                !entity.getToken().isBlank(), entity.getCertificateFingerprint(),
                Instant.ofEpochMilli(entity.getCreatedAt()),
                nodeSync.state(entity.getId()),
                thresholdExchange.state(entity.getId()));
    }

    /**
     * The names of the servers whose threshold exchange state is a problem.
     */
    public List<String> serversNotSharingCounts() {
        // Each server's exchange state is read at call time, in name order.
        return repository.findAllByOrderByNameAsc().stream()
                .filter(entity -> thresholdExchange.state(entity.getId()).isProblem())
                .map(NodeEntity::getName)
                .toList();
    }

    private static boolean isBlank(final String value) {
        return Objects.isNull(value) || value.isBlank();
    }
}
