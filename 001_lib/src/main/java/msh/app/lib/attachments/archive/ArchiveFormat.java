package msh.app.lib.attachments.archive;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum ArchiveFormat {

    ZIP("ZIP"),
    SEVEN_ZIP("7z"),
    RAR4("RAR"),
    RAR5("RAR5"),
    TAR("TAR"),
    GZIP("GZIP"),
    TAR_GZIP("TAR.GZ");

    /**
     * Covers the TAR check, whose 5 magic bytes end at 257 + 5 = 262.
     */
    public static final int DETECTION_BYTES = 265;

    private static final byte[] ZIP_LOCAL = {0x50, 0x4B, 0x03, 0x04};
    private static final byte[] ZIP_EMPTY = {0x50, 0x4B, 0x05, 0x06};
    private static final byte[] ZIP_SPANNED = {0x50, 0x4B, 0x07, 0x08};
    private static final byte[] SEVEN_ZIP_MAGIC = {0x37, 0x7A, (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C};
    private static final byte[] RAR4_MAGIC = {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00};
    private static final byte[] RAR5_MAGIC = {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00};
    private static final byte[] GZIP_MAGIC = {0x1F, (byte) 0x8B};
    private static final byte[] TAR_MAGIC = {'u', 's', 't', 'a', 'r'};
    private static final int TAR_MAGIC_OFFSET = 257;

    private final String displayName;

    // Detection trusts only these signatures at their fixed offsets.
    // No extension, media type, regex, or filename is read here. Zip-derived formats (JAR, EPUB,
    // OpenDocument, etc.) are detected as ZIP because that is the part's actual structure. The ZIP local
    // header, the end-of-central-directory record and the spanned one all count, so empty or split
    // archives are not rejected.
    public static Optional<ArchiveFormat> detect(byte[] content) {
        if (startsWith(content, 0, ZIP_LOCAL) || startsWith(content, 0, ZIP_EMPTY) || startsWith(content, 0, ZIP_SPANNED))
            return Optional.of(ZIP);
        if (startsWith(content, 0, SEVEN_ZIP_MAGIC))
            return Optional.of(SEVEN_ZIP);
        if (startsWith(content, 0, RAR5_MAGIC))
            return Optional.of(RAR5);
        if (startsWith(content, 0, RAR4_MAGIC))
            return Optional.of(RAR4);
        if (startsWith(content, 0, GZIP_MAGIC))
            return Optional.of(GZIP);
        if (startsWith(content, TAR_MAGIC_OFFSET, TAR_MAGIC))
            return Optional.of(TAR);
        return Optional.empty();
    }

    /**
     * Content shorter than offset plus magic length is a mismatch, not an out-of-range error. An
     * empty array matches nothing.
     */
    static boolean startsWith(byte[] content, int offset, byte[] magic) {
        return (content.length >= offset + magic.length)
            && Arrays.equals(content, offset, offset + magic.length, magic, 0, magic.length);
    }

}
