package msh.app.lib;

/**
 * How a sender or recipient condition identifies its addresses: by an email address pattern, a
 * directory user, membership of a directory group, the address of the group itself, or a domain.
 */
public enum MatchByType {
    EMAIL,
    USER,
    GROUP,
    GROUP_ADDRESS,
    DOMAIN
}
