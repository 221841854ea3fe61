package msh.app.lib.format;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

/**
 * Options for deriving a plain-text body from an Html body. All properties have defaults so the
 * converter can run without an explicit configuration.
 *
 * @param source where the plain text comes from.
 * @param links how links in the Html are rendered into the text.
 * @param wrapColumn column to wrap lines at; 0 disables wrapping.
 * @param tables how tables in the Html are rendered into the text.
 * @param images how inline images in the Html are rendered into the text.
 * @param inlineImages how inline images are handled after generation.
 */
public record HtmlToTextOptions(TextSource source, LinksMode links, int wrapColumn, TablesMode tables, ImagesMode images, InlineImagesMode inlineImages) implements Serializable {

	/**
	 * Changing this breaks deserialisation of instances serialised earlier.
	 */
	private static final long serialVersionUID = 7340591177734265508L;

	/**
	 * Minimum non-zero wrap column; anything below still clamps up to this (a non-zero column keeps text
	 * wrapping).
	 */
	public static final int MIN_WRAP_COLUMN = 40;

	/** Maximum wrap column. */
	public static final int MAX_WRAP_COLUMN = 998;

	/** Applies defaults for any property left unset and clamps a non-zero {@code wrapColumn} into range. */
	public HtmlToTextOptions {
		// Defaulting happens in the canonical constructor, so every instance has non-null modes
		// however it was built, including through fromJson.
		source = Objects.isNull(source) ? TextSource.EXISTING_TEXT_PART : source;
		links = Objects.isNull(links) ? LinksMode.INLINE : links;
		// Zero or negative disables wrapping; otherwise the column is clamped: 12 becomes 40, 72
		// stays 72, 5000 becomes 998.
		wrapColumn = (wrapColumn <= 0) ? 0 : Math.clamp(wrapColumn, MIN_WRAP_COLUMN, MAX_WRAP_COLUMN);
		tables = Objects.isNull(tables) ? TablesMode.PIPE : tables;
		images = Objects.isNull(images) ? ImagesMode.ALT_TEXT : images;
		inlineImages = Objects.isNull(inlineImages) ? InlineImagesMode.ATTACH : inlineImages;
	}

	/** Creates options from JSON value; {@code null} members become their defaults. */
	@JsonCreator
	public static HtmlToTextOptions fromJson(
			@JsonProperty("source") TextSource source,
			@JsonProperty("links") LinksMode links,
			@JsonProperty("wrapColumn") Integer wrapColumn,
			@JsonProperty("tables") TablesMode tables,
			@JsonProperty("images") ImagesMode images,
			@JsonProperty("inlineImages") InlineImagesMode inlineImages) {
		// An absent or null wrapColumn becomes 0, which means no wrapping.
		return new HtmlToTextOptions(source, links, Optional.ofNullable(wrapColumn).orElse(0), tables, images, inlineImages);
	}

	/** Returns the options with all default values. */
	public static HtmlToTextOptions defaults() {
		// Equal to passing nulls and 0, since the constructor fills in the same values.
		return new HtmlToTextOptions(TextSource.EXISTING_TEXT_PART, LinksMode.INLINE, 0, TablesMode.PIPE, ImagesMode.ALT_TEXT, InlineImagesMode.ATTACH);
	}

	/** Creates a compact, human-readable summary of the options. */
	public String summary() {
		// Example: "links footnotes, wrap 72, regenerated". Tables, images and inline-image
		// handling are not included.
		StringBuilder text = new StringBuilder("links ").append(links.value());
		if (wrapColumn > 0) {
			text.append(", wrap ").append(wrapColumn);
		}
		if (source == TextSource.REGENERATE) {
			text.append(", regenerated");
		}
		return text.toString();
	}
}
