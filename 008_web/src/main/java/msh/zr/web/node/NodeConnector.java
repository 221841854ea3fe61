package msh.zr.web.node;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Opens connections to the milter nodes.
 */
@Component
public class NodeConnector {

	/** @return a new connection to one node */
	public NodeClient open(String host, int port, String token, Optional<String> pinnedFingerprint) {
		// Every call builds a new client, which the caller owns and must close.
		return new NodeClient(host, port, token, pinnedFingerprint);
	}
}
