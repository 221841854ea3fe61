/*
 * Tracks the file names already used anywhere in one message and hands out inline image names that
 * don't clash with them. of() walks the part tree once and collects the existing names in lower
 * case. Each next() call then advances a counter shared across calls until it finds a free name,
 * and reserves that name. Names are compared case-insensitively.
 */
package msh.app.lib.action.template;

import jakarta.mail.Multipart;
import jakarta.mail.Part;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/** Generates unique 'mshimageNNN.ext' names for inline images within a single message. */
@Slf4j
final class ImageFileNames {

	private static final String PREFIX = "mshimage";

	/**
	 * Maps MIME subtypes whose usual file extension differs from the subtype; any other subtype is
	 * used as the extension unchanged.
	 */
	private static final Map<String, String> EXTENSIONS =
			Map.of("jpeg", "jpg", "pjpeg", "jpg", "svg+xml", "svg", "x-icon", "ico");

	private final Set<String> taken = new HashSet<>();

	private int number = 0;

	static ImageFileNames of(Part message) {
		ImageFileNames names = new ImageFileNames();
		names.collect(message);
		return names;
	}

	/**
	 * The counter keeps rising across calls, so a name is never handed out twice. For example,
	 * image/jpeg gives mshimage001.jpg, and if that name was collected from the message, the loop
	 * moves on to mshimage002.jpg.
	 */
	String next(String mimeType) {
		String extension = extension(mimeType);
		String name;
		do {
			name = "%s%03d.%s".formatted(PREFIX, ++this.number, extension);
		} while (!this.taken.add(name.toLowerCase(Locale.ROOT)));
		return name;
	}

	/**
	 * Recurses depth-first into multipart content. An error while reading a part is logged and
	 * skips the rest of that part and everything below it.
	 */
	private void collect(Part part) {
		try {
			fileName(part).map(n -> n.toLowerCase(Locale.ROOT)).ifPresent(this.taken::add);
			if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart mixed) {
				IntStream.range(0, mixed.getCount())
						.mapToObj(i -> bodyPart(mixed, i))
						.forEach(this::collect);
			}
		} catch (Exception e) {
			log.debug("Cannot read the file names of a part: {}", e.getMessage());
		}
	}

	private static Optional<String> fileName(Part part) {
		try {
			return Optional.ofNullable(part.getFileName());
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	@SneakyThrows
	private static Part bodyPart(Multipart multipart, int index) {
		return multipart.getBodyPart(index);
	}

	/**
	 * Takes the text after the first slash and drops any parameters and spaces, so 'image/png;
	 * name=a' gives png. Without a slash the whole string is used, and an empty subtype gives img.
	 */
	private static String extension(String mimeType) {
		String subtype = mimeType.substring(mimeType.indexOf('/') + 1)
				.split(";")[0].trim().toLowerCase(Locale.ROOT);
		return EXTENSIONS.getOrDefault(subtype, subtype.isEmpty() ? "img" : subtype);
	}
}
