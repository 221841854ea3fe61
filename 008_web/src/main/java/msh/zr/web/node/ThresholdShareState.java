package msh.zr.web.node;

import java.time.Instant;
import java.util.Optional;

/**
 * The state of sharing the loop-protection counts with one server. Only kept in memory
 * like {@link NodeState}.
 */
public record ThresholdShareState(Phase phase, Optional<Instant> lastShared,
		String message) {

	public enum Phase {
		/** Sharing is switched off. */
		OFF,
		/** Fewer than two servers are stored; there is nobody to share with. */
		SINGLE,
		/** The counts were shared in the last round. */
		SHARED,
		/** The last round could not share the counts with the server. */
		NOT_SHARED
	}

	/** A problem worth showing - sharing off or a single server is not a problem. */
	public boolean isProblem() {
		// of(NOT_SHARED) has a blank message, so that default is not a problem.
		return phase == Phase.NOT_SHARED && !message.isBlank();
	}

	/** The state of a phase without a share time or a message. */
	public static ThresholdShareState of(Phase phase) {
		return new ThresholdShareState(phase, Optional.empty(), "");
	}

	/** Share state of a server reached in the current round. */
	ThresholdShareState shared(Instant at) {
		return new ThresholdShareState(Phase.SHARED, Optional.of(at), "");
	}

	/** Keeps the time of the last successful share. */
	ThresholdShareState notShared(String problem) {
		// A server that has never shared keeps lastShared empty, which keeps updateState from
		// logging a recovery.
		return new ThresholdShareState(Phase.NOT_SHARED, lastShared, problem);
	}
}
