package msh.zr.web.views.templates;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import msh.app.lib.templates.Template;

/**
 * A template as the views edit it: names, both contents and how images are embedded.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class TemplateItem {

	/**
	 * Equality and hash use only the id, so a clone returned by the service can be selected among
	 * freshly loaded rows.
	 */
	private String id;
	private String name;
	private Template.TemplateType type;
	private String htmlContent;
	private String textContent;
	private Template.TemplateEmbedImagesType embedImagesType;
	private String designerSource;
}
