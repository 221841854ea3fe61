package msh.app.lib.ldap.cache;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import msh.lib.base.iface.IContext;

/**
 * Read access to cached directory (LDAP) entries: each entry maps attribute names to their values.
 */
public abstract class LdapCacheAdapter {

    /** The entry of the user or group with the e-mail address, or null. */
    public abstract Map<String, HashSet<String>> getObjectByEmail(String email);

    /** The groups of the entry with the e-mail address, or null. */
    public abstract Set<String> getGroupsByEmail(String email);

    /** The entry with the id, or null. */
    public abstract Map<String, HashSet<String>> getObjectById(String id);

    /** The values of one attribute of the entry with the e-mail address. */
    public abstract Set<String> getValue(IContext ctx, String email, String attribute);
}
