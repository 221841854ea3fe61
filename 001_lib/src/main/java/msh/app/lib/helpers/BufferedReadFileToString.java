package msh.app.lib.helpers;

/**
 * File reader that the milter hands to the message processing through its context; the rules
 * read nothing through it, so it has no members yet.
 */
public class BufferedReadFileToString {
}
