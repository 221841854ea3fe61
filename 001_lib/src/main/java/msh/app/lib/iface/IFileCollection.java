/*
 * A serializable, iterable group of files to attach, each an IFile.
 */
package msh.app.lib.iface;

import java.io.Serializable;

public interface IFileCollection extends Iterable<IFile>, Serializable {
}
