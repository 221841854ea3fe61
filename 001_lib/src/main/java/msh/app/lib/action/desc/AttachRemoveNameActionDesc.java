/*
 * Holds the remove-by-name settings: the file-name pattern and how to match it. Both fields are
 * final and set only through the all-args constructor.
 */
package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.lib.base.SearchPatternType;

/**
 * Removes the attachments whose file name matches the pattern.
 */
@Getter
@AllArgsConstructor
public class AttachRemoveNameActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 18326875887096L;

	private final String fileName;

	/**
	 * Chooses how fileName is read as a pattern, for example as wildcards.
	 */
	private final SearchPatternType searchPatternType;

	@Override
	public String getActionName() {
		return "Remove Attachments by Name";
	}
}
