package msh.app.lib;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Header fields in message order; a name may occur more than once.
 */
public class MimeHeaderCollection extends ArrayList<MimeHeader> {

    @Serial
    private static final long serialVersionUID = 4137045869516301125L;

    public MimeHeaderCollection() {
        super();
    }

    public MimeHeaderCollection(Collection<MimeHeader> headers) {
        super(headers);
    }

    /**
     * The first header with this name, ignoring case as header names do; null when there is none.
     */
    public MimeHeader getHeader(String name) {
        return stream()
                .filter(header -> header.getName() != null && header.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    public MimeHeader getHeader(Header header) {
        return getHeader(header.toString());
    }
}
