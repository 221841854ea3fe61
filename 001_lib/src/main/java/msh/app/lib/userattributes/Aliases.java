/*
 * Converts an alias list to one semicolon-separated string and back; both directions trim entries
 * and drop empty ones, so null or blank input yields an empty result.
 */
package msh.app.lib.userattributes;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class Aliases {

    public static final String SEPARATOR = ";";

    public static String join(final List<String> aliases) {
        if (Objects.isNull(aliases)) {
            return "";
        }
        return aliases.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(Predicate.not(String::isEmpty))
                .collect(Collectors.joining(SEPARATOR));
    }

    public static List<String> split(final String joined) {
        if (Objects.isNull(joined) || joined.isBlank()) {
            return List.of();
        }
        // String.split takes a regex, but ';' matches literally; " a;;b " becomes ["a", "b"] after
        // trimming and filtering.
        return Arrays.stream(joined.split(SEPARATOR))
                .map(String::trim)
                .filter(Predicate.not(String::isEmpty))
                .toList();
    }
}
