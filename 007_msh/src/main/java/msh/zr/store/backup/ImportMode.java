package msh.zr.store.backup;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * How an import lands on the target, named for what it does to the data already there.
 */
@Getter
@RequiredArgsConstructor
public enum ImportMode {

    /** Replaces the data already there. */
    REPLACE("Replace what is here"),

    /** Adds to the data already there. */
    ADD("Add to what is here");

    /** Human label for the mode selector. */
    private final String label;
}
