package msh.app.lib.action.desc;

import java.io.Serializable;

/**
 * Whether processing goes on with the next rule or group after this one applied, or after it did
 * not apply.
 */
public record NextActionDesc(boolean nextIfApplied, boolean nextIfNotApplied) implements Serializable {
}
