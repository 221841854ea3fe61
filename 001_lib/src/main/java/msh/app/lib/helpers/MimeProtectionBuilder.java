/*
 * Produces the MIME shapes of S/MIME and PGP signed or encrypted mail. These are multipart/signed
 * with a detached signature second part, multipart/encrypted with a control part and a data part,
 * or a single application/pkcs7-mime part written over an existing part. Every payload is the
 * PLACEHOLDER text, either as raw bytes or base64-encoded inside an ASCII armor block. Both
 * multipart shapes come from ProtocolMultipart, which adds protocol and, when given, micalg to the
 * boundary-bearing Content-Type. Methods returning MimeMultipart leave it to the caller to set the
 * result as content. The two void methods rewrite the target's content and headers in place.
 */
package msh.app.lib.helpers;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import lombok.experimental.UtilityClass;

/**
 * Builds placeholder protection structures (signed / encrypted messages) for the rules
 * tester. The payloads are not valid S/MIME or PGP and never carry a real signature or
 * ciphertext; only the structure is right.
 */
@UtilityClass
public class MimeProtectionBuilder {

    /**
     * Its US-ASCII bytes are the entire content of every signature, pkcs7 blob and armored block
     * built here.
     */
    public static final String PLACEHOLDER = "msh rules tester placeholder - not a real signature or ciphertext";

    private static final String SMIME_FILE = "smime.p7m";

    /**
     * The body stays first and the signature second, as multipart/signed requires, with micalg
     * sha-256.
     */
    public static MimeMultipart signedSmime(MimeBodyPart body) throws MessagingException {
        MimeBodyPart signature = binaryPart("application/pkcs7-signature; name=smime.p7s", "smime.p7s", placeholderBytes());
        return multipart("signed", "application/pkcs7-signature", "sha-256", body, signature);
    }

    /**
     * The PGP signature is 7bit armored text, marked as an attachment named signature.asc, with
     * micalg pgp-sha256.
     */
    public static MimeMultipart signedPgp(MimeBodyPart body) throws MessagingException {
        MimeBodyPart signature = textPart(armored("PGP SIGNATURE"), "application/pgp-signature; name=signature.asc");
        signature.setDisposition(Part.ATTACHMENT);
        signature.setFileName("signature.asc");
        return multipart("signed", "application/pgp-signature", "pgp-sha256", body, signature);
    }

    /**
     * Replaces the target's content with a single pkcs7-mime blob of smime-type signed-data.
     */
    public static void signedOpaqueSmime(MimePart target) throws MessagingException {
        smimeBlob(target, "signed-data");
    }

    /**
     * Same as the opaque signed form, except the smime-type is enveloped-data.
     */
    public static void encryptedSmime(MimePart target) throws MessagingException {
        smimeBlob(target, "enveloped-data");
    }

    /**
     * Takes no body, so the original content is not carried along; the control part holds only a
     * version line, and no micalg is set.
     */
    public static MimeMultipart encryptedPgp() throws MessagingException {
        MimeBodyPart control = textPart("Version: 1\r\n", "application/pgp-encrypted");
        MimeBodyPart data = textPart(armored("PGP MESSAGE"), "application/octet-stream; name=encrypted.asc");
        data.setDisposition(Part.INLINE);
        data.setFileName("encrypted.asc");
        return multipart("encrypted", "application/pgp-encrypted", null, control, data);
    }

    /**
     * The Content-Type header is set after the data handler so that it carries smime-type and name
     * exactly; base64 keeps the binary bytes within 7-bit transport.
     */
    private static void smimeBlob(MimePart target, String smimeType) throws MessagingException {
        String contentType = "application/pkcs7-mime; smime-type=%s; name=%s".formatted(smimeType, SMIME_FILE);
        target.setDataHandler(new DataHandler(new ByteArrayDataSource(placeholderBytes(), contentType)));
        target.setHeader("Content-Type", contentType);
        target.setHeader("Content-Transfer-Encoding", "base64");
        target.setDisposition(Part.ATTACHMENT);
        target.setFileName(SMIME_FILE);
    }

    /**
     * Follows the same steps as smimeBlob, but builds a new part with its own content type and
     * file name.
     */
    private static MimeBodyPart binaryPart(String contentType, String fileName, byte[] data) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, contentType)));
        part.setHeader("Content-Type", contentType);
        part.setHeader("Content-Transfer-Encoding", "base64");
        part.setDisposition(Part.ATTACHMENT);
        part.setFileName(fileName);
        return part;
    }

    /**
     * The body is encoded as US-ASCII and labelled 7bit; no disposition is set here, so callers
     * add one where needed.
     */
    private static MimeBodyPart textPart(String body, String contentType) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(body.getBytes(StandardCharsets.US_ASCII), contentType)));
        part.setHeader("Content-Type", contentType);
        part.setHeader("Content-Transfer-Encoding", "7bit");
        return part;
    }

    /**
     * Assembles a two-part multipart whose Content-Type carries *protocol* (and *micalg* when given).
     */
    private static MimeMultipart multipart(String subtype, String protocol, String micalg, MimeBodyPart first, MimeBodyPart second) throws MessagingException {
        ProtocolMultipart multipart = new ProtocolMultipart(subtype, protocol, micalg);
        multipart.addBodyPart(first);
        multipart.addBodyPart(second);
        return multipart;
    }

    private static byte[] placeholderBytes() {
        return PLACEHOLDER.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * For "PGP SIGNATURE" this gives a BEGIN line, a blank line ending the empty armor headers,
     * one base64 line of the PLACEHOLDER bytes and an END line, all ending in CRLF.
     */
    private static String armored(String label) {
        return "-----BEGIN %s-----\r\n\r\n%s\r\n-----END %s-----\r\n"
                .formatted(label, Base64.getEncoder().encodeToString(placeholderBytes()), label);
    }

    /**
     * Writes to the protected contentType field of MimeMultipart, which the standard constructors
     * cannot extend with extra parameters.
     */
    private static final class ProtocolMultipart extends MimeMultipart {

        ProtocolMultipart(String subtype, String protocol, String micalg) throws MessagingException {
            super(subtype); // generates and writes the boundary into contentType
            // Parsing the generated header keeps its boundary while parameters are added, so the
            // result reads like multipart/signed with boundary, protocol and micalg.
            ContentType type = new ContentType(contentType);
            type.setParameter("protocol", protocol);
            if (Objects.nonNull(micalg)) {
                type.setParameter("micalg", micalg);
            }
            this.contentType = type.toString();
        }
    }
}
