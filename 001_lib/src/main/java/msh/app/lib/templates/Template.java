package msh.app.lib.templates;

import java.io.Serializable;

import lombok.Builder;

/**
 * A message template with an HTML and a plain-text body.
 */
@Builder
public record Template(String id, String name, TemplateType type, TemplateBody html, TemplateBody text,
		TemplateEmbedImagesType embedImagesType) implements Serializable {

	@Builder
	public record TemplateBody(String id, String content) implements Serializable {
	}

	/**
	 * How the template was made in the web admin.
	 */
	public enum TemplateType {
		WIZARD,
		DESIGNER,
		IMPORTED
	}

	/**
	 * Whether the images of the template are attached to the message as inline parts or left as
	 * links.
	 */
	public enum TemplateEmbedImagesType {
		ATTACH_IMAGES,
		EMBED_IMAGES,
		DONT_EMBED
	}
}
