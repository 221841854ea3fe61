package msh.app.lib.req.desc;

import java.io.Serializable;

/**
 * The directory group a sender or recipient condition names, by its directory id.
 */
public record GroupMatch(String id, String email, String name) implements Serializable {
}
