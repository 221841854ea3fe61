package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Forwards the message to the given addresses, rendered with the template.
 */
@Getter
@RequiredArgsConstructor
public class ForwardMessageActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 6081471265360137426L;

	private final String from;

	private final String to;

	private final String subject;

	private final String templateId;

	/**
	 * Puts a separator line between the template and the forwarded content.
	 */
	@Setter
	private boolean insertSeparator;

	@Override
	public String getActionName() {
		return "Forward Message";
	}
}
