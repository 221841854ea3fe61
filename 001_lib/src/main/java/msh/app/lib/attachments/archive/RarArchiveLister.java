/*
 * Lists the members of a RAR 4.x or RAR 5 archive by walking its block headers and jumping over
 * member data, so no content is ever decompressed. list picks the parser from the configured
 * format and turns any runtime failure into an UnreadableException. Both parsers start after the
 * fixed marker, bound every read by the current header, add one RawEntry with empty content per
 * file block, and stop at the end block or the end of the bytes. advance, require and the Cursor
 * reader keep each step inside the array and always moving forward.
 */
package msh.app.lib.attachments.archive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** RAR listing, parsed from the block headers. */
class RarArchiveLister implements ArchiveLister {

    /**
     * Message for every structural failure, both from require and from list wrapping runtime
     * errors.
     */
    private static final String CORRUPTED = "corrupted RAR archive";

    // RAR 4.x block layout.
    private static final int RAR4_MARKER_SIZE = 7;
    private static final int RAR4_BLOCK_HEADER_SIZE = 7;
    /**
     * Offsets are relative to the end of the 7-byte block header: packed size at 0, unpacked size
     * at 4, name length at 19.
     */
    private static final int RAR4_FILE_HEADER_FIELDS = 25; // fixed fields before the name
    private static final int RAR4_MAIN_HEADER = 0x73;
    private static final int RAR4_FILE_HEADER = 0x74;
    private static final int RAR4_END = 0x7B;
    private static final int RAR4_MAIN_ENCRYPTED_HEADERS = 0x0080; // file names encrypted

    private static final int RAR4_LONG_BLOCK = 0x8000; // block carries an extra 32-bit size
    private static final int RAR4_FILE_ENCRYPTED = 0x0004;
    private static final int RAR4_FILE_LARGE = 0x0100; // 64-bit sizes add high words
    private static final int RAR4_FILE_UNICODE = 0x0200;
    /**
     * A block counts as a directory only when all three bits of this mask are set; a partial match
     * is treated as a file.
     */
    private static final int RAR4_DIRECTORY_MASK = 0x00E0;

    // RAR 5 block layout. Header integers are base-128 variable-length, except fixed 4-byte fields.
    private static final int RAR5_MARKER_SIZE = 8;
    private static final int RAR5_HEADER_CRC_SIZE = 4;
    private static final int RAR5_FILE_HEADER = 2;
    private static final int RAR5_ENCRYPTION_HEADER = 4;
    private static final int RAR5_END = 5;

    private static final int RAR5_HAS_EXTRA = 0x0001;
    private static final int RAR5_HAS_DATA = 0x0002;
    private static final int RAR5_FILE_DIRECTORY = 0x0001;
    private static final int RAR5_FILE_HAS_MTIME = 0x0002;
    private static final int RAR5_FILE_HAS_CRC = 0x0004;
    private static final int RAR5_EXTRA_ENCRYPTION = 0x01;

    /**
     * RAR5 selects listRar5; any other value falls back to the RAR 4.x parser.
     */
    private final ArchiveFormat format;

    RarArchiveLister(ArchiveFormat format) {
        this.format = format;
    }

    @Override
    public List<RawEntry> list(byte[] bytes, Scan scan, int depth)
            throws UnreadableException {
        try {
            return this.format == ArchiveFormat.RAR5
                    ? listRar5(bytes, scan.limits(), depth)
                    : listRar4(bytes, scan.limits(), depth);
        }
        catch (UnreadableException unreadableException) {
            throw unreadableException;
        }
        catch (RuntimeException ex) {
            throw new UnreadableException(CORRUPTED, ex);
        }
    }

