package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Replaces the value of a header of the message.
 */
@Getter
@AllArgsConstructor
public class HeaderReplaceActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 1061902418040L;

	private final String name;

	private final String value;

	@Override
	public String getActionName() {
		return "Modify Header";
	}
}
