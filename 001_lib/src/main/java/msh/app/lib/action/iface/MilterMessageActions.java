package msh.app.lib.action.iface;

/**
 * The changes of a message that the MTA must make too: a {@code Message} built with these actions
 * mirrors each of its edits through them. Implemented by the milter handler.
 */
public interface MilterMessageActions {
	void removeRecipient(String address);

	void addRecipient(String address);

	void addHeader(String name, String value);

	/**
	 * Sets the header to the value; with several headers of that name, the first gets it.
	 */
	void modifyHeader(String name, String value);

	/**
	 * Removes every header of that name.
	 */
	void removeHeader(String name);

	/**
	 * The new body as it goes on the wire, without headers.
	 */
	void replaceBody(byte[] body);
}
