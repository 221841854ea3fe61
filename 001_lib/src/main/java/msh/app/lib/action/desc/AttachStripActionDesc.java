package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Saves the attachments into a folder, removes them from the message and adds the template as a notice.
 */
@Getter
@AllArgsConstructor
public class AttachStripActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 5463166834242L;

	private final String dirPath;

	private final String templateId;

	private final String skipInline;

	@Override
	public String getActionName() {
		return "Strip Attachments";
	}
}
