package msh.app.lib.helpers;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Recognises signed and encrypted (S/MIME and PGP) mail parts from their structure,
 * without ever decrypting or verifying anything.
 */
@Slf4j
@UtilityClass
public class MimeProtectionHelper {

    private static final String MULTIPART_ENCRYPTED = "multipart/encrypted";
    private static final String MULTIPART_SIGNED = "multipart/signed";
    private static final String MULTIPART_MIXED = "multipart/mixed";
    private static final String MULTIPART_ANY = "multipart/*";
    private static final String TEXT_PLAIN = "text/plain";

    private static final Set<String> PKCS7_MIME = Set.of("application/pkcs7-mime", "application/x-pkcs7-mime");
    private static final String SMIME_TYPE = "smime-type";

    /** smime-type values of encrypted S/MIME content. */
    private static final Set<String> SMIME_ENCRYPTED_TYPES = Set.of("enveloped-data", "authenveloped-data");
    /** smime-type value of opaque-signed S/MIME content. */
    private static final String SMIME_SIGNED_TYPE = "signed-data";
    /** File name of a detached S/MIME signature. */
    private static final String DETACHED_SIGNATURE_NAME = "smime.p7s";

    private static final String PGP_MESSAGE = "-----BEGIN PGP MESSAGE-----";
    private static final String PGP_SIGNED_MESSAGE = "-----BEGIN PGP SIGNED MESSAGE-----";
    private static final int MAX_TEXT_PART_DEPTH = 3;
    private static final int MAX_LEADING_BLANK_LINES = 20;

    /**
     * True when the part is an encrypted container (also as the signed part of multipart/signed
     * or the first part of multipart/mixed) or its first text part starts with a PGP message armor.
     */
    public static boolean isEncrypted(Part part) {
        // An unparsable Content-Type counts as not protected.
        return contentType(part).map(type -> isEncrypted(part, type)).orElse(false);
    }

    /**
     * True when the part is a signed container (also as the first part of multipart/mixed) or its
     * first text part starts with a PGP signed message armor.
     */
    public static boolean isSigned(Part part) {
        return contentType(part).map(type -> isSigned(part, type)).orElse(false);
    }

    /** Convenience for rules that do not distinguish signed from encrypted. */
    public static boolean isSignedOrEncrypted(Part part) {
        return isSigned(part) || isEncrypted(part);
    }

    /**
     * The protection kind of the part, signed taking precedence over encrypted; empty when the
     * part is not protected at all.
     */
    public static Optional<String> protection(Part part) {
        // A multipart/signed whose first part is encrypted reports "signed" here, although
        // isEncrypted is also true for it.
        if (isSigned(part)) {
            return Optional.of("signed");
        }
        return isEncrypted(part) ? Optional.of("encrypted") : Optional.empty();
    }

    /**
     * Like {@link #protection(Part)} but from the container structure only, descending one
     * *multipart/mixed* level; PGP armor in text parts is not considered.
     */
    public static Optional<String> containerProtection(Part part) {
        Optional<ContentType> type = contentType(part);
        if (type.isEmpty()) {
            return Optional.empty();
        }
        if (isContainerSigned(part, type.get(), true)) {
            return Optional.of("signed");
        }
        return isContainerEncrypted(part, type.get(), true) ? Optional.of("encrypted") : Optional.empty();
    }

    /**
     * Advice sentence on pairing a rule with a rule on the given protection kind.
     */
    public static String skippedAdvice(String protection) {
        // Capitalises the first letter, "signed" becomes "Signed"; protection must not be empty.
        String now = protection.substring(0, 1).toUpperCase(Locale.ROOT) + protection.substring(1);
        return "Pair this rule with a rule on Message type %s (block, quarantine or notify) if such messages must not pass as they are.".formatted(now);
    }

    private static boolean isEncrypted(Part part, ContentType type) {
        return isContainerEncrypted(part, type, true) || startsWithArmor(part, type, PGP_MESSAGE);
    }

    private static boolean isSigned(Part part, ContentType type) {
        return isContainerSigned(part, type, true) || startsWithArmor(part, type, PGP_SIGNED_MESSAGE);
    }

    private static boolean isContainerEncrypted(Part part, ContentType type, boolean insideMixed) {
        if (type.match(MULTIPART_ENCRYPTED)) {
            return true;
        }
        if (isPkcs7Mime(type)) {
            // without an smime-type, anything but a detached signature is taken as encrypted
            return smimeType(type).map(SMIME_ENCRYPTED_TYPES::contains).orElseGet(() -> !isDetachedSignature(part, type));
        }
        if (type.match(MULTIPART_SIGNED)) {
            // the signed first part may itself be encrypted
            return firstBodyPart(part).map(MimeProtectionHelper::isEncrypted).orElse(false);
        }
        if (insideMixed && type.match(MULTIPART_MIXED)) {
            // The child is checked with insideMixed false, so only one multipart/mixed level is
            // descended.
            return firstChild(part).map(child -> isContainerEncrypted(child.part(), child.type(), false)).orElse(false);
        }
        return false;
    }

