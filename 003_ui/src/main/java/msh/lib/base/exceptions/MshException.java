package msh.lib.base.exceptions;

/**
 * An error of the application, with a message meant for its user
 *
 */
public class MshException extends Exception {

	private static final long serialVersionUID = 1L;

	public MshException(final String message) {
		super(message);
	}
}
