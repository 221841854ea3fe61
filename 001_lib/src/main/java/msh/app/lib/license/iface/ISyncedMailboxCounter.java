/*
 * Declares a one-method functional interface that yields an int count, so a lambda can supply the
 * synced-mailbox figure.
 */
package msh.app.lib.license.iface;

@FunctionalInterface
public interface ISyncedMailboxCounter {

	int syncedMailboxes();

}
