package msh.zr.node.api;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import msh.zr.core.node.EventDetail;
import msh.zr.core.node.EventItem;
import msh.zr.core.node.EventPosition;
import msh.zr.core.node.LicenseFiles;
import msh.zr.core.node.NodeStatus;
import msh.zr.core.node.RemoteThresholdValues;
import msh.zr.core.node.SettingsVersion;
import msh.zr.core.node.SnapshotResult;
import msh.zr.core.node.ThresholdValues;
import msh.zr.node.service.EventsService;
import msh.zr.node.service.LicenseFilesService;
import msh.zr.node.service.SnapshotService;
import msh.zr.node.service.StatusService;
import msh.zr.node.service.ThresholdsService;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The API of the agent node seen from the master: status queries, the
 * snapshot import, the license files, the events with their message
 * bodies and the threshold values.
 */
@RestController
@RequestMapping("/api")
@RequiredArgsConstructor
public class NodeApiController {
	/** The media type of a complete mail message */
	private static final MediaType MESSAGE_RFC822 = MediaType.parseMediaType("message/rfc822");

	private final StatusService statusService;
	private final SnapshotService snapshotService;
	private final LicenseFilesService licenseFilesService;
	private final EventsService eventsService;
	private final ThresholdsService thresholdsService;

	/**
	 * Status query for the master refresh
	 *
	 * @return the node status
	 */
	@GetMapping("/status")
	public NodeStatus status() {
		return statusService.status();
	}

	/**
	 * Applies an incoming snapshot.
	 *
	 * @param settingsVersion the revision announced by the master
	 * @param body the snapshot payload
	 * @return the apply result
	 * @throws IOException when the payload cannot be read
	 * @throws SQLException when the settings store fell over
	 */
	@PutMapping(value = "/snapshot", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
	public SnapshotResult snapshot(@RequestHeader("X-Settings-Version") String settingsVersion,
	InputStream body) throws IOException, SQLException {
		// A missing X-Settings-Version header is rejected by Spring before this runs. The body
		// arrives as a raw stream and is not buffered here.
		return snapshotService.apply(body, SettingsVersion.parse(settingsVersion));
	}

	/**
	 * Writes the license files sent by the master.
	 *
	 * @param files the license files
	 * @return empty confirmation
	 * @throws IOException when the files cannot be written
	 */
	@PutMapping(value = "/license", consumes = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<Void> license(@RequestBody LicenseFiles files) throws IOException {
		// Success answers 204 with no body.
		licenseFilesService.write(files);
		return ResponseEntity.noContent().build();
	}

	/**
	 * Searching in the event log. A start page calls without any position, the
	 * further ones pass time and id of the oldest result of the previous page;
	 * the position is only used when both are given.
	 *
	 * @param filter the filter expression
	 * @param beforeTime the arrival time of the oldest known result
	 * @param beforeId the id of the oldest known result
	 * @param limit the maximum amount of the results
	 * @return the result page
	 */
	@GetMapping("/events")
	public List<EventItem> events(@RequestParam(name = "search", required = false) String filter,
	@RequestParam(name = "beforeTime", required = false) Long beforeTime,
	@RequestParam(name = "beforeId", required = false) Long beforeId,
	@RequestParam(name = "limit", defaultValue = "200") int limit) {
		// A position exists only when both beforeTime and beforeId are given; only one of them
		// counts as a first-page request.
		Optional<EventPosition> position = Optional.ofNullable(beforeTime)
				.flatMap(time -> Optional.ofNullable(beforeId)
						.map(id -> new EventPosition(time, id)));
		// limit defaults to 200 and is passed on unchecked.
		return eventsService.events(filter, position, limit);
	}

	/**
	 * Gets one event in detail.
	 *
	 * @param id the event id
	 * @return the event in detail or `404`
	 */
	@GetMapping("/events/{id}")
	public ResponseEntity<EventDetail> event(@PathVariable("id") long id) {
		// An unknown id gives 404 without a body.
		return eventsService.event(id).map(ResponseEntity::ok).orElse(ResponseEntity.notFound().build());
	}

	/**
	 * Gets a message representation of an event.
	 *
	 * @param id the event id
	 * @param part the message representation, `before` or `after`
	 * @return the RFC822 message of the event or `404` when there is none
	 */
	@GetMapping("/events/{id}/body/{part}")
	public ResponseEntity<byte[]> body(@PathVariable("id") long id, @PathVariable("part") String part) {
		// Only the exact, case-sensitive values "before" and "after" are accepted, checked before
		// any lookup.
		if (!"before".equals(part) && !"after".equals(part)) {
			throw new IllegalArgumentException("The part is before or after.");
		}
		// true selects the "before" representation, false the "after" one.
		return eventsService.body(id, "before".equals(part))
				.map(bytes -> ResponseEntity.ok().contentType(MESSAGE_RFC822).body(bytes))
				.orElse(ResponseEntity.notFound().build());
	}

	/**
	 * Gets a block of counted threshold values.
	 *
	 * @param after the incremental cursor: the highest id of the previous retrieval
	 * @param limit the maximum amount of the values
	 * @param log the log selection, empty by default
	 * @return the counted threshold values
	 * @throws SQLException when the event store fell over
	 */
	@GetMapping("/thresholds")
	public ThresholdValues thresholds(@RequestParam(name = "after", defaultValue = "0") long after,
	@RequestParam(name = "limit", defaultValue = "1000") int limit,
	@RequestParam(name = "log", defaultValue = "") String log) throws SQLException {
		// Defaults: after=0, limit=1000 and an empty log selection, all passed on unchecked.
		return thresholdsService.counted(after, limit, log);
	}

	/**
	 * Stores threshold values of other nodes sent by the master.
	 *
	 * @param values the remote threshold values
	 * @return empty confirmation
	 * @throws SQLException when the event store fell over
	 */
	@PutMapping(value = "/thresholds/remote", consumes = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<Void> remoteThresholds(@RequestBody RemoteThresholdValues values) throws SQLException {
		// Success answers 204 with no body.
		thresholdsService.storeRemote(values);
		return ResponseEntity.noContent().build();
	}
}
