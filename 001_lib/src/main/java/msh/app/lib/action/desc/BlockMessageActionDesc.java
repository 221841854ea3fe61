package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.MilterHandlerStatus;

/**
 * Sets the milter reply for the message: reject, discard, temporary failure or a custom reply.
 */
@Getter
@AllArgsConstructor
public class BlockMessageActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 1569520139760L;

	private final MilterHandlerStatus milterHandlerStatus;

	@Override
	public String getActionName() {
		return "Block Message";
	}
}
