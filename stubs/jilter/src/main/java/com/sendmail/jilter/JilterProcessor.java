package com.sendmail.jilter;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the sendmail-jilter library (see {@link JilterHandler}): the milter wire protocol
 * (version 6, as Postfix speaks it) for one MTA connection. Each packet is a 4-byte big-endian
 * length, a command byte and its data; the processor decodes the MTA's commands, calls the
 * handler and writes the replies. Feed it the bytes read from the connection with
 * {@link #process}, and call {@link #close} when the connection ends.
 */
public class JilterProcessor {
    private static final int MILTER_VERSION = 6;
    private static final int MAX_CHUNK = 65535;

    // commands from the MTA (SMFIC_*)
    private static final byte SMFIC_ABORT = 'A';
    private static final byte SMFIC_BODY = 'B';
    private static final byte SMFIC_CONNECT = 'C';
    private static final byte SMFIC_MACRO = 'D';
    private static final byte SMFIC_BODYEOB = 'E';
    private static final byte SMFIC_HELO = 'H';
    private static final byte SMFIC_QUIT_NC = 'K';
    private static final byte SMFIC_HEADER = 'L';
    private static final byte SMFIC_MAIL = 'M';
    private static final byte SMFIC_EOH = 'N';
    private static final byte SMFIC_OPTNEG = 'O';
    private static final byte SMFIC_QUIT = 'Q';
    private static final byte SMFIC_RCPT = 'R';

    // replies to the MTA (SMFIR_*)
    static final byte SMFIR_ADDRCPT = '+';
    static final byte SMFIR_DELRCPT = '-';
    static final byte SMFIR_ACCEPT = 'a';
    static final byte SMFIR_REPLBODY = 'b';
    static final byte SMFIR_CONTINUE = 'c';
    static final byte SMFIR_DISCARD = 'd';
    static final byte SMFIR_ADDHEADER = 'h';
    static final byte SMFIR_CHGHEADER = 'm';
    static final byte SMFIR_PROGRESS = 'p';
    static final byte SMFIR_REJECT = 'r';
    static final byte SMFIR_TEMPFAIL = 't';
    static final byte SMFIR_REPLYCODE = 'y';

    // steps the filter asks the MTA to leave out (SMFIP_*)
    private static final int SMFIP_NOCONNECT = 0x01;
    private static final int SMFIP_NOHELO = 0x02;
    private static final int SMFIP_NOMAIL = 0x04;
    private static final int SMFIP_NORCPT = 0x08;
    private static final int SMFIP_NOBODY = 0x10;
    private static final int SMFIP_NOHDRS = 0x20;
    private static final int SMFIP_NOUNKNOWN = 0x100;
    private static final int SMFIP_NODATA = 0x200;

    private final JilterHandler handler;
    private final Properties macros = new Properties();
    /** Bytes received and not yet decoded, in write mode. */
    private ByteBuffer pending = ByteBuffer.allocate(8192);
    private boolean closed;

    public JilterProcessor(JilterHandler handler) {
        this.handler = handler;
    }

    /**
     * Decodes every complete packet of what was received so far, the rest of data is kept for the
     * next call; replies go to channel. Returns false once the MTA has quit the connection.
     */
    public boolean process(WritableByteChannel channel, ByteBuffer data) throws IOException {
        if (pending.remaining() < data.remaining()) {
            ByteBuffer larger = ByteBuffer.allocate(pending.position() + data.remaining() + 8192);
            pending = larger.put(pending.flip());
        }
        pending.put(data).flip();
        try {
            while (pending.remaining() >= 4 && pending.remaining() >= 4 + pending.getInt(pending.position())) {
                int length = pending.getInt();
                byte command = pending.get();
                ByteBuffer packet = pending.slice(pending.position(), length - 1);
                pending.position(pending.position() + length - 1);
                if (!dispatch(channel, command, packet))
                    return false;
            }
            return true;
        }
        finally {
            pending.compact();
        }
    }

    /** Ends the connection for the handler; only the first call reaches it. */
    public void close() {
        if (!closed) {
            closed = true;
            handler.close();
        }
    }

    private boolean dispatch(WritableByteChannel channel, byte command, ByteBuffer packet) throws IOException {
        switch (command) {
            case SMFIC_OPTNEG -> negotiate(channel, packet);
            case SMFIC_MACRO -> {
                packet.get(); // the command the macros belong to
                while (packet.hasRemaining())
                    macros.setProperty(readString(packet), readString(packet));
            }
            case SMFIC_CONNECT -> {
                String hostname = readString(packet);
                byte family = packet.get();
                InetAddress address = null;
                if (family == '4' || family == '6') {
                    packet.getShort(); // port
                    address = InetAddress.getByName(readString(packet));
                }
                handler.connect(hostname, address, macros).sendReplyPacket(channel);
            }
            case SMFIC_HELO -> handler.helo(readString(packet), macros).sendReplyPacket(channel);
            case SMFIC_MAIL -> handler.envfrom(readStrings(packet), macros).sendReplyPacket(channel);
            case SMFIC_RCPT -> handler.envrcpt(readStrings(packet), macros).sendReplyPacket(channel);
            case SMFIC_HEADER -> handler.header(readString(packet), readString(packet)).sendReplyPacket(channel);
            case SMFIC_EOH -> handler.eoh().sendReplyPacket(channel);
            case SMFIC_BODY -> handler.body(packet.asReadOnlyBuffer()).sendReplyPacket(channel);
            case SMFIC_BODYEOB -> handler.eom(new EOMActions(channel), macros).sendReplyPacket(channel);
            case SMFIC_ABORT -> handler.abort();
            case SMFIC_QUIT -> {
                close();
                return false;
            }
            case SMFIC_QUIT_NC -> {
                // the MTA starts a new connection on the same socket
                close();
                closed = false;
                macros.clear();
            }
            // DATA and unknown SMTP commands, when the MTA sends them anyway
            default -> JilterStatus.SMFIS_CONTINUE.sendReplyPacket(channel);
        }
        return true;
    }

    /** Answers the MTA's offer with our version, the modifications and the steps to leave out. */
    private void negotiate(WritableByteChannel channel, ByteBuffer packet) throws IOException {
        int version = packet.getInt();
        int actions = packet.getInt();
        int protocol = packet.getInt();
        int supported = handler.getSupportedProcesses();
        int leaveOut = SMFIP_NOUNKNOWN | SMFIP_NODATA;
        if ((supported & JilterHandler.PROCESS_CONNECT) == 0)
            leaveOut |= SMFIP_NOCONNECT;
        if ((supported & JilterHandler.PROCESS_HELO) == 0)
            leaveOut |= SMFIP_NOHELO;
        if ((supported & JilterHandler.PROCESS_ENVFROM) == 0)
            leaveOut |= SMFIP_NOMAIL;
        if ((supported & JilterHandler.PROCESS_ENVRCPT) == 0)
            leaveOut |= SMFIP_NORCPT;
        if ((supported & JilterHandler.PROCESS_HEADER) == 0)
            leaveOut |= SMFIP_NOHDRS;
        if ((supported & JilterHandler.PROCESS_BODY) == 0)
            leaveOut |= SMFIP_NOBODY;
        ByteBuffer reply = ByteBuffer.allocate(12)
            .putInt(Math.min(version, MILTER_VERSION))
            .putInt(handler.getRequiredModifications() & actions)
            .putInt(leaveOut & protocol);
        writePacket(channel, SMFIC_OPTNEG, reply.array());
    }

    /** Reads one NUL-terminated string (the rest of the packet when no NUL follows). */
    private static String readString(ByteBuffer packet) {
        int start = packet.position();
        int end = start;
        while (end < packet.limit() && packet.get(end) != 0)
            end++;
        byte[] bytes = new byte[end - start];
        packet.get(bytes);
        if (packet.hasRemaining())
            packet.get(); // the NUL
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String[] readStrings(ByteBuffer packet) {
        List<String> strings = new ArrayList<>();
        while (packet.hasRemaining())
            strings.add(readString(packet));
        return strings.toArray(String[]::new);
    }

    private static byte[] cString(String value) {
        return (value + "\0").getBytes(StandardCharsets.UTF_8);
    }

    static void writePacket(WritableByteChannel channel, byte command, byte[]... parts) throws IOException {
        int length = 1;
        for (byte[] part : parts)
            length += part.length;
        ByteBuffer packet = ByteBuffer.allocate(4 + length).putInt(length).put(command);
        for (byte[] part : parts)
            packet.put(part);
        packet.flip();
        while (packet.hasRemaining())
            channel.write(packet);
    }

    /** Writes each modification as its reply packet while the handler is in eom. */
    private static class EOMActions implements JilterEOMActions {
        private final WritableByteChannel channel;

        EOMActions(WritableByteChannel channel) {
            this.channel = channel;
        }

        @Override
        public void addheader(String headerf, String headerv) throws IOException {
            writePacket(channel, SMFIR_ADDHEADER, cString(headerf), cString(headerv));
        }

        @Override
        public void chgheader(String headerf, int hdridx, String headerv) throws IOException {
            byte[] index = ByteBuffer.allocate(4).putInt(hdridx).array();
            writePacket(channel, SMFIR_CHGHEADER, index, cString(headerf), cString(headerv == null ? "" : headerv));
        }

        @Override
        public void addrcpt(String rcpt) throws IOException {
            writePacket(channel, SMFIR_ADDRCPT, cString(rcpt));
        }

        @Override
        public void delrcpt(String rcpt) throws IOException {
            writePacket(channel, SMFIR_DELRCPT, cString(rcpt));
        }

        @Override
        public void replacebody(ByteBuffer bodyp) throws IOException {
            ByteBuffer body = bodyp.duplicate();
            while (body.hasRemaining()) {
                byte[] chunk = new byte[Math.min(body.remaining(), MAX_CHUNK)];
                body.get(chunk);
                writePacket(channel, SMFIR_REPLBODY, chunk);
            }
        }

        @Override
        public void progress() throws IOException {
            writePacket(channel, SMFIR_PROGRESS);
        }
    }
}
