package msh.app.lib;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public class MailAddress extends InternetAddress {

    /**
     * Entry separator outside of double quotes; quoted name parts may contain
     * {@code ;} or a New Line character. See also {@link #asAddressList(String)}.
     */
    private static final Pattern ENTRY_SEPARATOR_OUTSIDE_QUOTES =
            Pattern.compile("[;\\r\\n]+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
    /**
     * Backslash-escaped quotes are not counted as opening or closing.
     */
    private static final Pattern UNESCAPED_QUOTE = Pattern.compile("(?<!\\\\)\"");
    private static final Pattern OUTLOOK_ENTRY = Pattern.compile("^\\s*([^\"\\\\<>@]*,[^\"\\\\<>@]*?)\\s*(<[^<>]*>)\\s*$");
    /**
     * With (?U), \w also matches non-ASCII letters and digits.
     */
    private static final Pattern ADDRESS_LIKE = Pattern.compile("(?U)[\\w.+-]+@[\\w.+-]+");

    public MailAddress(String address) throws AddressException {
        super(address);
    }

    /**
     * Only the address and the personal name are copied from the parsed value.
     */
    private MailAddress(InternetAddress parsed) {
        address = parsed.getAddress();
        personal = parsed.getPersonal();
    }

    /**
     * Parses a single address, falling back to {@link #parseList(String)} when
     * strict parsing fails.
     *
     * <p>The original {@link AddressException} is re-thrown unless the fallback
     * finds exactly one address.</p>
     *
     * @param address address text
     * @return the parsed address
     */
    @SneakyThrows
    public static MailAddress from(String address) {
        try {
            return new MailAddress(address);
        } catch (AddressException e) {
            List<MailAddress> parsed = parseList(address);
            // Zero results or several results re-throw the strict parse error.
            if (parsed.size() == 1) {
                return parsed.getFirst();
            } else {
                throw e;
            }
        }
    }

    /**
     * Parses addresses by delegating to {@link InternetAddress#parseHeader(String, boolean)} and cutting
     * off all invalid addresses that JavaMail accepts.
     *
     * @param addresses a string containing one or more RFC 822 addresses
     * @return a list of parsed {@link MailAddress addresses}; groups are replaced by their members; invalid addresses are skipped
     */
    public static List<MailAddress> parseList(String addresses) {
        return entries(addresses)
                .filter(MailAddress::isWellFormed)
                .map(MailAddress::new)
                .toList();
    }

    /**
     * Parses a recipient field whose entries may be separated by {@code ;} or line breaks
     * and may use Outlook-style unquoted names.
     *
     * @param text recipient field text, for example {@code To} or {@code CC}; the value may be null
     * @return parsed {@link MailAddress addresses}, with groups replaced by their members
     */
    public static List<MailAddress> parseRecipients(String text) {
        return parseList(asAddressList(text));
    }

    /**
     * Checks whether every recipient entry in a field is well-formed.
     *
     * <p>The field must have no unclosed double quotes. Entries are split on separators
     * outside double quotes, so display names such as {@code "Doe; Jane"} or
     * {@code "Doe, Jane"} stay together.</p>
     *
     * @param text recipient field text; true also when the value is empty, blank entries are ignored
     * @return true when every non-blank address in the field is well-formed
     */
    public static boolean isValidRecipients(String text) {
        // An unclosed quote fails before any parsing. Null or empty text gives true.
        return hasClosedQuotes(Optional.ofNullable(text).orElse(""))
                && entries(asAddressList(text))
                .filter(parsed -> StringUtils.isNotBlank(parsed.getAddress()))
                .allMatch(MailAddress::isWellFormed);
    }

    private static boolean hasClosedQuotes(String text) {
        // An odd count means a quote is left open.
        return UNESCAPED_QUOTE.matcher(text).results().count() % 2 == 0;
    }

    /**
     * Splits entries on separators outside double quotes, quotes Outlook-style names
     * and joins the entries with commas.
     */
    private static String asAddressList(String text) {
        // Null becomes one empty entry, so the result is an empty string.
        return Arrays.stream(ENTRY_SEPARATOR_OUTSIDE_QUOTES.split(Optional.ofNullable(text).orElse("")))
                .map(MailAddress::quoteOutlookName)
                .collect(Collectors.joining(","));
    }

    private static String quoteOutlookName(String entry) {
        Matcher outlook = OUTLOOK_ENTRY.matcher(entry);
        return outlook.matches()
                ? "\"%s\" %s".formatted(outlook.group(1).strip(), outlook.group(2))
                : entry;
    }

    @SneakyThrows
    private static Stream<InternetAddress> entries(String addresses) {
        // Parsing is lenient. An AddressException escapes unchecked, so callers of parseList and
        // isValidRecipients can still get it.
        return Arrays.stream(InternetAddress.parseHeader(Optional.ofNullable(addresses).orElse(""), false))
                .flatMap(MailAddress::members);
    }

    /**
     * Only the bare address is checked; the personal name is not checked.
     */
    private static boolean isWellFormed(InternetAddress parsed) {
        try {
            // re-validate with non-ASCII letters and digits replaced by ASCII ones
            new InternetAddress(asciiForm(parsed.getAddress()));
            return true;
        } catch (AddressException e) {
            return false;
        }
    }

    /**
     * Maps every non-ASCII letter, digit or combining mark to {@code a};
     * other characters are kept.
     */
    private static String asciiForm(String address) {
        return Optional.ofNullable(address).orElse("").codePoints()
                .map(MailAddress::asciiLetter)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }

    private static int asciiLetter(int codePoint) {
        boolean letter = Character.isLetterOrDigit(codePoint)
                || Character.getType(codePoint) == Character.NON_SPACING_MARK
                || Character.getType(codePoint) == Character.COMBINING_SPACING_MARK;
        return codePoint > 127 && letter ? 'a' : codePoint;
    }

    @SneakyThrows
    private static Stream<InternetAddress> members(InternetAddress parsed) {
        // A group with no parsable member list yields nothing.
        return parsed.isGroup()
                ? Optional.ofNullable(parsed.getGroup(false)).stream().flatMap(Arrays::stream)
                : Stream.of(parsed);
    }

    /**
     * Checks whether a string contains an email address-like text.
     *
     * <p>The value must contain {@code @} with word characters, dots, plus or minus signs
     * on both sides. It does not try to fully parse RFC 822 addresses.</p>
     *
     * @param value text to check; the value may be null
     * @return whether the string contains email address-like text
     */
    public static boolean isValid(String value) {
        return StringUtils.isNotEmpty(value)
                && ADDRESS_LIKE.matcher(value).find();
    }

    public String getDomain() {
        return getAddress().substring(getAddress().indexOf("@") + 1);
    }

    public String getAddressWithPersonal() {
        // Includes the personal name when one is set, in InternetAddress formatting.
        return this.toString();
    }
}
