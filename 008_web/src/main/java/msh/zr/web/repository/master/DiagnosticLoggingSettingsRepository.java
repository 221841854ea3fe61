/*
 * Offers only the inherited JpaRepository operations for the settings entity, keyed by String id.
 */
package msh.zr.web.repository.master;

import msh.zr.web.entity.master.DiagnosticLoggingSettingsEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DiagnosticLoggingSettingsRepository extends JpaRepository<DiagnosticLoggingSettingsEntity, String> {
}
