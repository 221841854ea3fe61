/*
 * Carries, as final fields, a header name and the SearchPatternType it is matched with; Lombok
 * generates the getters and a constructor taking name, then type.
 */
package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.lib.base.SearchPatternType;

/**
 * Removes the headers whose name matches the pattern.
 */
@Getter
@AllArgsConstructor
public class HeaderRemoveActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 484382253744L;

	private final String name;

	private final SearchPatternType searchPatternType;

	@Override
	public String getActionName() {
		return "Remove Headers";
	}
}
