/*
 * Read-only settings for an encrypted-attachment request: nesting and unreadable-file flags and a
 * size limit.
 */
package msh.app.lib.req.desc.iface;

import msh.app.lib.SizeUnit;
import msh.app.lib.req.iface.IReqDesc;

public interface IAttachEncryptedReqDesc extends IReqDesc
{

  boolean isInspectNested();

  boolean isUnreadableAsEncrypted();

  long getMaxSize();

  SizeUnit getMaxSizeUnit();

  long maxBytes();

}
