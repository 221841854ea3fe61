/*
 * Maps the diagnostic_logging_settings table: a diagnostics switch, a logsOld count, an
 * errors-only flag, a message-dump flag and two optional filters, each filter being a flag paired
 * with its text value.
 */
package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "diagnostic_logging_settings")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DiagnosticLoggingSettingsEntity {

    /**
     * Fixed key value available for a settings row stored under a known id; nothing in this class
     * assigns it to id.
     */
    public static final String DEFAULT_ID = "default";

    @Id
    @Column(nullable = false)
    private String id;

    @Column(name = "diagnostics_enabled", nullable = false)
    private boolean diagnosticsEnabled;

    /**
     * A primitive int, so an entity built with the no-arg constructor holds 0 here until it is
     * set.
     */
    @Column(name = "logs_old", nullable = false)
    private int logsOld;

    @Column(name = "store_only_errors", nullable = false)
    private boolean storeOnlyErrors;

    /**
     * Each filter's text column is NOT NULL even when its flag is false, so an unused filter still
     * needs a non-null value before saving.
     */
    @Column(name = "filter_by_sender_email", nullable = false)
    private boolean filterBySenderEmail;

    @Column(name = "filter_sender_email", nullable = false)
    private String filterSenderEmail;

    @Column(name = "filter_by_subject_word", nullable = false)
    private boolean filterBySubjectWord;

    @Column(name = "filter_subject_word", nullable = false)
    private String filterSubjectWord;

    @Column(name = "dump_messages_enabled", nullable = false)
    private boolean dumpMessagesEnabled;
}
