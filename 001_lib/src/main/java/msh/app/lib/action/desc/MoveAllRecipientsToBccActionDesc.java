package msh.app.lib.action.desc;

import java.io.Serial;

/**
 * Moves every To and Cc recipient of the message to Bcc.
 */
public class MoveAllRecipientsToBccActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 4897590531264L;

	@Override
	public String getActionName() {
		return "Move All Recipients to Bcc";
	}
}
