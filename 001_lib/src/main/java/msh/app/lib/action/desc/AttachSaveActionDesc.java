package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Saves the attachments of the message into a folder.
 */
@Getter
@AllArgsConstructor
public class AttachSaveActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 2486638018116L;

	private final String dirPath;

	@Override
	public String getActionName() {
		return "Save Attachments";
	}
}