    /// RAR 4.x blocks: each carries its own header size and, when flagged, a data size that lets us
    /// skip over stored member data without reading it.
    private List<RawEntry> listRar4(byte[] bytes, ArchiveLimits limits, int depth) throws UnreadableException {
        List<RawEntry> entries = new ArrayList<>();
        // pos is a long so headerEnd plus a 64-bit data size cannot overflow, and a position
        // beyond the array simply fails the loop test.
        long pos = RAR4_MARKER_SIZE;
        while (pos + RAR4_BLOCK_HEADER_SIZE <= bytes.length) {
            int at = (int) pos;
            // The first two bytes of the block are not read; type, flags and header size follow,
            // the last two as little-endian 16-bit values.
            int type = bytes[at + 2] & 0xFF;
            int flags = u16(bytes, at + 3);
            int headerSize = u16(bytes, at + 5);
            int headerEnd = at + headerSize;
            // The header must cover at least the 7 common bytes and end inside the array, which
            // bounds every later read of this block.
            require(headerSize >= RAR4_BLOCK_HEADER_SIZE && headerEnd <= bytes.length);
            int p = at + RAR4_BLOCK_HEADER_SIZE;
            long dataSize = 0;
            if ((flags & RAR4_LONG_BLOCK) != 0) {
                require(p + 4 <= headerEnd);
                dataSize = u32(bytes, p);
            }
            // A main header flagged this way means member names cannot be read, so listing stops
            // with a dedicated exception.
            if (type == RAR4_MAIN_HEADER && (flags & RAR4_MAIN_ENCRYPTED_HEADERS) != 0) throw new EncryptedNamesException("RAR archive with encrypted file names");
            if (type == RAR4_FILE_HEADER) {
                require(p + RAR4_FILE_HEADER_FIELDS <= headerEnd);
                long packedSize = u32(bytes, p);
                long unpackedSize = u32(bytes, p + 4);
                int nameSize = u16(bytes, p + 19);
                int q = p + RAR4_FILE_HEADER_FIELDS;
                if ((flags & RAR4_FILE_LARGE) != 0) {
                    require(q + 8 <= headerEnd);
                    // The high words extend both sizes, e.g. low word 0x10 with high word 1 gives
                    // 0x1_0000_0010.
                    packedSize += u32(bytes, q) << 32;
                    unpackedSize += u32(bytes, q + 4) << 32;
                    q += 8;
                }
                require(q + nameSize <= headerEnd);
                String name = rar4Name(bytes, q, nameSize, (flags & RAR4_FILE_UNICODE) != 0);
                // The limit is checked with the count the list would reach, so it fails before the
                // extra entry is stored.
                ArchiveLister.checkCount(entries.size() + 1, limits);
                entries.add(new RawEntry(ArchiveLister.entry(name, unpackedSize,
                        (flags & RAR4_DIRECTORY_MASK) == RAR4_DIRECTORY_MASK,
                        (flags & RAR4_FILE_ENCRYPTED) != 0, depth, ArchiveEntry.NO_HEADER), Optional.empty()));
                // For file blocks the packed size, including its high word, is the amount of data
                // to jump over.
                dataSize = packedSize;
            }
            // An end block stops the walk even if bytes remain after it.
            if (type == RAR4_END) break;
            // Next block = header end + data, e.g. a block at 7 with header size 32 and packed
            // size 100 leads to 139.
            pos = advance(pos, headerEnd + dataSize);
        }
        return entries;
    }

