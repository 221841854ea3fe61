package msh.app.lib.userattributes;

import java.io.Serializable;

/**
 * A mail domain of the directory.
 */
public record DomainAttributes(String id, String name) implements Serializable {
}
