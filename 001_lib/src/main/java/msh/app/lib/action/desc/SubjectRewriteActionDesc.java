package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Replaces each match of the regular expression in the subject.
 */
@Getter
@AllArgsConstructor
public class SubjectRewriteActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 164192183728L;

	private final String regex;

	private final String replaceWith;

	@Override
	public String getActionName() {
		return "Rewrite Subject";
	}
}
