package msh.app.lib;

import java.io.Serial;
import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

/**
 * Server settings of the rules: the SMTP server that generated messages go through, and the
 * diagnostic logs. A null host and a zero port leave the mail system properties in force.
 */
@Getter
@Builder
public class ServerConfig implements Serializable {

    @Serial
    private static final long serialVersionUID = 7719046348921655314L;

    private String smtpHost;

    private int smtpPort;

    @Builder.Default
    private DiagnosticLogsConfig diagnosticLogsConfig = DiagnosticLogsConfig.builder().build();
}
