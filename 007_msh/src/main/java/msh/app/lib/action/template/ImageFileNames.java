/*
 * Hands out file names for inline images that do not clash with any file name already in a
 * message. of walks the message's part tree once and records every readable file name in lower
 * case. next then counts upward, skipping recorded names and names it has already handed out, so
 * one instance should serve a whole message.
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

@Slf4j
final class ImageFileNames {

    private static final String PREFIX = "mshimage";

    /**
     * Maps MIME subtypes whose usual extension differs from the subtype; any other subtype is used
     * as the extension as it stands.
     */
    private static final Map<String, String> EXTENSIONS = Map.of(
            "jpeg", "jpg",
            "pjpeg", "jpg",
            "svg+xml", "svg",
            "x-icon", "ico"
    );

    private final Set<String> taken = new HashSet<>();

    private int number;

    static ImageFileNames of(Part message) {
        var names = new ImageFileNames();
        names.collect(message);
        return names;
    }

    String next(String mimeType) {
        var extension = extension(mimeType);

        String name;
        do {
            // Comparison is in lower case, so an existing MSHIMAGE001.JPG also blocks
            // mshimage001.jpg; %03d pads to three digits and grows to four past 999.
            name = "%s%03d.%s".formatted(PREFIX, ++number, extension);
        }
        while (!taken.add(name.toLowerCase(Locale.ROOT)));

        return name;
    }


    private void collect(Part part) {
        try {
            fileName(part)
                    .map(name -> name.toLowerCase(Locale.ROOT))
                    .ifPresent(taken::add);

            if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart multipart) {
                // If getBodyPart throws, the exception leaves the stream and the catch below skips
                // the remaining siblings at this level.
                IntStream.range(0, multipart.getCount())
                        .mapToObj(i -> bodyPart(multipart, i))
                        .forEach(this::collect);
            }
        }
        catch (Exception e) {
            log.debug("Cannot read the file names of a part: {}", e.getMessage());
        }
    }

    private static Optional<String> fileName(Part part) {
        try {
            return Optional.ofNullable(part.getFileName());
        }
        catch (Exception e) {
            return Optional.empty();
        }
    }

    @SneakyThrows
    private static Part bodyPart(Multipart multipart, int index) {
        return multipart.getBodyPart(index);
    }

    private static String extension(String mimeType) {
        // For "image/jpeg; name=a" the subtype is jpeg and the extension jpg; with no slash
        // indexOf gives -1, so the whole type is used, and an empty subtype gives img.
        var subtype = mimeType.substring(mimeType.indexOf('/') + 1).split(";")[0].trim().toLowerCase(Locale.ROOT);
        return EXTENSIONS.getOrDefault(subtype, subtype.isEmpty() ? "img" : subtype);
    }
}
