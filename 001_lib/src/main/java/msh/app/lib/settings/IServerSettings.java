package msh.app.lib.settings;

import java.io.Serializable;

import msh.app.lib.ServerConfig;
import msh.app.lib.attachments.StoredAttachmentCollection;
import msh.app.lib.directoryservice.config.DirectoryConfig;
import msh.app.lib.iface.ISignatureSettings;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.ac.iface.IAccessControl;
import msh.lib.base.iface.IVersionInfo;

/**
 * Settings of one server that the rules share: templates, stored attachments, server and directory
 * configuration.
 */
public interface IServerSettings extends Serializable {
  IAccessControl getAccessControl();
  IVersionInfo getVersion();

  /**
   * True once the settings were changed and not yet saved.
   */
  boolean isDirty();
  void setDirty();

  ServerConfig getServerConfig();
  TemplateCollection getTemplateDescCollection();
  StoredAttachmentCollection getAttachmentDescCollection();
  ISignatureSettings getSignatureSettings();
  DirectoryConfig getDirectoryConfig();
}
