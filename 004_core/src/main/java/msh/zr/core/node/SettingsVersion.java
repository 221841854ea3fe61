package msh.zr.core.node;

import java.util.Objects;

/**
 * The `X-Settings-Version` header value, `<masterId>:<version>`.
 */
public record SettingsVersion(String masterId, long version) {

    /** The header naming the settings version. */
    public static final String HEADER = "X-Settings-Version";

    public String toHeader() { return this.masterId + ":" + this.version; }

    /**
     * Parses the header value. The last colon wins, so ids that themselves carry
     * colons cannot misparse.
     *
     * @throws IllegalArgumentException when the value is not `<masterId>:<version>`.
     */
    public static SettingsVersion parse(String value) {
        // A null value maps to -1, so it fails the same check as a value with no colon.
        var separator = Objects.isNull(value) ? -1 : value.lastIndexOf(':');
        // A separator at index 0 would leave the master id empty, so it is rejected. For example,
        // "m:1:42" parses as master id "m:1" and version 42.
        if (separator <= 0)
            throw new IllegalArgumentException("X-Settings-Version must be <masterId>:<version>.");

        try {
            return new SettingsVersion(
                    value.substring(0, separator).trim(),
                    Long.parseLong(value.substring(separator + 1)));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("X-Settings-Version must end with a number.", ex);
        }
    }
}
