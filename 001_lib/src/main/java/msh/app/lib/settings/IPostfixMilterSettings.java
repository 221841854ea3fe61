/*
 * Declares settings that add, to the shared server settings, four rule sets (policy, signature,
 * disclaimer and autoresponder) and the config whose switches decide whether each rule type is
 * processed.
 */
package msh.app.lib.settings;

import msh.app.lib.autoresponderrules.IAutoresponderRules;
import msh.app.lib.disclaimerrules.IDisclaimerRules;
import msh.app.lib.policyrules.IPolicyRulesGroup;
import msh.app.lib.signaturerules.ISignatureRules;

public interface IPostfixMilterSettings extends IServerSettings {
  IPolicyRulesGroup getPolicyRules();
  ISignatureRules getSignatureRules();
  IDisclaimerRules getDisclaimerRules();
  IAutoresponderRules getAutoresponderRules();

  /**
   * Holds the master switches for rules processing.
   */
  RulesProcessingConfig getRulesProcessingConfig();
}
