package msh.app.lib.templates;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The templates of the settings, by id.
 */
public class TemplateCollection implements Serializable {

	@Serial
	private static final long serialVersionUID = 6339526447263196371L;

	private final Map<String, Template> templates = new LinkedHashMap<>();

	/**
	 * A template with the same id replaces the earlier one.
	 */
	public void putTemplate(Template template) {
		templates.put(template.id(), template);
	}

	/**
	 * The templates in the order they were put.
	 */
	public Collection<Template> getTemplates() {
		return templates.values();
	}

	public Optional<Template> findById(String id) {
		return Optional.ofNullable(id).map(templates::get);
	}
}
