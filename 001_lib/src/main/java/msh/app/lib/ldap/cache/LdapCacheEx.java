/*
 * Looks up directory entries cached on disk as serialized Java maps in the app's LDAP cache
 * directory. An index file named by INDEX_FILE_NAME maps lower-cased emails to entry file names,
 * and it is reread only when its modification time changes. Entry files are deserialized on demand
 * through a Guava LoadingCache keyed by File. The cache is bounded in size and expires entries
 * after write, with both limits taken from command-line arguments. Email lookups go through the
 * index first, id lookups escape the id into a file name, and the group and attribute getters
 * build on the email lookup.
 */
package msh.app.lib.ldap.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import msh.lib.base.cmdline.CommandLineArgs;
import msh.lib.base.helpers.FsUtils;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

@Slf4j
public class LdapCacheEx extends LdapCacheAdapter {

    public static final String ARG_LDAP_CACHE_MAX_SIZE = "ldap-cache-max-size";
    public static final String ARG_LDAP_CACHE_TIMEOUT = "ldap-cache-timeout";
    private IContext context;
    public static final String INDEX_FILE_NAME = "!index";
    /**
     * Email-to-file-name index; it starts empty, so every email lookup returns null until an index
     * file has been read.
     */
    private Map<String, String> indexCache = new HashMap<>();
    /**
     * Modification time of the index last read; because it starts at 0, the first index file found
     * is read.
     */
    private long lastModifiedTime;

    /**
     * Deserialized entry files keyed by their File; a File built for the same path, whether
     * reached by email or by id, hits the same cached entry.
     */
    private LoadingCache<File, Map<String, HashSet<String>>> entriesCache;

