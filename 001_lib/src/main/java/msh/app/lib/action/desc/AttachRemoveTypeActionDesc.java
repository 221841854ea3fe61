/*
 * Holds the remove-by-type settings: the content-type pattern and how to match it. Both fields are
 * final and set only through the all-args constructor.
 */
package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.lib.base.SearchPatternType;

/**
 * Removes the attachments whose content type matches the pattern.
 */
@Getter
@AllArgsConstructor
public class AttachRemoveTypeActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 6160175937776L;

	private final String type;

	/**
	 * Chooses how type is read as a pattern, for example as wildcards.
	 */
	private final SearchPatternType searchPatternType;

	@Override
	public String getActionName() {
		return "Remove Attachments by Type";
	}
}
