package msh.zr.store.directory;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

/**
 * The one place that knows how the directory cache's multi-value columns are encoded, so writer and
 * reader cannot drift apart.
 *
 * <p>List-valued cache fields are stored as a single separator-joined string: group members are
 * joined with a line break, aliases with a semicolon. Blank entries are dropped and entries are
 * trimmed both ways.
 */
@UtilityClass
public final class ZrDirectoryCache {

    /** Separator for member lists. */
    public static final String MEMBER_SEPARATOR = "\n";

    /** Separator for alias lists. */
    public static final String ALIAS_SEPARATOR = ";";

    /**
     * Joins a member list into the cache's stored form.
     *
     * @param members the values to join
     * @return the joined string, or {@code ""} for a null/empty list
     */
    public static String joinMembers(final List<String> members) {
        return join(members, MEMBER_SEPARATOR);
    }

    /**
     * Splits a stored member string into a list.
     *
     * @param stored the stored (possibly null/blank) string
     * @return the parts, or an empty list
     */
    public static List<String> splitMembers(final String stored) {
        return split(stored, MEMBER_SEPARATOR);
    }

    /**
     * Joins a list of aliases into the cache's stored form.
     *
     * @param aliases the values to join
     * @return the joined string, or {@code ""} for a null/empty list
     */
    public static String joinAliases(final List<String> aliases) {
        return join(aliases, ALIAS_SEPARATOR);
    }

    /**
     * Splits a stored alias string into a list.
     *
     * @param stored the stored (possibly null/blank) string
     * @return the parts, or an empty list
     */
    public static List<String> splitAliases(final String stored) {
        return split(stored, ALIAS_SEPARATOR);
    }

    /**
     * A null list gives "". Null entries are dropped, entries are trimmed, and blanks after
     * trimming are dropped. For example, [" a ", null, "", "b"] joined as aliases gives "a;b".
     */
    private static String join(final List<String> values, final String separator) {
        if (Objects.isNull(values)) {
            return "";
        }
        return values.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(Predicate.not(String::isEmpty))
                .collect(Collectors.joining(separator));
    }

    /**
     * String.split takes a regex, but a line break and a semicolon match literally. Interior
     * blanks are filtered, so "a;;b ;" reads back as [a, b]. The list is unmodifiable. A value
     * that itself contains the separator comes back as two entries.
     */
    private static List<String> split(final String stored, final String separator) {
        if (Objects.isNull(stored) || stored.isBlank()) {
            return List.of();
        }
        return Arrays.stream(stored.split(separator))
                .map(String::trim)
                .filter(Predicate.not(String::isEmpty))
                .toList();
    }
}