    public LdapCacheEx(IContext ctx) {
        this.context = ctx;
        CommandLineArgs cmdLineArgs = this.context.get(CommandLineArgs.class);
        // Defaults are 100 entries and 10 minutes; a value that fails Integer.parseInt, such as
        // "abc", is logged and the default is kept.
        int ldapCacheMaxSize = 100;
        if (cmdLineArgs.containsKey(ARG_LDAP_CACHE_MAX_SIZE)) {
            try {
                String ldapCacheSizeArg = cmdLineArgs.get(ARG_LDAP_CACHE_MAX_SIZE);
                ldapCacheMaxSize = Integer.parseInt(ldapCacheSizeArg);
            } catch (NumberFormatException ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        int ldapCacheTimeout = 10;
        if (cmdLineArgs.containsKey(ARG_LDAP_CACHE_TIMEOUT)) {
            try {
                String ldapCacheTimeoutArg = cmdLineArgs.get(ARG_LDAP_CACHE_TIMEOUT);
                ldapCacheTimeout = Integer.parseInt(ldapCacheTimeoutArg);
            } catch (NumberFormatException ex) {
                log.error(ex.getMessage(), ex);
            }
        }

        // An entry stays cached for the timeout after loading even if its file changes on disk;
        // the removal listener only logs, and the loader deserializes the file on a miss.
        entriesCache = CacheBuilder.newBuilder()
                .maximumSize(ldapCacheMaxSize)
                .expireAfterWrite(ldapCacheTimeout, TimeUnit.MINUTES)
                .removalListener(new RemovalListener<File, Map<String, HashSet<String>>>() {

                    @Override
                    public void onRemoval(RemovalNotification<File, Map<String, HashSet<String>>> removalNotification) {
                        File file = removalNotification.getKey();
                        log.info("Removing from cache file [{}]", file.getName());
                    }

                })
                .build(new CacheLoader<File, Map<String, HashSet<String>>>() {

                    @Override
                    public Map<String, HashSet<String>> load(File file) throws Exception {
                        return readContentHashFile(file);
                    }

                });

    }

    /**
     * Returns without rereading when the index is absent or unchanged, so repeated lookups only
     * check the file's time.
     */
    private void readIndexFileIfNeeded() {
        File indexFile = getIndexFile();
        if (!indexFile.exists()) {
            log.info("Index file doesn't exists [{}]", indexFile.getAbsolutePath());
            return;
        }
        long lmt = indexFile.lastModified();
        if (lmt == this.lastModifiedTime) {
            return;
        }

        // The time is recorded before reading, so if the read fails the old index stays in use
        // until the file changes again.
        this.lastModifiedTime = lmt;
        readIndexFile(indexFile);
    }

    private File getIndexFile() {
        IEnvContext envContext = this.context.get(IEnvContext.class);
        String ldapDirPath = envContext.getAppLdapCacheDirPath();
        return Paths.get(ldapDirPath, INDEX_FILE_NAME).toFile();
    }

    /**
     * On an I/O or class error the previous indexCache is kept and only the error is logged.
     */
    private void readIndexFile(File file) {
        try {
            this.indexCache = readIndexHashFile(file);
        } catch (IOException | ClassNotFoundException ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    private Map<String, String> readIndexHashFile(File file) throws IOException, ClassNotFoundException {
        log.info("Reading cached file [{}]...", file.getAbsolutePath());
        try (FileInputStream fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis)) {
            Map<String, String> entries = (Map<String, String>) ois.readObject();
            return entries;
        }
    }

    private Map<String, HashSet<String>> readContentHashFile(File file) throws IOException, ClassNotFoundException {
        log.info("Reading cached file [{}]...", file.getAbsolutePath());
        try (FileInputStream fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis)) {
            Map<String, HashSet<String>> entries = (Map<String, HashSet<String>>) ois.readObject();
            return entries;
        }
    }

    @Override
    public Map<String, HashSet<String>> getObjectByEmail(String email) {
        try {
            // Lower-casing makes the lookup case-insensitive, so index keys must be stored in
            // lower case to match.
            email = email.toLowerCase();
            readIndexFileIfNeeded();
            if (!this.indexCache.containsKey(email)) {
                log.info("Index cache doesn't contains [{}]", email);
                return null;
            }
            String id = this.indexCache.get(email);
            String ldapDirPath = getLdapCachePath();
            File cacheFile = Paths.get(ldapDirPath, id).toFile();
            // Checked before the cache, so a file deleted from disk yields null even while its
            // entry is still cached.
            if (!cacheFile.exists()) {
                log.info("Cache file doesn't exist [{}]", cacheFile.getAbsolutePath());
                return null;
            }
            Map<String, HashSet<String>> result = this.entriesCache.get(cacheFile);
            return result;
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
        }
        return null;
    }

    @Override
    public Set<String> getGroupsByEmail(String email) {
        Map<String, HashSet<String>> objectByEmail = getObjectByEmail(email);
        // Null for a missing or empty entry; otherwise the GROUPS set, which is itself null when
        // the entry lacks that key.
        if (objectByEmail == null || objectByEmail.isEmpty()) {
            return null;
        }
        HashSet<String> groupsSet = objectByEmail.get("GROUPS");
        return groupsSet;
    }

    private String getLdapCachePath() {
        IEnvContext envContext = this.context.get(IEnvContext.class);
        String ldapDirPath = envContext.getAppLdapCacheDirPath();
        return ldapDirPath;
    }

    @Override
    public Map<String, HashSet<String>> getObjectById(String id) {
        try {
            // Characters invalid in file names are replaced with "_" so the id can name the entry
            // file directly.
            String cacheId = FsUtils.escapeInvalidCharacters(id, "_", true);
            File cacheFile = Paths.get(getLdapCachePath(), cacheId).toFile();
            if (!cacheFile.exists()) {
                return null;
            }

            Map<String, HashSet<String>> result = this.entriesCache.get(cacheFile);
            return result;
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Returns a fresh empty set when the entry or the attribute is missing, but otherwise returns
     * the entry's own set, the same object held in the cache.
     */
    @Override
    public Set<String> getValue(IContext ctx, String email, String attribute) {
        Set<String> result = new HashSet<>();
        Map<String, HashSet<String>> objectByEmail = getObjectByEmail(email);
        if (objectByEmail == null) {
            return result;
        }
        if (!objectByEmail.containsKey(attribute)) {
            return result;
        }
        return objectByEmail.get(attribute);
    }
}
