package msh.app.lib.settings.transfer;

import java.util.Optional;
import java.util.function.BiConsumer;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.PostfixMilterSettings;

/**
 * One independently transferable part of a {@link msh.app.lib.settings.PostfixMilterSettings}
 * profile. Each section knows how to copy its own subtree from a source configuration into a
 * target profile.
 */
@AllArgsConstructor
public enum SettingsSection {

    /* ---- rule sets ---- */
    POLICY_RULES("Policy rules", null, false, false,
            (f, t) -> t.setPolicyRules(f.getPolicyRules())),
    /**
     * Every rule-set and content section is neutral: no caution, not sensitive, selected on
     * import.
     */
    SIGNATURE_RULES("Signature rules", null, false, false,
            (f, t) -> t.setSignatureRules(f.getSignatureRules())),
    DISCLAIMER_RULES("Disclaimer rules", null, false, false,
            (f, t) -> t.setDisclaimerRules(f.getDisclaimerRules())),
    AUTORESPONDER_RULES("Autoresponder rules", null, false, false,
            (f, t) -> t.setAutoresponderRules(f.getAutoresponderRules())),

    /* ---- content ---- */
    TEMPLATES("Templates", null, false, false,
            (f, t) -> t.setTemplatesDescCollection(f.getTemplateDescCollection())),
    STORED_ATTACHMENTS("Stored attachments", null, false, false,
            (f, t) -> t.setAttachmentsDescCollection(f.getAttachmentDescCollection())),

    /* ---- configuration ---- */
    SIGNATURE_POSITIONING("Signature positioning", null, false, false,
            (f, t) -> t.setSignatureSettings(f.getSignatureSettings())),
    DIRECTORY_SERVICE("Directory service configuration", null, false, false,
            (f, t) -> t.setDirectoryConfig(f.getDirectoryConfig())),
    SERVER_CONFIGURATION("Server configuration", null, false, false,
            (f, t) -> t.setServerConfig(f.getServerConfig())),

    /* ---- caution + sensitive: carries credentials / can disable the milter ---- */
    ACCESS_CONTROL("Access control", "contains credentials", true, false,
            (f, t) -> t.setAccessControl(f.getAccessControl())),
    /**
     * The only section deselected by default on import; access control is flagged sensitive but
     * stays selected.
     */
    RULES_PROCESSING("Rules processing switches", "can switch rule processing off", true, true,
            (f, t) -> t.setRulesProcessingConfig(f.getRulesProcessingConfig()));

    /** Human-readable label of the section. */
    @Getter
    private final String displayName;

    /** Optional warning rendered beside the label; null when the section is neutral. */
    private final String caution;

    /** Whether the section holds sensitive data. */
    @Getter
    private final boolean sensitive;

    /** Whether the section is deselected by default on import. */
    @Getter
    private final boolean offByDefaultOnImport;

    /** Copies this section's subtree from a source configuration into the target profile. */
    private final BiConsumer<IPostfixMilterSettings, PostfixMilterSettings> copier;

    /** @return The section's caution, or empty when the section is neutral. */
    public Optional<String> getCaution() {
        // The constructor stores null for neutral sections, so callers get an empty Optional
        // instead of a null check.
        return Optional.ofNullable(this.caution);
    }

    /** @return The section label suffixed with its caution when one exists. */
    public String getLabel() {
        // For example, ACCESS_CONTROL gives "Access control (contains credentials)", while
        // POLICY_RULES gives just "Policy rules".
        return getCaution().map(caution -> "%s (%s)".formatted(this.displayName, caution)).orElse(this.displayName);
    }

    /** Copies this section's subtree from {@code source} into {@code target}. */
    public void copy(IPostfixMilterSettings source, PostfixMilterSettings target) {
        // Each constant carries its own setter/getter pair, so a new subtree needs only a new
        // constant, with no change here.
        this.copier.accept(source, target);
    }
}