    private static boolean isContainerSigned(Part part, ContentType type, boolean insideMixed) {
        if (type.match(MULTIPART_SIGNED)) {
            return true;
        }
        if (isPkcs7Mime(type)) {
            // only an explicit signed-data smime-type counts as signed
            return smimeType(type).filter(SMIME_SIGNED_TYPE::equals).isPresent();
        }
        if (insideMixed && type.match(MULTIPART_MIXED)) {
            return firstChild(part).map(child -> isContainerSigned(child.part(), child.type(), false)).orElse(false);
        }
        return false;
    }

    private static Optional<Child> firstChild(Part part) {
        return firstBodyPart(part).flatMap(child -> contentType(child).map(childType -> new Child(child, childType)));
    }

    private static boolean isPkcs7Mime(ContentType type) {
        // The base type is lower-cased so both the standard and the x- variant match in any case.
        return PKCS7_MIME.contains(type.getBaseType().toLowerCase(Locale.ROOT));
    }

    /** The smime-type parameter, stripped and lower-cased; empty when absent or blank. */
    private static Optional<String> smimeType(ContentType type) {
        return Optional.ofNullable(type.getParameter(SMIME_TYPE))
                .map(value -> value.strip().toLowerCase(Locale.ROOT))
                .filter(value -> !value.isEmpty());
    }

    /**
     * True when the Content-Type name, or else the file name, is the detached signature name,
     * ignoring case.
     */
    private static boolean isDetachedSignature(Part part, ContentType type) {
        // The Content-Type name wins over the file name; " SMIME.P7S" still matches after
        // stripping and ignoring case.
        return Optional.ofNullable(type.getParameter("name"))
                .or(() -> fileName(part))
                .map(String::strip)
                .filter(DETACHED_SIGNATURE_NAME::equalsIgnoreCase)
                .isPresent();
    }

    private static Optional<String> fileName(Part part) {
        try {
            return Optional.ofNullable(part.getFileName());
        } catch (Exception exception) {
            return Optional.empty();
        }
    }

    private static boolean startsWithArmor(Part part, ContentType type, String armorHeader) {
        return firstTextPart(part, type, 0)
                .flatMap(MimeProtectionHelper::firstNonBlankLine)
                .filter(armorHeader::equals)
                .isPresent();
    }

    /** First text/plain part, following the first parts of non-protected multipart wrappers. */
    private static Optional<Part> firstTextPart(Part part, ContentType type, int depth) {
        // text/plain is accepted before the depth test: mixed, alternative, mixed, then text/plain
        // reaches depth 3 and is still found, but a fourth multipart level is not entered.
        if (type.match(TEXT_PLAIN)) {
            return Optional.of(part);
        }
        // Signed and encrypted containers are not entered, so armor is only looked for in
        // unprotected wrappers.
        if (depth >= MAX_TEXT_PART_DEPTH || !type.match(MULTIPART_ANY) || type.match(MULTIPART_SIGNED) || type.match(MULTIPART_ENCRYPTED)) {
            return Optional.empty();
        }
        return firstBodyPart(part)
                .flatMap(child -> contentType(child)
                .flatMap(childType -> firstTextPart(child, childType, depth + 1)));
    }

    private static Optional<Part> firstBodyPart(Part part) {
        try {
            // Non-multipart content or a multipart with no parts gives empty.
            if (part.getContent() instanceof Multipart multipart && multipart.getCount() > 0) {
                return Optional.of(multipart.getBodyPart(0));
            }
        } catch (Exception exception) {
            log.debug("Cannot read the first body part: {}", exception.getMessage());
        }
        return Optional.empty();
    }

    /** First non-blank line of a text part, looking at a bounded number of leading lines. */
    private static Optional<String> firstNonBlankLine(Part part) {
        // ISO-8859-1 maps every byte to a character, so decoding never fails and the ASCII armor
        // header still compares equal.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(part.getInputStream(), StandardCharsets.ISO_8859_1))) {
            // At most 20 lines are read; armor after 20 blank lines is not recognised.
            for (int index = 0; index < MAX_LEADING_BLANK_LINES; index++) {
                String line = reader.readLine();
                if (Objects.isNull(line)) {
                    break;
                }
                if (!line.isBlank()) {
                    // Stripped so a trailing CR or spaces do not stop the exact match with the
                    // armor header.
                    return Optional.of(line.strip());
                }
            }
        } catch (Exception exception) {
            log.debug("Cannot read the text part: {}", exception.getMessage());
        }
        return Optional.empty();
    }

    private static Optional<ContentType> contentType(Part part) {
        try {
            // A part without Content-Type is treated as text/plain.
            String header = Optional.ofNullable(part.getContentType()).orElse(TEXT_PLAIN);
            return Optional.of(new ContentType(header));
        } catch (Exception exception) {
            log.warn("Cannot parse Content-Type, treating the message as not signed or encrypted: {}", exception.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Keeps a part with its parsed Content-Type so the header is parsed only once.
     */
    private record Child(Part part, ContentType type) {
    }
}
