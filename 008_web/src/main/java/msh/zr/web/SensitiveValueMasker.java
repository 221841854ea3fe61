package msh.zr.web;

import java.util.Locale;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

/** Masks values of sensitive configuration keys before they are logged. */
@UtilityClass
class SensitiveValueMasker {

    /** Replacement string used instead of a sensitive value. */
    final String MASK = "******";

    private final String[] SENSITIVE_PARTS = {"password", "secret", "key", "token"};

    /** Returns whether a key means a sensitive value which must never be printed. */
    boolean isSensitive(String name) {
        var lowerCase = name.toLowerCase(Locale.ROOT);
        // Lower-case substring match, so "apiKey" and "keystore.type" are both masked.
        return Stream.of(SENSITIVE_PARTS).anyMatch(lowerCase::contains);
    }

    /** Returns masked representation of a value. */
    String mask(String name, Object value) {
        // A null value prints as "null".
        return isSensitive(name) ? MASK : String.valueOf(value);
    }

    /** Returns masked representation of a raw command-line argument, such as --msh.zr.web.password=secret. */
    String maskArgument(String argument) {
        var separator = argument.indexOf('=');
        // Any argument other than the "--name=value" form is returned as given.
        if (!argument.startsWith("--") || separator < 0) {return argument;}
        var name = argument.substring(2, separator);
        return isSensitive(name) ? "--" + name + "=" + MASK : argument;
    }
}
