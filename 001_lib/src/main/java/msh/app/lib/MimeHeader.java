package msh.app.lib;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * One header field: name and value.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class MimeHeader implements Serializable {

    @Serial
    private static final long serialVersionUID = -2262618934000571493L;

    /**
     * Stamp of a message sent by the forward action.
     */
    public static final MimeHeader FORWARD_MESSAGE = of(Header.X_MSH_TYPE, "forward");

    /**
     * Stamp of a message sent by the new message action.
     */
    public static final MimeHeader NEW_MESSAGE = of(Header.X_MSH_TYPE, "new-message");

    /**
     * Stamp of an autoreply.
     */
    public static final MimeHeader AUTO_REPLY_MESSAGE = of(Header.X_MSH_TYPE, "autoreply");

    private final String name;

    private final String value;

    public static MimeHeader of(String name, String value) {
        return new MimeHeader(name, value);
    }

    public static MimeHeader of(Header header, String value) {
        return new MimeHeader(header.toString(), value);
    }
}
