package msh.zr.store;

import java.sql.SQLException;

/**
 * Reported when the settings database cannot be read.
 */
public class SettingsReadException extends RuntimeException {

	public SettingsReadException(SQLException cause) {
		// The message repeats the SQL message; the cause is kept for the stack trace.
		super("Cannot read the settings: " + cause.getMessage(), cause);
	}
}