    private static String rar4Name(byte[] bytes, int at, int size, boolean unicode) {
        // A Unicode name ends at the first NUL; anything after it is not decoded.
        int end = at + size;
        if (unicode) {
            for (int i = at; i < end; i++) {
                if (bytes[i] == 0) {
                    end = i;
                    break;
                }
            }
        }
        // Non-Unicode names decode as ISO-8859-1, one character per byte, so they never fail to
        // decode.
        return new String(bytes, at, end - at, unicode ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }

    /// RAR 5 blocks put the total header size after the header CRC, then type, flags, and an
    /// optional data size.
    private List<RawEntry> listRar5(byte[] bytes, ArchiveLimits limits, int depth) throws UnreadableException {
        List<RawEntry> entries = new ArrayList<>();
        long pos = RAR5_MARKER_SIZE;
        // At least one byte must follow the 4-byte CRC for the header-size integer to start.
        while (pos + RAR5_HEADER_CRC_SIZE < bytes.length) {
            Cursor sizeCursor = new Cursor(bytes, (int) pos + RAR5_HEADER_CRC_SIZE, bytes.length);
            // The header size counts bytes from just after this integer, so headerStart is where
            // the size field ends.
            long headerSize = sizeCursor.vint();
            int headerStart = sizeCursor.at;
            // A positive size that fits the array keeps headerEnd in range and guarantees advance
            // moves forward.
            require(headerSize > 0 && headerSize <= bytes.length - headerStart);
            int headerEnd = (int) (headerStart + headerSize);
            Cursor cursor = new Cursor(bytes, headerStart, headerEnd);
            long type = cursor.vint();
            long flags = cursor.vint();
            // The extra size precedes the data size, and each is present only when its flag bit is
            // set.
            long extraSize = (flags & RAR5_HAS_EXTRA) != 0 ? cursor.vint() : 0;
            long dataSize = (flags & RAR5_HAS_DATA) != 0 ? cursor.vint() : 0;
            require(extraSize >= 0 && extraSize <= headerEnd - cursor.at);
            require(dataSize >= 0);
            // The extra area occupies the tail of the header.
            long extraStart = headerEnd - extraSize;
            if (type == RAR5_ENCRYPTION_HEADER) throw new EncryptedNamesException("RAR archive with encrypted file names");
            if (type == RAR5_FILE_HEADER) {
                // File fields follow the common ones in this order; mtime and CRC are fixed 4-byte
                // fields, read only when flagged.
                long fileFlags = cursor.vint();
                long unpackedSize = cursor.vint();
                cursor.vint(); // attributes
                if ((fileFlags & RAR5_FILE_HAS_MTIME) != 0) cursor.skip(4);
                if ((fileFlags & RAR5_FILE_HAS_CRC) != 0) cursor.skip(4);
                cursor.vint(); // compression information
                cursor.vint(); // host OS
                long nameLength = cursor.vint();
                // The name must end before the extra area starts.
                require(nameLength >= 0 && nameLength <= extraStart - cursor.at);
                String name = new String(bytes, cursor.at, (int) nameLength, StandardCharsets.UTF_8);
                boolean protect = hasEncryptionRecord(bytes, extraStart, headerEnd);
                ArchiveLister.checkCount(entries.size() + 1, limits);
                entries.add(new RawEntry(ArchiveLister.entry(name, unpackedSize,
                        (fileFlags & RAR5_FILE_DIRECTORY) != 0, protect, depth, ArchiveEntry.NO_HEADER), Optional.empty()));
            }
            if (type == RAR5_END) break;
            // Member data is skipped by its declared size, never read.
            pos = advance(pos, headerEnd + dataSize);
        }
        return entries;
    }

    /// Whether the block's extra area holds a record announcing that the entry is encrypted.
    private static boolean hasEncryptionRecord(byte[] bytes, long from, long to) throws UnreadableException {
        if (from >= to) return false;
        Cursor cursor = new Cursor(bytes, (int) from, (int) to);
        // Each record is a size integer, counted from just after it, followed by a type integer.
        while (cursor.at < to) {
            long recordSize = cursor.vint();
            int recordStart = cursor.at;
            // A matching type returns at once, before that record's bounds are checked.
            if (cursor.vint() == RAR5_EXTRA_ENCRYPTION) return true;
            long recordEnd = recordStart + recordSize;
            require(recordSize > 0 && recordEnd >= cursor.at && recordEnd <= to);
            cursor.at = (int) recordEnd;
        }
        return false;
    }

    /**
     * Advances to the next block position, failing unless it moves forward, so that a corrupt
     * archive cannot keep the loop from terminating.
     */
    private static long advance(long position, long next) throws UnreadableException {
        require(next > position);
        return next;
    }

    private static void require(boolean condition) throws UnreadableException {
        if (!condition) throw new UnreadableException(CORRUPTED);
    }

    private static int u16(byte[] bytes, int at) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return (bytes[at] & 0xFF) | ((bytes[at + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] bytes, int at) {
        return (bytes[at] & 0xFFL)
                | ((bytes[at + 1] & 0xFFL) << 8)
                | ((bytes[at + 2] & 0xFFL) << 16)
                | ((bytes[at + 3] & 0xFFL) << 24);
    }

    /** Bounded reader over one header. */
    private static final class Cursor {

        private final byte[] bytes;
        private final int end;
        private int at;

        Cursor(byte[] bytes, int from, int to) {
            // An IllegalStateException from here, vint or skip reaches list and is reported as a
            // corrupted archive.
            if (from < 0 || to > bytes.length || from > to) throw new IllegalStateException("header outside the archive");
            this.bytes = bytes;
            this.at = from;
            this.end = to;
        }

        /** A base-128 integer, seven value bits per byte, least significant group first. */
        long vint() {
            long value = 0;
            // At most ten bytes are read; e.g. 0x81 then 0x01 gives 1 + (1 << 7) = 129.
            for (int shift = 0; shift < 70; shift += 7) {
                if (this.at >= this.end) throw new IllegalStateException("variable length integer outside the header");
                int b = this.bytes[this.at++] & 0xFF;
                value |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value;
            }
            throw new IllegalStateException("variable length integer too long");
        }

        void skip(int count) {
            if (count < 0 || count > this.end - this.at) throw new IllegalStateException("field outside the header");
            this.at += count;
        }
    }
}
