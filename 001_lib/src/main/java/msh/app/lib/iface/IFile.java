package msh.app.lib.iface;

import java.io.Serializable;

/**
 * A file to attach: an {@link IFilePath} or an {@link IStoredAttachmentRef}.
 */
public interface IFile extends Serializable {
}
