/*
 * Carries the name and value of a header to add as final fields; Lombok generates their getters
 * and a constructor taking both.
 */
package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Adds a header to the message.
 */
@Getter
@AllArgsConstructor
public class HeaderAddActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 6242061383236L;

	private final String name;

	private final String value;

	@Override
	public String getActionName() {
		return "Add Header";
	}
}
