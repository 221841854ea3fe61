package msh.zr.core.node;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The contents of the license files {@code etc/license.id} and {@code etc/license.key}, as the web
 * admin sends them to a node.
 */
public record LicenseFiles(String licenseId, String licenseKey) {

    /**
     * The SHA-256 (lower-case hex) of both contents, a zero byte between them; the node reports it
     * so that the web admin sends the files only when they differ.
     */
    public String checksum() {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            digest.update(this.licenseId.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(this.licenseKey.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
