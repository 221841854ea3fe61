/*
 * Mutable settings holder for diagnostic logging; Lombok generates accessors and both
 * constructors, and the view binds each field to one form control.
 */
package msh.zr.web.views.diagnosticlogging;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DiagnosticLoggingItem {

    private boolean diagnosticsEnabled;

    private Integer logsOld;

    private boolean storeOnlyErrors;

    private boolean filterBySenderEmail;

    private String filterSenderEmail;

    private boolean filterBySubjectWord;

    private String filterSubjectWord;

    private boolean dumpMessagesEnabled;

}
