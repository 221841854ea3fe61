package msh.app.lib;

import java.io.Serial;
import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

/**
 * What the message logger keeps: whether diagnostics are on, only errors, only messages of one
 * sender or with a word in the subject, message dumps, and for how many hours.
 */
@Getter
@Builder
public class DiagnosticLogsConfig implements Serializable {

    @Serial
    private static final long serialVersionUID = 2083465120937461529L;

    @Builder.Default
    private boolean diagnosticsEnabled = true;

    private boolean storeOnlyErrors;

    private boolean filterBySenderEmail;

    @Builder.Default
    private String filterSenderEmail = "";

    private boolean filterBySubjectWord;

    @Builder.Default
    private String filterSubjectWord = "";

    private boolean dumpMessagesEnabled;

    /**
     * Retention in hours.
     */
    @Builder.Default
    private int logsOld = 24;
}
