package msh.zr.node;

/**
 * The credentials of the node.
 *
 * `token` is the bearer token expected with every API request;
 * `certificateFingerprint` is the SHA-256 fingerprint of the node
 * certificate, empty when HTTPS is switched off.
 */
public record NodeSecurity(String token, String certificateFingerprint) {

	/**
	 * Replaces the generated record toString, which would include the token; keep the token out
	 * when adding components.
	 */
	@Override
	public String toString() {
		// The token must not turn up in log files - we only show the fingerprint
		return "NodeSecurity[certificateFingerprint=" + certificateFingerprint + "]";
	}
}
