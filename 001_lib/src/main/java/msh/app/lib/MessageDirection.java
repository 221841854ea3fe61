package msh.app.lib;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Whether a message comes into the mail domains of the server or goes out of them.
 */
@Getter
@RequiredArgsConstructor
public enum MessageDirection {
    INCOMING("Incoming"),
    OUTGOING("Outgoing");

    private final String displayName;
}
