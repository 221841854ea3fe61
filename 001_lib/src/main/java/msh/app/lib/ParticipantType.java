package msh.app.lib;

/**
 * The address field a message participant stands in.
 */
public enum ParticipantType {
    TO,
    CC,
    BCC,
    FROM,
    UNKNOWN
}
