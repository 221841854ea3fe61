package com.sendmail.jilter;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the sendmail-jilter library (see {@link JilterHandler}): a handler's answer to
 * one step, sent to the MTA as its milter reply packet.
 */
public class JilterStatus {
    public static final JilterStatus SMFIS_CONTINUE = new JilterStatus(JilterProcessor.SMFIR_CONTINUE, null);
    public static final JilterStatus SMFIS_REJECT = new JilterStatus(JilterProcessor.SMFIR_REJECT, null);
    public static final JilterStatus SMFIS_DISCARD = new JilterStatus(JilterProcessor.SMFIR_DISCARD, null);
    public static final JilterStatus SMFIS_ACCEPT = new JilterStatus(JilterProcessor.SMFIR_ACCEPT, null);
    public static final JilterStatus SMFIS_TEMPFAIL = new JilterStatus(JilterProcessor.SMFIR_TEMPFAIL, null);

    private final byte replyCommand;
    private final String replyText;

    private JilterStatus(byte replyCommand, String replyText) {
        this.replyCommand = replyCommand;
        this.replyText = replyText;
    }

    /**
     * A reply with its own SMTP code: rcode "4xx" fails temporarily, "5xx" rejects; xcode is the
     * enhanced status code ("5.7.1") or null; each message line becomes one line of the reply.
     */
    public static JilterStatus makeCustomStatus(String rcode, String xcode, String[] messageLines) {
        String[] lines = messageLines == null || messageLines.length == 0 ? new String[]{""} : messageLines;
        StringBuilder reply = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            boolean last = i == lines.length - 1;
            reply.append(rcode).append(last ? ' ' : '-');
            if (xcode != null)
                reply.append(xcode).append(' ');
            reply.append(lines[i]).append(last ? "" : "\r\n");
        }
        return new JilterStatus(JilterProcessor.SMFIR_REPLYCODE, reply.toString());
    }

    void sendReplyPacket(WritableByteChannel channel) throws IOException {
        if (replyText == null)
            JilterProcessor.writePacket(channel, replyCommand);
        else
            JilterProcessor.writePacket(channel, replyCommand, (replyText + "\0").getBytes(StandardCharsets.UTF_8));
    }
}
