package msh.zr.web.node;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import msh.zr.core.node.EventDetail;
import msh.zr.core.node.EventItem;
import msh.zr.core.node.EventPosition;
import msh.zr.core.node.LicenseFiles;
import msh.zr.core.node.NodeStatus;
import msh.zr.core.node.RemoteThresholdValues;
import msh.zr.core.node.SettingsVersion;
import msh.zr.core.node.SnapshotResult;
import msh.zr.core.node.ThresholdValues;
import msh.zr.store.StoreObjectMapper;

/**
 * The connection to one msh-zr-node over the REST API of the node.
 *
 * <p>Over the connection the web admin authenticates by the token of the node and checks the
 * certificate against the pinned fingerprint.
 */
public class NodeClient implements AutoCloseable {

	/**
	 * The connect timeout applies to every request. Each request sets its own answer timeout on
	 * top of it.
	 */
	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);

	/** The push uploads the whole snapshot, so it gets more time than other requests. */
	private static final Duration SNAPSHOT_TIMEOUT = Duration.ofMinutes(5);

	private static final int MAX_ERROR_LENGTH = 300;

	/** The shown instruction when the node is too old to take the current settings. */
	static final String VERSION_MISMATCH_MESSAGE =
			"The milter on this server is older than the web admin, so it cannot take the current rules and" +
			" settings. Mail on this server is still filtered, with the rules and settings it received before." +
			" Click Help to see what to do.";

	private static final ObjectMapper MAPPER = StoreObjectMapper.create();

	private final URI baseUri;
	private final String token;
	private final PinnedTrustManager trustManager;
	private final HttpClient client;

	public NodeClient(String host, int port, String token, Optional<String> pinnedFingerprint) {
		this.baseUri = URI.create("https://" + hostForUri(host) + ":" + port);
		this.token = token;
		this.trustManager = new PinnedTrustManager(pinnedFingerprint);
		// Each client owns its HttpClient and trust manager, so the seen fingerprint belongs to
		// this node only.
		this.client = HttpClient.newBuilder()
				.sslContext(sslContext(trustManager))
				.connectTimeout(CONNECT_TIMEOUT)
				.build();
	}

	/** The fingerprint of the node certificate seen by the trust manager. */
	public Optional<String> certificateFingerprint() {
		return trustManager.seenFingerprint();
	}

	/** Asks the node for its current state. */
	public NodeStatus status() throws NodeException {
		HttpResponse<String> response = send(request("/api/status")
				.timeout(REQUEST_TIMEOUT)
				.GET()
				.build(), "the status");
		return read(response, NodeStatus.class, "the status");
	}

	/**
	 * Uploads the settings snapshot to the node.
	 *
	 * @param zip     the snapshot
	 * @param version the settings version the snapshot is at
	 */
	public SnapshotResult pushSnapshot(Path zip, SettingsVersion version) throws NodeException {
		HttpRequest.BodyPublisher body;
		try {
			// ofFile fails at once if the file is gone, so a deleted snapshot fails before any
			// connection is made.
			body = HttpRequest.BodyPublishers.ofFile(zip);
		} catch (FileNotFoundException ex) {
			throw new NodeException(NodeException.Kind.FAILED, "The snapshot file is missing.", ex);
		}

		HttpResponse<String> response = send(request("/api/snapshot")
				.timeout(SNAPSHOT_TIMEOUT)
				.header("Content-Type", "application/octet-stream")
				.header("X-Settings-Version", version.toHeader())
				.PUT(body)
				.build(), "the snapshot");
		return read(response, SnapshotResult.class, "the snapshot");
	}

	/** Pushes the license files to the node. */
	public void pushLicense(LicenseFiles files) throws NodeException {
		String json;
		try {
			json = MAPPER.writeValueAsString(files);
		} catch (IOException ex) {
			throw new NodeException(NodeException.Kind.FAILED, "Cannot write the license files.", ex);
		}

		send(request("/api/license")
				.timeout(REQUEST_TIMEOUT)
				.header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(json))
				.build(), "the license");
	}

	/**
	 * One page of the event store of the node.
	 *
	 * @param search    the optional search text
	 * @param before    the position below which the page starts, empty to start at the newest event
	 * @param limit     the maximal number of events
	 * @return the page
	 */
	public List<EventItem> events(Optional<String> search, Optional<EventPosition> before, int limit)
			throws NodeException
	{
		// Blank search text is left out. Otherwise the text is trimmed and URL-encoded, so spaces
		// or "&" cannot break the query. The other parameters are numbers.
		String query = "/api/events?limit=" + limit
				+ search.filter(text -> !text.isBlank())
						.map(text -> "&search=" + URLEncoder.encode(text.trim(), StandardCharsets.UTF_8))
						.orElse("")
				+ before.map(position -> "&beforeTime=%d&beforeId=%d"
						.formatted(position.time(), position.id()))
						.orElse("");

		HttpResponse<String> response = send(request(query)
				.timeout(REQUEST_TIMEOUT)
				.GET()
				.build(), "the events");

		try {
			return List.of(MAPPER.readValue(response.body(), EventItem[].class));
		} catch (IOException ex) {
			throw new NodeException(NodeException.Kind.FAILED,
					"The server sent an unreadable answer to the events", ex);
		}
	}

	/** @return the details of the event, or empty when the node answers 404 */
	public Optional<EventDetail> event(long id) throws NodeException {
		Optional<byte[]> body = sendForBytes(request("/api/events/" + id)
				.timeout(REQUEST_TIMEOUT)
				.GET()
				.build(), "the event");
		if (body.isEmpty()) {
			return Optional.empty();
		}

		try {
			return Optional.of(MAPPER.readValue(body.get(), EventDetail.class));
		} catch (IOException ex) {
			throw new NodeException(NodeException.Kind.FAILED,
					"The server sent an unreadable answer to the event", ex);
		}
	}

	/**
	 * The stored message of the event, as it arrived or as it left. It is loaded entirely into memory.
	 *
	 * @return the raw mail, or empty when the node answers 404
	 */
	public Optional<byte[]> eventBody(long id, boolean before) throws NodeException {
		// before selects the message as it arrived, otherwise the message as it left.
		HttpRequest.Builder request = request("/api/events/" + id + "/body/"
				+ (before ? "before" : "after"))
				.timeout(REQUEST_TIMEOUT)
				.GET();
		return sendForBytes(request.build(), "the stored message");
	}

	/** Asks the node for one page of the threshold values of one log. */
	public ThresholdValues thresholds(long after, int limit, String log) throws NodeException {
		HttpResponse<String> response = send(request(
				"/api/thresholds?after=%d&limit=%d&log=%s".formatted(after, limit,
						URLEncoder.encode(log, StandardCharsets.UTF_8)))
				.timeout(REQUEST_TIMEOUT)
				.GET()
				.build(), "the thresholds");
		return read(response, ThresholdValues.class, "the thresholds");
	}

	/** Pushes the thresholds of the other servers to the node. */
	public void pushRemoteThresholds(RemoteThresholdValues values) throws NodeException {
		String json;
		try {
			json = MAPPER.writeValueAsString(values);
		} catch (IOException ex) {
			throw new NodeException(NodeException.Kind.FAILED, "Cannot write the thresholds.", ex);
		}

		send(request("/api/thresholds/remote")
				.timeout(REQUEST_TIMEOUT)
				.header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(json))
				.build(), "the thresholds of the other servers");
	}

	@Override
	public void close() {
		client.close();
	}

	private HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(baseUri.resolve(path))
				.header("Authorization", "Bearer " + token);
	}

	/** Sends the request and converts the ways it can fail into a {@link NodeException}. */
	private HttpResponse<String> send(HttpRequest request, String what) throws NodeException {
		HttpResponse<String> response = exchange(request, HttpResponse.BodyHandlers.ofString(), what);
		check(response.statusCode(), response.body(), what);
		return response;
	}

	private Optional<byte[]> sendForBytes(HttpRequest request, String what) throws NodeException {
		HttpResponse<byte[]> response = exchange(request, HttpResponse.BodyHandlers.ofByteArray(), what);

		// A 404 is handled before check(), so a missing event becomes empty instead of FAILED.
		// Every other status goes through check, as in send.
		if (response.statusCode() == 404) {
			return Optional.empty();
		}

		// The byte body is decoded as UTF-8 only to build the error text.
		check(response.statusCode(),
				new String(response.body(), StandardCharsets.UTF_8), what);
		return Optional.of(response.body());
	}

	private <T> HttpResponse<T> exchange(HttpRequest request, HttpResponse.BodyHandler<T> handler, String what)
			throws NodeException
	{
		try {
			return client.send(request, handler);
		} catch (InterruptedException ex) {
			// Catching InterruptedException clears the interrupt flag, so it is set again for the
			// callers.
			Thread.currentThread().interrupt();
			throw new NodeException(NodeException.Kind.FAILED, "Interrupted while sending " + what, ex);
		} catch (IOException ex) {
			throw connectionProblem(ex, request, what);
		}
	}

	/** Maps the HTTP status of the node onto the failure kinds of the UI. */
	private void check(int status, String body, String what) throws NodeException {
		// A 401 is checked before the generic 2xx test, so a refused token gets its own kind.
		if (status == 401) {
			throw new NodeException(NodeException.Kind.UNAUTHORIZED,
					"The server refused the token. Use the token from etc/node.token on that host.");
		}
		// A 409 for any other reason falls through to FAILED below.
		if (status == 409 && olderThanSettings(body)) {
			throw new NodeException(NodeException.Kind.VERSION_MISMATCH, VERSION_MISMATCH_MESSAGE);
		}
		if (status / 100 != 2) {
			throw new NodeException(NodeException.Kind.FAILED,
					"The server answered %d to %s: %s".formatted(status, what, shorten(body)));
		}
	}

	/**
	 * The connection failures, ordered from the most to the least informative.
	 *
	 * <p>A changed certificate is reported whatever the exception type is.
	 */
	private NodeException connectionProblem(IOException ex, HttpRequest request, String what) {
		// This is checked before the exception type, so a certificate mismatch is reported as such
		// and not as an offline or generic failure.
		if (trustManager.certificateChanged()) {
			return new NodeException(NodeException.Kind.CERTIFICATE_CHANGED,
					"The certificate of the server is not the one pinned when it was added. If the server"
							+ " got a new certificate (etc/node.p12 recreated), remove the server and add"
							+ " it again.",
					ex);
		}
		// This must come before the connect check below. HttpConnectTimeoutException is also an
		// HttpTimeoutException, and isRequestTimeout excludes it so that it is reported as
		// OFFLINE.
		if (isRequestTimeout(ex)) {
			return new NodeException(NodeException.Kind.FAILED,
					"The server did not answer %s within %s; it may still be working on it."
							.formatted(what, request.timeout().map(NodeClient::describe).orElse("the timeout")),
					ex);
		}
		if (ex instanceof ConnectException || ex instanceof HttpConnectTimeoutException
				|| ex instanceof UnknownHostException
				|| ex.getCause() instanceof UnresolvedAddressException)
		{
			return new NodeException(NodeException.Kind.OFFLINE,
					"Cannot connect to " + baseUri.getAuthority(), ex);
		}
		return new NodeException(NodeException.Kind.FAILED,
				"Connection to %s failed: %s".formatted(baseUri.getAuthority(), message(ex)), ex);
	}

	/**
	 * Whether the exception says that the request did not get an answer in time.
	 *
	 * <p>{@link HttpConnectTimeoutException} is a subclass of {@link HttpTimeoutException}, but is not a
	 * request timeout, so it is excluded.
	 */
	static boolean isRequestTimeout(IOException ex) {
		return ex instanceof HttpTimeoutException && !(ex instanceof HttpConnectTimeoutException);
	}

	/** Describes a timeout in whole minutes or seconds. */
	static String describe(Duration timeout) {
		// Example: 5 minutes gives "5 min", 90 seconds gives "90 s", 15 seconds gives "15 s".
		return timeout.toSecondsPart() == 0 && timeout.toMinutes() > 0
				? timeout.toMinutes() + " min"
				: timeout.toSeconds() + " s";
	}

	/**
	 * Whether the node answers that the snapshot comes from a newer database schema, so that its milter is
	 * too old to run it.
	 *
	 * <p>The check uses the machine code of the answer, and falls back to its text.
	 */
	static boolean olderThanSettings(String body) {
		try {
			JsonNode code = MAPPER.readTree(Optional.ofNullable(body).orElse("")).path("code");
			if ("older-than-settings".equals(code.asText())) {
				return true;
			}
		} catch (IOException ex) {
			// An answer without a readable code is judged by its text below.
		}
		// Compatibility with a node older than the machine code of the answer.
		return Optional.ofNullable(body).orElse("").contains("comes from a newer database schema");
	}

	private static <T> T read(HttpResponse<String> response, Class<T> type, String what)
			throws NodeException
	{
		try {
			return MAPPER.readValue(response.body(), type);
		} catch (IOException ex) {
			throw new NodeException(NodeException.Kind.FAILED,
					"The server sent an unreadable answer to " + what, ex);
		}
	}

	private static SSLContext sslContext(TrustManager trustManager) {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Only the given trust manager judges the server certificate. No client key managers
			// are set, and null selects the default random source.
			context.init(null, new TrustManager[] { trustManager }, null);
			return context;
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException("TLS is not available", ex);
		}
	}

	/**
	 * Whether the text can find the node over https, i. e. whether it is a host or an ip address rather
	 * than an arbitrary text.
	 */
	public static boolean isValidHost(String host) {
		try {
			// Port 1 only completes the URI. getHost is null when the authority is not a valid
			// server host, for example a name with an underscore.
			return Optional.ofNullable(URI.create("https://" + hostForUri(host) + ":1").getHost()).isPresent();
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	/** Puts an unbracketed ipv6 address into the brackets which the URI syntax requires. */
	private static String hostForUri(String host) {
		return host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
	}

	private static String message(Throwable ex) {
		return Optional.ofNullable(ex.getMessage()).orElse(ex.getClass().getSimpleName());
	}

	private static String shorten(String body) {
		String text = Optional.ofNullable(body).orElse("").strip();
		// Example: a 500-character body is cut to its first 300 characters plus "...".
		return text.length() > MAX_ERROR_LENGTH ? text.substring(0, MAX_ERROR_LENGTH) + "..." : text;
	}
}
