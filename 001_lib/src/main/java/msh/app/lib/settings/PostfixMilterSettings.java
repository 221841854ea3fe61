/*
 * Holds one settings object whose fields each start with a default instance, so a freshly created
 * object answers every getter with a non-null value. The getters return the stored instances
 * themselves rather than copies, and the Lombok setters replace whole fields. The dirty flag is
 * separate state that callers raise with setDirty() once something has changed.
 */
package msh.app.lib.settings;

import java.io.Serial;
import java.util.Objects;

import lombok.Setter;

import msh.app.lib.ServerConfig;
import msh.app.lib.ac.AccessControl;
import msh.app.lib.attachments.StoredAttachmentCollection;
import msh.app.lib.autoresponderrules.IAutoresponderRules;
import msh.app.lib.directoryservice.config.DirectoryConfig;
import msh.app.lib.directoryservice.config.NoDirectoryConfig;
import msh.app.lib.disclaimerrules.IDisclaimerRules;
import msh.app.lib.iface.ISignatureSettings;
import msh.app.lib.policyrules.IPolicyRulesGroup;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;
import msh.app.lib.settings.policyrules.PolicyRulesGroup;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.app.lib.settings.signaturerules.SignatureSettings;
import msh.app.lib.signaturerules.ISignatureRules;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.VersionInfo;
import msh.lib.base.ac.iface.IAccessControl;
import msh.lib.base.iface.IVersionInfo;

/**
 * Lombok names each setter after its field, so the template and attachment collections get
 * setTemplatesDescCollection and setAttachmentsDescCollection, while their getters use the
 * singular names required by the supertype.
 */
@Setter
public class PostfixMilterSettings implements IPostfixMilterSettings {
  @Serial
  private static final long serialVersionUID = 2555149833736704912L;

  /**
   * Besides the explicit setDirty() below, Lombok adds setDirty(boolean), which is the only way to
   * clear the flag again.
   */
  private boolean dirty = false;

  private IVersionInfo version = new VersionInfo();
  private IAccessControl accessControl = new AccessControl();
  private TemplateCollection templatesDescCollection = new TemplateCollection();
  private StoredAttachmentCollection attachmentsDescCollection = new StoredAttachmentCollection();
  /**
   * Built with no builder calls, so every part of the server config takes the default its builder
   * gives.
   */
  private ServerConfig serverConfig = ServerConfig.builder().build();
  private IPolicyRulesGroup policyRules = new PolicyRulesGroup();
  private ISignatureRules signatureRules = new SignatureRules();
  private IDisclaimerRules disclaimerRules = new DisclaimerRules();
  private IAutoresponderRules autoresponderRules = new AutoresponderRules();
  private ISignatureSettings signatureSettings = new SignatureSettings();
  private DirectoryConfig directoryConfig = new NoDirectoryConfig();
  private RulesProcessingConfig rulesProcessingConfig = RulesProcessingConfig.allEnabled();

  @Override
  public IPolicyRulesGroup getPolicyRules() {
    return policyRules;
  }

  @Override
  public ISignatureRules getSignatureRules() {
    return signatureRules;
  }

  @Override
  public IDisclaimerRules getDisclaimerRules() {
    return disclaimerRules;
  }

  @Override
  public IAutoresponderRules getAutoresponderRules() {
    return autoresponderRules;
  }

  @Override
  public RulesProcessingConfig getRulesProcessingConfig() {
    // Replaces a null config, as left by setRulesProcessingConfig(null), with an all-enabled one
    // and stores it, so changes made to the returned object are kept.
    if (Objects.isNull(rulesProcessingConfig)) {
      rulesProcessingConfig = RulesProcessingConfig.allEnabled();
    }
    return rulesProcessingConfig;
  }

  @Override
  public IAccessControl getAccessControl() {
    return accessControl;
  }

  @Override
  public IVersionInfo getVersion() {
    return version;
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

  @Override
  public ServerConfig getServerConfig() {
    return serverConfig;
  }

  @Override
  public TemplateCollection getTemplateDescCollection() {
    return templatesDescCollection;
  }

  @Override
  public StoredAttachmentCollection getAttachmentDescCollection() {
    return attachmentsDescCollection;
  }

  @Override
  public ISignatureSettings getSignatureSettings() {
    return signatureSettings;
  }

  @Override
  public DirectoryConfig getDirectoryConfig() {
    return directoryConfig;
  }

  /**
   * Only ever sets the flag to true, so repeated calls change nothing more.
   */
  @Override
  public void setDirty() {
    dirty = true;
  }
}
