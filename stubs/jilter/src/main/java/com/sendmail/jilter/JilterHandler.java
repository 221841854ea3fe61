package com.sendmail.jilter;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Stand-in for the sendmail-jilter library (package com.sendmail.jilter), which no registry
 * serves: own code written from its callers. A handler gets the callbacks of one MTA connection
 * from a {@link JilterProcessor}; the properties are the macros the MTA has sent so far.
 */
public interface JilterHandler {
    int PROCESS_CONNECT = 0x01;
    int PROCESS_HELO = 0x02;
    int PROCESS_ENVFROM = 0x04;
    int PROCESS_ENVRCPT = 0x08;
    int PROCESS_HEADER = 0x10;
    int PROCESS_BODY = 0x20;

    /** Modification flags, as the milter protocol numbers them (SMFIF_*). */
    int SMFIF_NONE = 0x00;
    int SMFIF_ADDHDRS = 0x01;
    int SMFIF_CHGBODY = 0x02;
    int SMFIF_MODBODY = SMFIF_CHGBODY;
    int SMFIF_ADDRCPT = 0x04;
    int SMFIF_DELRCPT = 0x08;
    int SMFIF_CHGHDRS = 0x10;

    /** The client's host name and address (null when it came through a local socket). */
    JilterStatus connect(String hostname, InetAddress hostaddr, Properties properties);

    JilterStatus helo(String helohost, Properties properties);

    /** argv[0] is the sender address, the rest are its ESMTP arguments. */
    JilterStatus envfrom(String[] argv, Properties properties);

    /** argv[0] is the recipient address, the rest are its ESMTP arguments. */
    JilterStatus envrcpt(String[] argv, Properties properties);

    JilterStatus header(String headerf, String headerv);

    JilterStatus eoh();

    /** One chunk of the body (CRLF line ends), valid only during the call. */
    JilterStatus body(ByteBuffer bodyp);

    /** End of message: the modifications go through eomActions before the returned status. */
    JilterStatus eom(JilterEOMActions eomActions, Properties properties);

    /** The current message was aborted by the MTA; the connection stays. */
    JilterStatus abort();

    /** The connection ends. */
    JilterStatus close();

    /** PROCESS_* flags of the steps the handler wants to see. */
    int getSupportedProcesses();

    /** SMFIF_* flags of the modifications the handler may make at end of message. */
    int getRequiredModifications();
}
