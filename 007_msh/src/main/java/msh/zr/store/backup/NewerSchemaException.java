package msh.zr.store.backup;

import lombok.Getter;

/**
 * An archive was written with a newer database schema than this installation has, so it is refused.
 */
@Getter
public class NewerSchemaException extends IllegalStateException {

    /** The schema version the archive was written at. */
    private final int archiveSchemaVersion;

    /** The schema version of this installation. */
    private final int localSchemaVersion;

    /**
     * Creates the exception.
     *
     * @param archiveSchemaVersion the schema the archive was written at
     * @param localSchemaVersion   the schema of this installation
     */
    public NewerSchemaException(final int archiveSchemaVersion, final int localSchemaVersion) {
        // Archive 12 against local 10 reads "newer database schema (12) than this installation
        // (10)". This is an unchecked exception, so callers are not forced to catch it.
        super(("The backup comes from a newer database schema (%d) than this installation (%d); " +
                "update msh-zr first.").formatted(archiveSchemaVersion, localSchemaVersion));
        this.archiveSchemaVersion = archiveSchemaVersion;
        this.localSchemaVersion = localSchemaVersion;
    }
}
