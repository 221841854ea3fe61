/*
 * A file to attach, given by the id of a stored attachment.
 */
package msh.app.lib.iface;

public interface IStoredAttachmentRef extends IFile {
	String getAttachmentId();
}
