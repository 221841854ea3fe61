package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.ModifyMessageSubjectType;

/**
 * Prepends or appends text to the subject, or replaces it.
 */
@Getter
@AllArgsConstructor
public class SubjectModifyActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 13447586720960L;

	private final String text;

	private final ModifyMessageSubjectType modifyType;

	@Override
	public String getActionName() {
		return "Modify Subject";
	}
}
