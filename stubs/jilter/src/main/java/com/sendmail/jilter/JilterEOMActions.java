package com.sendmail.jilter;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the sendmail-jilter library (see {@link JilterHandler}): the modifications a
 * handler sends to the MTA during {@link JilterHandler#eom}. Each call writes its reply at once.
 */
public interface JilterEOMActions {
    void addheader(String headerf, String headerv) throws IOException;

    /** Changes the index-th (from 1) header of that name; a null value deletes it. */
    void chgheader(String headerf, int hdridx, String headerv) throws IOException;

    void addrcpt(String rcpt) throws IOException;

    void delrcpt(String rcpt) throws IOException;

    /** Replaces the whole body (CRLF line ends). */
    void replacebody(ByteBuffer bodyp) throws IOException;

    /** Tells the MTA that the handler is still working, so that it does not time out. */
    void progress() throws IOException;
}
