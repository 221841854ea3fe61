/*
 * Loads and stores the rules processing switches as a single settings row with id "default",
 * converting between the entity's flat columns and RulesProcessingConfig. getConfig is the only
 * read path. warning and isSuspended each read the config again through it and evaluate it at the
 * current time. save normalises the incoming config, writes every column from it and returns the
 * normalised config.
 */
package msh.zr.web.service;

import com.google.common.base.Strings;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import msh.app.lib.settings.RuleType;
import msh.app.lib.settings.RulesProcessingConfig;
import msh.app.lib.settings.RulesProcessingStatus;
import msh.zr.store.RulesProcessingReader;
import msh.zr.web.entity.master.RulesProcessingSettingsEntity;
import msh.zr.web.repository.master.RulesProcessingSettingsRepository;
import msh.zr.web.security.Roles;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class RulesProcessingService {

    private final RulesProcessingSettingsRepository repository;

    /* not saved yet: everything enabled */
    @Transactional(readOnly = true)
    public RulesProcessingConfig getConfig() {
        // The id must match the one save writes under; a row with any other id is never read.
        return repository.findById("default")
                .map(RulesProcessingService::toConfig)
                .orElseGet(RulesProcessingConfig::allEnabled);
    }

    @Transactional
    public RulesProcessingConfig save(final RulesProcessingConfig config, final String changedBy) {
        /* checked here too: the service is reachable by any caller, not only the views */
        Roles.requireAdmin("change the rules processing switches");

        /* all switches on means no suspension, whatever survived in the fields */
        final RulesProcessingConfig saved = config.toBuilder()
                .suspendedUntil(config.isAllSwitchedOn() ? null : config.getSuspendedUntil().orElse(null))
                .note(config.getNote().map(String::strip).orElse(null))
                .changedBy(changedBy)
                .changedAt(ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS))
                .build();

        // Updates the existing row or creates it under the same id, so repeated saves keep one
        // row.
        final RulesProcessingSettingsEntity entity = repository.findById("default")
                .orElseGet(() -> {
                    final RulesProcessingSettingsEntity created = new RulesProcessingSettingsEntity();
                    created.setId("default");
                    return created;
                });
        // Every column is written from the normalised config, so a field absent from it overwrites
        // the stored value instead of keeping it.
        applyToEntity(saved, entity);
        repository.save(entity);
        // The config is returned without being read back; because changedAt was truncated to
        // seconds, its stored text carries no fractional seconds.
        return saved;
    }

    /* the warning for the current switches, if any */
    public Optional<String> warning() {
        return RulesProcessingStatus.warning(getConfig(), ZonedDateTime.now());
    }

    public boolean isSuspended(final RuleType type) {
        return !getConfig().isEnabled(type, ZonedDateTime.now());
    }

    /**
     * An empty note or changedBy becomes absent, and a timestamp for which parseDateTime gives no
     * value becomes absent too.
     */
    private static RulesProcessingConfig toConfig(final RulesProcessingSettingsEntity entity) {
        return RulesProcessingConfig.builder()
                .enabled(entity.isEnabled())
                .policyRulesEnabled(entity.isPolicyEnabled())
                .autoresponderRulesEnabled(entity.isAutoresponderEnabled())
                .signatureRulesEnabled(entity.isSignatureEnabled())
                .disclaimerRulesEnabled(entity.isDisclaimerEnabled())
                .suspendedUntil(RulesProcessingReader.parseDateTime(entity.getSuspendedUntil()).orElse(null))
                .note(Strings.emptyToNull(entity.getNote()))
                .changedBy(Strings.emptyToNull(entity.getChangedBy()))
                .changedAt(RulesProcessingReader.parseDateTime(entity.getChangedAt()).orElse(null))
                .build();
    }

    private static void applyToEntity(final RulesProcessingConfig config, final RulesProcessingSettingsEntity entity) {
        entity.setEnabled(config.isEnabled());
        entity.setPolicyEnabled(config.isPolicyRulesEnabled());
        entity.setAutoresponderEnabled(config.isAutoresponderRulesEnabled());
        entity.setSignatureEnabled(config.isSignatureRulesEnabled());
        entity.setDisclaimerEnabled(config.isDisclaimerRulesEnabled());
        // Timestamps are stored as ZonedDateTime text including the zone, or null when absent, and
        // toConfig parses them back.
        entity.setSuspendedUntil(config.getSuspendedUntil().map(ZonedDateTime::toString).orElse(null));
        // An absent note or changedBy is stored as an empty string, and toConfig reads that empty
        // string back as no value.
        entity.setNote(config.getNote().orElse(""));
        // Only the note is stripped in save, so a note of only spaces is saved as "" and reads
        // back as no note, even though save returned it as an empty string. changedBy is stored
        // unstripped.
        entity.setChangedBy(config.getChangedBy().orElse(""));
        entity.setChangedAt(config.getChangedAt().map(ZonedDateTime::toString).orElse(null));
    }
}
