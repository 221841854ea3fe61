package msh.zr.store.backup;

/**
 * What the importer does about rules whose references the archive cannot satisfy.
 */
public enum ReferenceCheck {

    /** Refuse the import. */
    REFUSE,

    /** Report the unsatisfied references. */
    REPORT
}
