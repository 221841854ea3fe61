package msh.app.lib;

import java.io.Serial;
import java.util.ArrayList;

/**
 * The attachments of a message, in message order.
 */
public class AttachmentCollection extends ArrayList<Attachment> {

    @Serial
    private static final long serialVersionUID = 6025718307940159263L;
}
