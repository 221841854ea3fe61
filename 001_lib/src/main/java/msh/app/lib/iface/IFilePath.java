/*
 * A file to attach, named by the path its getter returns.
 */
package msh.app.lib.iface;

public interface IFilePath extends IFile {
	String getPath();
}
