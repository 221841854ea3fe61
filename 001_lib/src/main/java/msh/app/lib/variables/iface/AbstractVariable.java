package msh.app.lib.variables.iface;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import msh.app.lib.Message;
import msh.app.lib.templates.ContentFormatType;

/**
 * A variable holding child variables. A placeholder goes to the child whose name equals it, or
 * whose name followed by ":" starts it; the longest such name wins, so {@code message:subject}
 * goes before {@code message}. Names are compared ignoring case.
 */
public abstract class AbstractVariable implements IVariable {

	private final List<IVariable> variables = new ArrayList<>();

	public void add(IVariable variable) {
		variables.add(variable);
	}

	public void add(List<IVariable> variables) {
		this.variables.addAll(variables);
	}

	/**
	 * A child named like the whole placeholder gets the placeholder itself; a prefix child gets
	 * the rest after its name and ":". Null when no child takes the placeholder.
	 */
	@Override
	public String proceed(Message message, ContentFormatType format, String variable) {
		if (Objects.isNull(variable)) {
			return null;
		}
		return variables.stream()
				.filter(child -> Objects.nonNull(child.getName()))
				.filter(child -> child.getName().equalsIgnoreCase(variable) || startsWithName(variable, child.getName()))
				.max(Comparator.comparingInt(child -> child.getName().length()))
				.map(child -> child.proceed(message, format, child.getName().equalsIgnoreCase(variable)
						? variable
						: variable.substring(child.getName().length() + 1)))
				.orElse(null);
	}

	private static boolean startsWithName(String variable, String name) {
		return variable.length() > name.length() && variable.charAt(name.length()) == ':'
				&& variable.regionMatches(true, 0, name, 0, name.length());
	}
}
