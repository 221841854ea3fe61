package msh.app.lib;

/**
 * The message parts that a keyword condition searches.
 */
public enum SearchKeywordsInType {
    SUBJECT,
    BODY,
    SUBJECT_BODY
}
