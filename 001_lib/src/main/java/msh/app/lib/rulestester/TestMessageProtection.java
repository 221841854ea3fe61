package msh.app.lib.rulestester;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * How a synthetic test message is protected. <b>NONE</b> is plain; the signed modes wrap the body and
 * attachments in a signature envelope. The opaque signed and the encrypted modes put body and
 * attachments inside the protected payload, so they are not readable by the rules.
 *
 * @see msh.app.lib.helpers.MimeProtectionBuilder
 */
@Getter
@RequiredArgsConstructor
public enum TestMessageProtection
{
  /**
   * bodyReadable is false only for the opaque-signed and the encrypted modes.
   */
  NONE("None", true),
  SIGNED_SMIME("Signed (S/MIME)", true),
  SIGNED_PGP("Signed (PGP/MIME)", true),
  /** S/MIME signed-data: the content sits inside the signature blob, so the body stays hidden like
   * in the encrypted modes. */
  SIGNED_OPAQUE_SMIME("Signed, opaque (S/MIME)", false),
  ENCRYPTED_SMIME("Encrypted (S/MIME)", false),
  ENCRYPTED_PGP("Encrypted (PGP/MIME)", false);

  /** Explains why body and attachments are not readable when the message is encrypted. */
  public static final String UNREADABLE_HINT = "An encrypted message carries its body and attachments inside the ciphertext; rules cannot see them.";

  /**
   * label is the display text for the mode.
   */
  private final String label;
  private final boolean bodyReadable;

  /**
   * Detects the protection from the part's content type; NONE when the content type cannot be read
   * or matches no protected form.
   */
  public static TestMessageProtection of(jakarta.mail.Part part)
  {
    // The first constant in declaration order whose matches holds wins. NONE never matches, so it
    // is reached only through the fallbacks.
    return contentType(part)
        .map(type -> Arrays.stream(values())
            .filter(protection -> protection.matches(type))
            .findFirst()
            .orElse(NONE))
        .orElse(NONE);
  }

  private boolean matches(jakarta.mail.internet.ContentType type)
  {
    // A missing parameter reads as "", and values are lower-cased, so the tests below never see
    // null and ignore case.
    String protocol = parameter(type, "protocol");
    String smimeType = parameter(type, "smime-type");
    return switch (this)
    {
      case NONE -> false;
      // contains lets both the plain and the x- prefixed signature protocol names match.
      case SIGNED_SMIME -> type.match("multipart/signed") && protocol.contains("pkcs7-signature");
      case SIGNED_PGP -> type.match("multipart/signed") && protocol.contains("pgp-signature");
      case SIGNED_OPAQUE_SMIME -> isPkcs7Mime(type) && smimeType.equals("signed-data");
      case ENCRYPTED_SMIME -> isPkcs7Mime(type) && smimeType.equals("enveloped-data");
      // Any multipart/encrypted counts as PGP, whatever its protocol parameter says.
      case ENCRYPTED_PGP -> type.match("multipart/encrypted");
    };
  }

  private static boolean isPkcs7Mime(jakarta.mail.internet.ContentType type)
  {
    // Both the standard and the x- prefixed PKCS#7 type are accepted.
    return type.match("application/pkcs7-mime") || type.match("application/x-pkcs7-mime");
  }

  private static String parameter(jakarta.mail.internet.ContentType type, String name)
  {
    return Optional.ofNullable(type.getParameter(name)).map(value -> value.strip().toLowerCase(java.util.Locale.ROOT)).orElse("");
  }

  private static Optional<jakarta.mail.internet.ContentType> contentType(jakarta.mail.Part part)
  {
    try
    {
      // A null or malformed content type throws here and yields empty, which of maps to NONE.
      return Optional.of(new jakarta.mail.internet.ContentType(part.getContentType()));
    }
    catch (Exception e)
    {
      return Optional.empty();
    }
  }
}
