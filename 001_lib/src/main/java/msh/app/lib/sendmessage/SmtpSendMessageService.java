/*
 * Each send copies the JVM system properties, overrides host and port from the server settings
 * when they are given, opens a new SMTP transport on a new session and delivers to every recipient
 * the message lists. No connection is kept between calls. The trace and the settings are set
 * beforehand and may stay null.
 */
package msh.app.lib.sendmessage;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Objects;
import java.util.Properties;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.ServerConfig;
import msh.app.lib.log.iface.IMessageProcessingTrace;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends over SMTP with the mail.smtp.* system properties that the milter sets from its command
 * line; an SMTP host and port in the server settings take their place.
 */
@Slf4j
public class SmtpSendMessageService implements SendMessageService {

    private IMessageProcessingTrace messageProcessingTrace;

    private ServerConfig serverConfig;

    @Override
    public void setMessageProcessingTrace(IMessageProcessingTrace trace) {
        this.messageProcessingTrace = trace;
    }

    @Override
    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    @Override
    @SneakyThrows
    public void send(MimeMessage message) {
        Properties properties = new Properties();
        // Copied into a new object, so the overrides below never change the JVM-wide system
        // properties.
        properties.putAll(System.getProperties());
        if (Objects.nonNull(serverConfig) && StringUtils.isNotBlank(serverConfig.getSmtpHost())) {
            properties.setProperty("mail.smtp.host", serverConfig.getSmtpHost());
        }
        // A port of zero or less counts as unset, leaving the system property or the transport
        // default.
        if (Objects.nonNull(serverConfig) && serverConfig.getSmtpPort() > 0) {
            properties.setProperty("mail.smtp.port", String.valueOf(serverConfig.getSmtpPort()));
        }

        String recipients = InternetAddress.toString(message.getAllRecipients());
        // The reported host and port fall back to localhost and 25, which are also the defaults
        // the SMTP transport uses when neither property is set.
        info("Sending message to %s through %s:%s.", recipients,
            properties.getProperty("mail.smtp.host", "localhost"), properties.getProperty("mail.smtp.port", "25"));
        // The connection takes the session of these properties, not the one the message was built in.
        message.saveChanges();
        // try-with-resources closes the connection even when sending fails.
        try (Transport transport = Session.getInstance(properties).getTransport("smtp")) {
            // With no arguments, connect takes host, port and any user from the session
            // properties.
            transport.connect();
            // The envelope uses these addresses, Bcc included, not only the header fields.
            transport.sendMessage(message, message.getAllRecipients());
        }
        // Reached only after a successful send; @SneakyThrows lets any messaging exception leave
        // unchecked before this line.
        log.info("Message sent to {}", recipients);
    }

    /**
     * Does nothing when no trace was set.
     */
    private void info(String format, Object... args) {
        if (Objects.nonNull(messageProcessingTrace)) {
            messageProcessingTrace.info(format, args);
        }
    }
}
