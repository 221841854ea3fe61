/*
 * Turns a raw header value into readable text. The value is unfolded first. Headers in a fixed
 * list of address headers, matched case-insensitively, are parsed and each address is rendered
 * with Unicode. Any other header has its encoded words decoded. A null value returns null.
 */
package msh.app.lib;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeUtility;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public final class ReceivedHeaders {
    private static final Set<String> ADDRESS_HEADERS = Arrays.stream(new String[] { "From", "Sender", "Reply-To", "To", "Cc",
            "Bcc", "Resent-From", "Resent-Sender", "Resent-To", "Resent-Cc", "Resent-Bcc", "Disposition-Notification-To" })
            .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));

    public static String readable(String name, String rawValue) {
        if (Objects.isNull(rawValue)) {
            return null;
        }

        String unfolded = MimeUtility.unfold(rawValue);
        // A null name becomes "", which is not in the list, so the value is decoded as plain text.
        return ADDRESS_HEADERS.contains(StringUtils.defaultString(name)) ? readableAddresses(unfolded)
                : decoded(unfolded);
    }

    private static String readableAddresses(String value) {
        try {
            // Parsing is non-strict and blank renderings are dropped. If parsing fails, the value
            // is decoded as plain text instead.
            return Arrays.stream(InternetAddress.parseHeader(value, false)).map(ReceivedHeaders::readableAddress)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining(", "));
        } catch (Exception e) {
            return decoded(value);
        }
    }

    private static String readableAddress(InternetAddress address) {
        // A group address is shown as its address text rather than as a Unicode rendering.
        return address.isGroup() ? address.getAddress() : address.toUnicodeString();
    }

    private static String decoded(String value) {
        try {
            return MimeUtility.decodeText(value);
        } catch (UnsupportedEncodingException ignore) {
            return value;
        }
    }
}
