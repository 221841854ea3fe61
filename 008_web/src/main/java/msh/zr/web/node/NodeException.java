package msh.zr.web.node;

import lombok.Getter;

/**
 * A failure while talking to a node over the REST API of the node.
 *
 * <p>The kind decides the text of the UI.
 */
@Getter
public class NodeException extends Exception {

	/**
	 * Phase.of maps each kind onto one phase. Its switch has no default, so a new kind needs a
	 * case there.
	 */
	public enum Kind {
		/** The node does not answer, it is off or unreachable. */
		OFFLINE,

		/** The node answers but refuses the token. */
		UNAUTHORIZED,

		/** The https certificate of the node is not the one pinned when it was added. */
		CERTIFICATE_CHANGED,

		/** The node is older than the web admin, so it cannot take the current settings. */
		VERSION_MISMATCH,

		/** The node answers with an error or sends an answer the web admin cannot read. */
		FAILED,
	}

	private final Kind kind;

	public NodeException(Kind kind, String message) {
		super(message);
		this.kind = kind;
	}

	public NodeException(Kind kind, String message, Throwable cause) {
		super(message, cause);
		this.kind = kind;
	}
}
