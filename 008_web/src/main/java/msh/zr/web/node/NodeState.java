package msh.zr.web.node;

import java.time.Instant;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import msh.zr.core.node.NodeStatus;
import msh.zr.core.node.SettingsVersion;

/**
 * What is known about one node.
 *
 * @param phase           the current state
 * @param message         the explanation of the phase
 * @param status          the last state received from the node, empty if never
 * @param settingsVersion the settings version of the node
 * @param lastContact     the time of the last contact with the node
 */
public record NodeState(Phase phase, String message, Optional<NodeStatus> status,
		Optional<SettingsVersion> settingsVersion, Optional<Instant> lastContact) {

	/** The state of one node as the UI shows it. */
	@Getter
	@RequiredArgsConstructor
	public enum Phase {
		CHECKING("Checking"),
		UP_TO_DATE("Up to date"),
		SYNCING("Syncing"),
		BEHIND("Behind"),
		OFFLINE("Offline"),
		UNAUTHORIZED("Token refused"),
		CERTIFICATE_CHANGED("Certificate changed"),
		VERSION_MISMATCH("Version mismatch"),
		FAILED("Error");

		/**
		 * The text the UI shows for the phase.
		 */
		private final String label;

		/** Converts a failure kind onto the fitting phase. */
		static Phase of(NodeException.Kind kind) {
			// The switch has no default and must cover every kind, so a new kind does not compile
			// until it gets a phase here.
			return switch (kind) {
				case OFFLINE -> OFFLINE;
				case UNAUTHORIZED -> UNAUTHORIZED;
				case CERTIFICATE_CHANGED -> CERTIFICATE_CHANGED;
				case VERSION_MISMATCH -> VERSION_MISMATCH;
				case FAILED -> FAILED;
			};
		}
	}

	/** @return the state in which nothing is known about the node yet */
	public static NodeState checking() {
		// No contact has happened yet, so status, version and last contact are all empty.
		return new NodeState(Phase.CHECKING, "", Optional.empty(), Optional.empty(), Optional.empty());
	}

	/**
	 * The same state as this one with a different phase and message.
	 *
	 * <p>The gathered data about the node is kept.
	 */
	NodeState with(Phase phase, String message) {
		// Only phase and message change, so after a failure the last known status, version and
		// contact time stay visible.
		return new NodeState(phase, message, status, settingsVersion, lastContact);
	}
}
