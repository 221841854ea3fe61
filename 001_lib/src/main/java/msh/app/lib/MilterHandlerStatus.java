package msh.app.lib;

import java.io.Serial;
import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import msh.app.lib.iface.MilterHandlerStatusType;

/**
 * The verdict on a message, with the reply codes and text of a CUSTOM reply.
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class MilterHandlerStatus implements Serializable {

    @Serial
    private static final long serialVersionUID = 3375920184462871093L;

    public static final MilterHandlerStatus ACCEPT = new MilterHandlerStatus(MilterHandlerStatusType.ACCEPT);

    private final MilterHandlerStatusType type;

    private final String responseCode;

    private final String statusCode;

    private final String message;

    public MilterHandlerStatus(MilterHandlerStatusType type) {
        this(type, null, null, null);
    }

    /**
     * A CUSTOM reply, for example "550", "5.7.1" and "Rejected by policy".
     */
    public MilterHandlerStatus(String responseCode, String statusCode, String message) {
        this(MilterHandlerStatusType.CUSTOM, responseCode, statusCode, message);
    }
}
