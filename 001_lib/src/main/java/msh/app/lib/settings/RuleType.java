package msh.app.lib.settings;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The milter rule types the master switches can be set for.
 */
@RequiredArgsConstructor
public enum RuleType {
  /**
   * Each constant links its display name to the getter and setter of its own flag in
   * RulesProcessingConfig. Any code that iterates values() picks up a new constant automatically,
   * including the suspended list in the status text.
   */
  POLICY("Policy rules",
      RulesProcessingConfig::isPolicyRulesEnabled,
      RulesProcessingConfig::setPolicyRulesEnabled),

  AUTORESPONDER("Autoresponder rules",
      RulesProcessingConfig::isAutoresponderRulesEnabled,
      RulesProcessingConfig::setAutoresponderRulesEnabled),

  SIGNATURE("Signature rules",
      RulesProcessingConfig::isSignatureRulesEnabled,
      RulesProcessingConfig::setSignatureRulesEnabled),

  DISCLAIMER("Disclaimer rules",
      RulesProcessingConfig::isDisclaimerRulesEnabled,
      RulesProcessingConfig::setDisclaimerRulesEnabled);

  @Getter
  private final String displayName;
  private final Predicate<RulesProcessingConfig> switchReader;
  private final BiConsumer<RulesProcessingConfig, Boolean> switchWriter;

  /**
   * Tells whether this rule type's master switch is on.
   *
   * @param config the rules processing config to read from
   * @return true if the master switch is on
   */
  public boolean isSwitchedOn(final RulesProcessingConfig config) {
    // Reads only the per-type flag. It ignores the global switch and any suspension end, so use
    // RulesProcessingConfig.isEnabled(type, now) for the effective state.
    return switchReader.test(config);
  }

  /**
   * Sets this rule type's master switch.
   *
   * @param config the rules processing config to change
   * @param on     the new state of the switch
   */
  public void switchOn(final RulesProcessingConfig config, final boolean on) {
    switchWriter.accept(config, on);
  }
}
