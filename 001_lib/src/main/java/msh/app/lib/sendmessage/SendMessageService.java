package msh.app.lib.sendmessage;

import jakarta.mail.internet.MimeMessage;

import msh.app.lib.ServerConfig;
import msh.app.lib.log.iface.IMessageProcessingTrace;

/**
 * Sends the messages that actions generate: autoreplies, forwards and new messages.
 */
public interface SendMessageService {

    /**
     * Where the sending is reported; may be null.
     */
    void setMessageProcessingTrace(IMessageProcessingTrace trace);

    /**
     * The server settings of the rules, with the SMTP server to send through; may be null.
     */
    void setServerConfig(ServerConfig serverConfig);

    /**
     * Sends the message to its recipients; a failure is thrown unchecked.
     */
    void send(MimeMessage message);
}
