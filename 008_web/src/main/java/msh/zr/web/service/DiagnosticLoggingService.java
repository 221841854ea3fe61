/*
 * Reads and writes the diagnostic logging settings, stored as a single row under the id "default",
 * and converts between that entity and DiagnosticLoggingItem. A read with no stored row returns
 * built-in defaults without saving them. A save loads that row or creates it, copies every field
 * from the item onto it and persists it in one transaction, so the first save creates the row.
 */
package msh.zr.web.service;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import msh.zr.web.entity.master.DiagnosticLoggingSettingsEntity;
import msh.zr.web.repository.master.DiagnosticLoggingSettingsRepository;
import msh.zr.web.views.diagnosticlogging.DiagnosticLoggingItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class DiagnosticLoggingService {

    private final DiagnosticLoggingSettingsRepository repository;

    @Transactional(readOnly = true)
    public DiagnosticLoggingItem getSettings() {
        // A missing row yields defaultItem each time, so reads never write to the database.
        return repository.findById("default")
                .map(this::toItem)
                .orElseGet(this::defaultItem);
    }

    @Transactional
    public void saveSettings(DiagnosticLoggingItem item) {
        DiagnosticLoggingSettingsEntity entity = repository.findById("default")
                .orElseGet(() -> {
                    DiagnosticLoggingSettingsEntity e = new DiagnosticLoggingSettingsEntity();
                    e.setId("default");
                    return e;
                });
        applyToEntity(item, entity);
        repository.save(entity);
    }

    private DiagnosticLoggingItem defaultItem() {
        // Arguments follow toItem's order: diagnostics off, 24 for logsOld, then every flag off
        // and both filter texts empty.
        return new DiagnosticLoggingItem(false, 24, false, false, "", false, "", false);
    }

    private DiagnosticLoggingItem toItem(DiagnosticLoggingSettingsEntity e) {
        return new DiagnosticLoggingItem(
                e.isDiagnosticsEnabled(),
                e.getLogsOld(),
                e.isStoreOnlyErrors(),
                e.isFilterBySenderEmail(),
                e.getFilterSenderEmail(),
                e.isFilterBySubjectWord(),
                e.getFilterSubjectWord(),
                e.isDumpMessagesEnabled()
        );
    }

    private void applyToEntity(DiagnosticLoggingItem item, DiagnosticLoggingSettingsEntity entity) {
        entity.setDiagnosticsEnabled(item.isDiagnosticsEnabled());
        // A null logsOld is stored as 24, the same value defaultItem reports, so a cleared field
        // falls back to the default.
        entity.setLogsOld(Objects.isNull(item.getLogsOld()) ? 24 : item.getLogsOld());
        entity.setStoreOnlyErrors(item.isStoreOnlyErrors());
        entity.setFilterBySenderEmail(item.isFilterBySenderEmail());
        // Null filter texts are stored as empty strings. A later read then gives "" rather than
        // null, matching defaultItem.
        entity.setFilterSenderEmail(nullToEmpty(item.getFilterSenderEmail()));
        entity.setFilterBySubjectWord(item.isFilterBySubjectWord());
        entity.setFilterSubjectWord(nullToEmpty(item.getFilterSubjectWord()));
        entity.setDumpMessagesEnabled(item.isDumpMessagesEnabled());
    }

    private String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }
}
