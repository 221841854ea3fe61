package msh.app.lib.req.desc;

import java.io.Serializable;

/**
 * The directory user a sender or recipient condition names, by its directory id.
 */
public record UserMatch(String id, String email, String displayName) implements Serializable {
}
