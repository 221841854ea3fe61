package msh.app.lib.req.desc;

import java.io.Serializable;

/**
 * The mail domain a sender or recipient condition names; the name is what is compared.
 */
public record DomainMatch(String id, String name) implements Serializable {
}
