package msh.zr.web.node;

import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Optional;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trusts the self-signed certificate of one node by its SHA-256 fingerprint, in the form of the
 * node's NodeCredentials.fingerprint (upper-case hex bytes joined by ':'). Without a pin any
 * certificate is accepted and its fingerprint remembered, so that it can be pinned; with a pin a
 * different certificate is refused and marked as changed. Host names are not checked: a node is
 * reached by the address it was added under, the local one as 127.0.0.1.
 */
class PinnedTrustManager extends X509ExtendedTrustManager {

	private final Optional<String> pinnedFingerprint;
	private volatile String seenFingerprint;
	private volatile boolean certificateChanged;

	PinnedTrustManager(Optional<String> pinnedFingerprint) {
		this.pinnedFingerprint = pinnedFingerprint;
	}

	/** The fingerprint of the leaf certificate the node presented last; empty before a handshake. */
	Optional<String> seenFingerprint() {
		return Optional.ofNullable(seenFingerprint);
	}

	/** Whether the node presented a certificate other than the pinned one. */
	boolean certificateChanged() {
		return certificateChanged;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("The server presented no certificate");
		}
		String fingerprint = fingerprint(chain[0]);
		seenFingerprint = fingerprint;
		if (pinnedFingerprint.isPresent() && !pinnedFingerprint.get().equalsIgnoreCase(fingerprint)) {
			certificateChanged = true;
			throw new CertificateException("Certificate " + fingerprint + " is not the pinned " + pinnedFingerprint.get());
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		checkServerTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		checkServerTrusted(chain, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Client certificates are not accepted");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		checkClientTrusted(chain, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		checkClientTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	private static String fingerprint(X509Certificate certificate) throws CertificateException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
			return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
		} catch (NoSuchAlgorithmException ex) {
			throw new CertificateException("SHA-256 is not available", ex);
		}
	}
}
