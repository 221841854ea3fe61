package msh.app.lib;

/**
 * Diagnostic dump of a message's content, taken before and after the rules changed it.
 */
public class MessageDump {

    /**
     * When the dump is taken.
     */
    public enum Type {
        BEFORE_UPDATE,
        AFTER_UPDATE
    }
}
