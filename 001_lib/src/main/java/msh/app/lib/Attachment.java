/*
 * Holds an email attachment's file name, size and content type, with an optional transfer
 * encoding, type and raw bytes; the shorter constructors set whichever of these they omit to null.
 */
package msh.app.lib;

import java.util.Objects;

public record Attachment(String fileName, int size, String contentType, String contentTransferEncoding, String type, byte[] content) {

    public Attachment(String fileName, int size, String contentType) {
        this(fileName, size, contentType, null, null, null);
    }

    public Attachment(String fileName, int size, String contentType, String contentTransferEncoding, String type) {
        this(fileName, size, contentType, contentTransferEncoding, type, null);
    }

    public static Attachment of(String fileName, byte[] content, String contentType) {
        // Size is the byte count, so three bytes give 3; a null content gives 0.
        return new Attachment(fileName, Objects.nonNull(content) ? content.length : 0, contentType, null, null, content);
    }
}
