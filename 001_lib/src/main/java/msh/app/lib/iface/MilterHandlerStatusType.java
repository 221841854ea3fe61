package msh.app.lib.iface;

/**
 * The verdict on a message that goes back to the mail server; CUSTOM carries its own reply codes.
 */
public enum MilterHandlerStatusType {
    ACCEPT,
    CONTINUE,
    DISCARD,
    REJECT,
    TEMPFAIL,
    CUSTOM
}
