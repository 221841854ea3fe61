package msh.app.lib;

import java.io.Serial;
import java.util.ArrayList;

/**
 * The sender and recipients of a message, in the order they were added.
 */
public class ParticipantCollection extends ArrayList<Participant> {

    @Serial
    private static final long serialVersionUID = -2184639251078432710L;
}
