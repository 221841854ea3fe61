/*
 * Copies Zimbra domains, accounts and distribution lists from LDAP into the local master tables.
 * sync opens one JNDI context and discovers the domain entries. It then searches each domain's
 * user and group bases, collecting the mapped entities into a shared Fetched holder keyed by
 * zimbraId, with a failure text for each domain. Only after every search does store run inside a
 * TransactionTemplate: it deletes rows missing from successfully read domains, saves changed rows,
 * drops domains no longer discovered and recounts each domain.
 */
package msh.zr.web.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.zr.store.directory.ZrDirectoryCache;
import msh.zr.web.entity.master.DomainAttributesEntity;
import msh.zr.web.entity.master.GroupAttributesEntity;
import msh.zr.web.entity.master.UserAttributesEntity;
import msh.zr.web.repository.master.DomainAttributesRepository;
import msh.zr.web.repository.master.GroupAttributesRepository;
import msh.zr.web.repository.master.UserAttributesRepository;
import msh.zr.web.views.directoryservice.DirectoryServiceItem;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Bulk sync of the Zimbra directory into the local store. Discovers the
 * domains, pulls users and groups per domain (including the photo binary),
 * then reconciles against the local store with hard deletes.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class DirectoryServiceSyncService {

    // Active or locked accounts, excluding system accounts, system resources and calendar resources.
    private static final String FILTER_USERS =
            "(&(objectClass=zimbraAccount)" +
                    "(|(zimbraAccountStatus=active)(zimbraAccountStatus=locked))" +
                    "(!(zimbraIsSystemAccount=TRUE))" +
                    "(!(zimbraIsSystemResource=TRUE))" +
                    "(!(objectClass=zimbraCalendarResource)))";

    /** Distribution lists only. */
    private static final String FILTER_GROUPS = "(objectClass=zimbraDistributionList)";

    /**
     * Used with a subtree search under the discovery base, so every domain entry below that base
     * is returned, however deeply nested.
     */
    private static final String FILTER_DOMAINS = "(objectClass=zimbraDomain)";

    /**
     * The searches return only the attributes named in the return arrays below, so every name a
     * mapper reads must also appear in the matching array.
     */
    private static final String ATTR_ID = "zimbraId";
    private static final String ATTR_MAIL = "mail";
    private static final String ATTR_DELIVERY_ADDRESS = "zimbraMailDeliveryAddress";
    private static final String ATTR_GIVEN_NAME = "givenName";
    private static final String ATTR_SURNAME = "sn";
    private static final String ATTR_DISPLAY_NAME = "displayName";
    private static final String ATTR_NOTES = "zimbraNotes";
    private static final String ATTR_PHONE = "telephoneNumber";
    private static final String ATTR_MOBILE = "mobile";
    private static final String ATTR_STREET = "street";
    private static final String ATTR_CITY = "l";
    private static final String ATTR_POSTAL_CODE = "postalCode";
    private static final String ATTR_COUNTRY = "co";
    private static final String ATTR_JOB_TITLE = "title";
    private static final String ATTR_DEPARTMENT = "ou";
    private static final String ATTR_COMPANY = "company";
    private static final String ATTR_MIDDLE_INITIAL = "initials";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_HOME_PHONE = "homePhone";
    private static final String ATTR_PAGER = "pager";
    private static final String ATTR_FAX_NUMBER = "facsimileTelephoneNumber";
    private static final String ATTR_OFFICE = "physicalDeliveryOfficeName";
    private static final String ATTR_STATE = "st";
    /**
     * Multi-valued on both users and groups; allValues reads every value, not just the first.
     */
    private static final String ATTR_ALIASES = "zimbraMailAlias";
    /**
     * Both photo names are also listed as binary in buildEnv so that JNDI returns them as byte[];
     * a rename here changes both uses.
     */
    private static final String ATTR_PHOTO = "jpegPhoto";
    private static final String ATTR_THUMBNAIL_PHOTO = "thumbnailPhoto";

    private static final String ATTR_GROUP_NAME = "cn";
    /**
     * Every value of this attribute becomes part of the group's member list.
     */
    private static final String ATTR_GROUP_MEMBERS = "zimbraMailForwardingAddress";

    private static final String ATTR_DOMAIN_NAME = "zimbraDomainName";
    private static final String ATTR_DOMAIN_USER_SEARCH_BASE = "zimbraDomainDefaultUserSearchBase";
    private static final String ATTR_DOMAIN_GROUP_SEARCH_BASE = "zimbraDomainDefaultGroupSearchBase";

    /**
     * A field added to toUserEntity stays empty until its attribute name is also added here,
     * because the search asks for nothing else.
     */
    private static final String[] USER_RETURN_ATTRIBUTES = new String[]{
            ATTR_ID, ATTR_MAIL, ATTR_DELIVERY_ADDRESS, ATTR_GIVEN_NAME, ATTR_SURNAME, ATTR_DISPLAY_NAME,
            ATTR_NOTES, ATTR_PHONE, ATTR_MOBILE, ATTR_STREET, ATTR_CITY, ATTR_POSTAL_CODE, ATTR_COUNTRY,
            ATTR_JOB_TITLE, ATTR_DEPARTMENT, ATTR_COMPANY, ATTR_MIDDLE_INITIAL, ATTR_DESCRIPTION,
            ATTR_HOME_PHONE, ATTR_PAGER, ATTR_FAX_NUMBER, ATTR_OFFICE, ATTR_STATE, ATTR_ALIASES,
            ATTR_PHOTO, ATTR_THUMBNAIL_PHOTO
    };

    private static final String[] GROUP_RETURN_ATTRIBUTES = new String[]{
            ATTR_ID, ATTR_MAIL, ATTR_GROUP_NAME, ATTR_GROUP_MEMBERS, ATTR_ALIASES
    };

    private static final String[] DOMAIN_RETURN_ATTRIBUTES = new String[]{
            ATTR_ID, ATTR_DOMAIN_NAME, ATTR_DOMAIN_USER_SEARCH_BASE, ATTR_DOMAIN_GROUP_SEARCH_BASE
    };

    /**
     * Supplies the host, port, bind credentials, SSL flag and discovery base, read once at the
     * start of each run.
     */
    private final DirectoryServiceService directoryServiceService;
    private final UserAttributesRepository userAttributesRepository;
    private final GroupAttributesRepository groupAttributesRepository;
    private final DomainAttributesRepository domainAttributesRepository;
    /**
     * Wraps store so that all deletes, saves and recounts of a run commit or roll back together.
     */
    private final TransactionTemplate transactionTemplate;

    /**
     * Runs a full discover → fetch → reconcile pass. Throws if the directory
     * isn't configured or the LDAP pass as a whole fails. Per-domain failures
     * don't abort the run — they're swept up in the result. Holds no transaction
     * across the LDAP fetch: each domain is fetched outside the tx, and only the
     * reconciling store runs in one tx.
     */
    public SyncResult sync() throws Exception {
        // A missing or blank host aborts the run before any connection is attempted.
        DirectoryServiceItem settings = directoryServiceService.getSettings();
        if (Objects.isNull(settings.getHost()) || settings.getHost().isBlank()) {
            throw new IllegalStateException("Directory service host is not configured");
        }
        log.info("Starting Zimbra directory sync against {}", settings.getHost());

        // One context serves discovery and every domain fetch; the finally block closes it even
        // when a step throws.
        InitialDirContext ctx = new InitialDirContext(buildEnv(settings));
        try {
            List<DomainAttributesEntity> domains = discoverDomains(ctx, settings);
            log.info("Discovered {} domain(s)", domains.size());

            // The linked maps keep LDAP result order for the save pass. An id seen twice keeps its
            // first position but holds the entity read last.
            Fetched fetched = new Fetched(new LinkedHashMap<>(), new LinkedHashMap<>(), new HashMap<>());
            // fetchDomain catches its own exceptions, so one failing domain does not stop the
            // others.
            domains.forEach(domain -> fetchDomain(ctx, domain, fetched));

            // No transaction is open during the LDAP searches. If store throws, every database
            // change made by this run rolls back.
            List<DomainSyncResult> perDomain = transactionTemplate.execute(tx -> store(domains, fetched));
            // domains is the number discovered, while the user and group totals come from the
            // database counts in perDomain.
            SyncResult result = new SyncResult(domains.size(), perDomain);
            log.info("Zimbra directory sync finished: {} domain(s), {} user(s), {} group(s), {} failure(s)",
                    result.domains(), result.totalUsers(), result.totalGroups(), result.failedDomains());
            return result;
        } finally {
            ctx.close();
        }
    }

    // === discover ===

    private List<DomainAttributesEntity> discoverDomains(InitialDirContext ctx, DirectoryServiceItem settings) throws Exception {
        String searchBase = pickDiscoveryBase(settings);
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(DOMAIN_RETURN_ATTRIBUTES);
        NamingEnumeration<SearchResult> results = ctx.search(searchBase, FILTER_DOMAINS, controls);
        ArrayList<DomainAttributesEntity> discovered = new ArrayList<>();
        while (results.hasMore()) {
            DomainAttributesEntity entity = toDomainEntity(results.next());
            if (Objects.nonNull(entity)) {
                discovered.add(entity);
            }
        }
        return discovered;
    }

    // === fetch (no DB) ===

    private void fetchDomain(InitialDirContext ctx, DomainAttributesEntity domain, Fetched fetched) {
        try {
            // Both searches finish before anything enters the shared maps. A domain whose group
            // search throws therefore contributes none of its users either.
            List<UserAttributesEntity> users = fetchUsers(ctx, domain);
            List<GroupAttributesEntity> groups = fetchGroups(ctx, domain);
            users.forEach(user -> fetched.users().put(user.getId(), user));
            groups.forEach(group -> fetched.groups().put(group.getId(), group));
            // An empty string marks success, and store treats only domains with empty failure
            // texts as synced.
            fetched.failures().put(domain.getId(), "");
        } catch (Exception ex) {
            log.warn("Sync failed for domain {}", domain.getName(), ex);
            // A null message falls back to the exception's simple class name, so the failure text
            // is not empty and the domain's stored rows are protected from deletion.
            fetched.failures().put(domain.getId(),
                    Objects.isNull(ex.getMessage()) ? ex.getClass().getSimpleName() : ex.getMessage());
        }
    }

    // === store (in a tx) ===

    List<DomainSyncResult> store(List<DomainAttributesEntity> domains, Fetched fetched) {
        // A domain counts as synced only when its failure text is empty. Through getOrDefault, a
        // domain with no entry also counts as synced. Rows of failed domains are neither deleted
        // nor replaced.
        Set<String> synced = domains.stream()
                .map(DomainAttributesEntity::getId)
                .filter(id -> fetched.failures().getOrDefault(id, "").isEmpty())
                .collect(Collectors.toSet());

        // Users and groups are reconciled separately against the same synced set.
        storeChanged(userAttributesRepository.findAll(), fetched.users(), synced,
                UserAttributesEntity::getId, UserAttributesEntity::getDomainId, userAttributesRepository);
        storeChanged(groupAttributesRepository.findAll(), fetched.groups(), synced,
                GroupAttributesEntity::getId, GroupAttributesEntity::getDomainId, groupAttributesRepository);

        // Runs after the row reconciliation and removes every stored domain missing from this
        // discovery, with all its rows. If discovery found no domains, every stored domain is
        // removed.
        pruneDisappearedDomains(domains.stream().map(DomainAttributesEntity::getId).collect(Collectors.toSet()));

        // ISO-8601 instant text. Every discovered domain gets it, failed ones included, and
        // countDomains persists it.
        String now = Instant.now().toString();
        domains.forEach(domain -> domain.setLastSyncedAt(now));

        // The counts are taken after the deletes and saves above, within the same transaction.
        return countDomains(domains, fetched.failures());
    }

    /**
     * Reconciles one table. Rows of synced domains whose ids were not fetched are hard-deleted,
     * then each fetched row that differs from its stored copy is saved. Example: A and B are
     * stored in synced domain d1, C in failed domain d2, and only A is fetched; gone is [B], C
     * stays, and A is saved unless it equals its stored row. Skipping unchanged rows relies on the
     * entity's equals, and a fetched row with no stored match is compared with null and saved.
     */
    private static <T> void storeChanged(List<T> stored, Map<String, T> fetched, Set<String> syncedDomains,
                                         Function<T, String> id,
                                         Function<T, String> domainId,
                                         JpaRepository<T, String> repository) {
        // Ids from findAll are primary keys, so toMap meets no duplicate key here.
        Map<String, T> storedById = stored.stream().collect(Collectors.toMap(id, Function.identity()));
        // Filtering by domain first keeps rows of failed or undiscovered domains out of gone;
        // pruneDisappearedDomains handles the undiscovered ones.
        List<String> gone = stored.stream()
                .filter(row -> syncedDomains.contains(domainId.apply(row)))
                .map(id)
                .filter(rowId -> !fetched.containsKey(rowId))
                .toList();
        repository.deleteAllById(gone);
        // Skip rewriting rows that haven't changed.
        fetched.values().stream()
                .filter(row -> !row.equals(storedById.get(id.apply(row))))
                .forEach(repository::save);
    }

    /** Recomputes per-domain counts from the DB and saves the domain rows. */
    List<DomainSyncResult> countDomains(List<DomainAttributesEntity> domains, Map<String, String> failures) {
        // A failed domain therefore reports the rows kept from earlier runs, not zero. The long
        // counts are narrowed to int. Saving here also persists lastSyncedAt and inserts newly
        // discovered domain rows.
        return domains.stream().map(domain -> {
            int users = (int) userAttributesRepository.countByDomainId(domain.getId());
            int groups = (int) groupAttributesRepository.countByDomainId(domain.getId());
            domain.setUserCount(users);
            domain.setGroupCount(groups);
            domainAttributesRepository.save(domain);
            // A missing failure entry becomes empty, which DomainSyncResult reads as success.
            return new DomainSyncResult(domain.getName(), users, groups, failures.getOrDefault(domain.getId(), ""));
        }).toList();
    }

    // === per-domain fetch ===

    private List<UserAttributesEntity> fetchUsers(InitialDirContext ctx, DomainAttributesEntity domain) throws Exception {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(USER_RETURN_ATTRIBUTES);
        // Starts at the domain's configured user base or its DN, so FILTER_USERS alone decides
        // which accounts under it are taken.
        NamingEnumeration<SearchResult> results = ctx.search(domain.getUserSearchBase(), FILTER_USERS, controls);
        ArrayList<UserAttributesEntity> users = new ArrayList<>();
        while (results.hasMore()) {
            UserAttributesEntity entity = toUserEntity(results.next(), domain.getId());
            if (Objects.nonNull(entity)) {
                users.add(entity);
            }
        }
        // getPhoto is not null here, because photoAsBase64 passes its result through nullToEmpty.
        long withPhoto = users.stream().filter(user -> !user.getPhoto().isEmpty()).count();
        log.info("Domain {}: {} user(s), {} with a photo", domain.getName(), users.size(), withPhoto);
        return users;
    }

    private List<GroupAttributesEntity> fetchGroups(InitialDirContext ctx, DomainAttributesEntity domain) throws Exception {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(GROUP_RETURN_ATTRIBUTES);
        // Starts at the domain's group base, which defaults to its DN, as the user search does.
        NamingEnumeration<SearchResult> results = ctx.search(domain.getGroupSearchBase(), FILTER_GROUPS, controls);
        ArrayList<GroupAttributesEntity> groups = new ArrayList<>();
        while (results.hasMore()) {
            GroupAttributesEntity entity = toGroupEntity(results.next(), domain.getId());
            if (Objects.nonNull(entity)) {
                groups.add(entity);
            }
        }
        return groups;
    }

    /**
     * Compares stored domain ids with the ids discovered in this run. A domain that discovery did
     * not return is removed, with its users and groups.
     */
    private void pruneDisappearedDomains(Set<String> seenIds) {
        List<DomainAttributesEntity> existing = domainAttributesRepository.findAll();
        for (DomainAttributesEntity entity : existing) {
            if (!seenIds.contains(entity.getId())) {
                log.info("Domain {} disappeared - hard deleting with its users and groups", entity.getName());
                // The child rows are removed before the domain row itself.
                userAttributesRepository.deleteAllByDomainId(entity.getId());
                groupAttributesRepository.deleteAllByDomainId(entity.getId());
                domainAttributesRepository.delete(entity);
            }
        }
    }

    private Hashtable<String, Object> buildEnv(DirectoryServiceItem settings) {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        String scheme = settings.isUseSsl() ? "ldaps" : "ldap";
        env.put(Context.PROVIDER_URL, scheme + "://" + settings.getHost() + ":" + settings.getPort());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, settings.getBindDn());
        env.put(Context.SECURITY_CREDENTIALS, settings.getPassword());
        env.put("java.naming.referral", "follow");
        // jpegPhoto and thumbnailPhoto are binary (raw image bytes). Named
        // explicitly so JNDI hands the value back as byte[] rather than
        // decoding it as a string.
        env.put("java.naming.ldap.attributes.binary", ATTR_PHOTO + " " + ATTR_THUMBNAIL_PHOTO);
        return env;
    }

    /**
     * A null discovery base becomes the empty name, so the search runs relative to whatever the
     * provider URL names.
     */
    private String pickDiscoveryBase(DirectoryServiceItem settings) {
        return Objects.isNull(settings.getDiscoveryBaseDn()) ? "" : settings.getDiscoveryBaseDn();
    }

    /**
     * Maps one account entry, returning null only when the result carries no attributes. A missing
     * zimbraId gets a random UUID, so that account gets a new id on every run, and its previous
     * row is deleted as gone whenever its domain syncs.
     */
    private UserAttributesEntity toUserEntity(SearchResult result, String domainId) {
        Attributes attributes = result.getAttributes();
        if (Objects.isNull(attributes)) {
            return null;
        }
        String id = firstValue(attributes, ATTR_ID);
        if (Objects.isNull(id) || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        // The address comes from the delivery address, then from mail, and finally becomes an
        // empty string.
        String email = firstValue(attributes, ATTR_DELIVERY_ADDRESS);
        if (Objects.isNull(email) || email.isBlank()) {
            email = firstValue(attributes, ATTR_MAIL);
        }
        UserAttributesEntity entity = new UserAttributesEntity();
        entity.setId(id);
        entity.setDomainId(domainId);
        entity.setEmail(nullToEmpty(email));
        entity.setFirstName(nullToEmpty(firstValue(attributes, ATTR_GIVEN_NAME)));
        entity.setLastName(nullToEmpty(firstValue(attributes, ATTR_SURNAME)));
        entity.setDisplayName(nullToEmpty(firstValue(attributes, ATTR_DISPLAY_NAME)));
        entity.setNotes(nullToEmpty(firstValue(attributes, ATTR_NOTES)));
        entity.setPhoneNumber(nullToEmpty(firstValue(attributes, ATTR_PHONE)));
        entity.setMobileNumber(nullToEmpty(firstValue(attributes, ATTR_MOBILE)));
        entity.setStreetAddress(nullToEmpty(firstValue(attributes, ATTR_STREET)));
        entity.setCity(nullToEmpty(firstValue(attributes, ATTR_CITY)));
        entity.setPostalCode(nullToEmpty(firstValue(attributes, ATTR_POSTAL_CODE)));
        entity.setCountry(nullToEmpty(firstValue(attributes, ATTR_COUNTRY)));
        entity.setJobTitle(nullToEmpty(firstValue(attributes, ATTR_JOB_TITLE)));
        entity.setDepartment(nullToEmpty(firstValue(attributes, ATTR_DEPARTMENT)));
        entity.setCompany(nullToEmpty(firstValue(attributes, ATTR_COMPANY)));
        entity.setMiddleInitial(nullToEmpty(firstValue(attributes, ATTR_MIDDLE_INITIAL)));
        entity.setDescription(nullToEmpty(firstValue(attributes, ATTR_DESCRIPTION)));
        entity.setHomePhone(nullToEmpty(firstValue(attributes, ATTR_HOME_PHONE)));
        entity.setPager(nullToEmpty(firstValue(attributes, ATTR_PAGER)));
        entity.setFaxNumber(nullToEmpty(firstValue(attributes, ATTR_FAX_NUMBER)));
        entity.setOffice(nullToEmpty(firstValue(attributes, ATTR_OFFICE)));
        entity.setState(nullToEmpty(firstValue(attributes, ATTR_STATE)));
        // All alias values are read and joined by the directory cache's helper into one stored
        // string.
        entity.setAliases(ZrDirectoryCache.joinAliases(allValues(attributes, ATTR_ALIASES)));
        // Kept separate from the string fields because the photo arrives as bytes and must be
        // encoded.
        entity.setPhoto(photoAsBase64(attributes));
        return entity;
    }

    /**
     * Maps one distribution list, following the same null and missing-id rules as toUserEntity.
     */
    private GroupAttributesEntity toGroupEntity(SearchResult result, String domainId) {
        Attributes attributes = result.getAttributes();
        if (Objects.isNull(attributes)) {
            return null;
        }
        String id = firstValue(attributes, ATTR_ID);
        if (Objects.isNull(id) || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        GroupAttributesEntity entity = new GroupAttributesEntity();
        entity.setId(id);
        entity.setDomainId(domainId);
        entity.setEmail(nullToEmpty(firstValue(attributes, ATTR_MAIL)));
        entity.setName(nullToEmpty(firstValue(attributes, ATTR_GROUP_NAME)));
        // Every member value is kept, not only the first one.
        entity.setMemberIds(ZrDirectoryCache.joinMembers(allValues(attributes, ATTR_GROUP_MEMBERS)));
        entity.setAliases(ZrDirectoryCache.joinAliases(allValues(attributes, ATTR_ALIASES)));
        return entity;
    }

    /**
     * Builds or refreshes a domain row. Loading the stored row keeps its counts and last sync
     * time, while a new row starts with zero counts and an empty sync time.
     */
    private DomainAttributesEntity toDomainEntity(SearchResult result) {
        Attributes attributes = result.getAttributes();
        if (Objects.isNull(attributes)) {
            return null;
        }
        String id = firstValue(attributes, ATTR_ID);
        if (Objects.isNull(id) || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        String name = nullToEmpty(firstValue(attributes, ATTR_DOMAIN_NAME));
        // The base DN is the fallback for both search bases below.
        String baseDn = deriveBaseDn(name, result);
        String configuredUserBase = firstValue(attributes, ATTR_DOMAIN_USER_SEARCH_BASE);
        String configuredGroupBase = firstValue(attributes, ATTR_DOMAIN_GROUP_SEARCH_BASE);

        Optional<DomainAttributesEntity> existing = domainAttributesRepository.findById(id);
        DomainAttributesEntity entity = existing.orElseGet(DomainAttributesEntity::new);
        entity.setId(id);
        entity.setName(name);
        entity.setBaseDn(baseDn);
        // A missing or blank override falls back to the base DN.
        entity.setUserSearchBase(Objects.nonNull(configuredUserBase) && !configuredUserBase.isBlank()
                ? configuredUserBase : baseDn);
        entity.setGroupSearchBase(Objects.nonNull(configuredGroupBase) && !configuredGroupBase.isBlank()
                ? configuredGroupBase : baseDn);
        if (existing.isEmpty()) {
            entity.setUserCount(0);
            entity.setGroupCount(0);
            entity.setLastSyncedAt("");
        }
        return entity;
    }

    /**
     * Prefers the entry's full DN from the search result. Otherwise it builds the DN from the
     * dotted domain name: "a.b.c" becomes "dc=a,dc=b,dc=c". A blank name gives an empty string.
     */
    private String deriveBaseDn(String domainName, SearchResult result) {
        String fullDn = result.getNameInNamespace();
        if (Objects.nonNull(fullDn) && !fullDn.isBlank()) {
            return fullDn;
        }
        if (Objects.isNull(domainName) || domainName.isBlank()) {
            return "";
        }
        return Arrays.stream(domainName.split("\\."))
                .map(part -> "dc=" + part)
                .reduce((a, b) -> a + "," + b)
                .orElse("");
    }

    /**
     * Returns only the first value of a multi-valued attribute. A missing attribute, a null value
     * or a read error all yield null, and read errors are logged only at debug level.
     */
    private String firstValue(Attributes attributes, String name) {
        Attribute attribute = attributes.get(name);
        if (Objects.isNull(attribute) || attribute.size() == 0) {
            return null;
        }
        try {
            Object raw = attribute.get(0);
            return Objects.isNull(raw) ? null : raw.toString();
        } catch (Exception ex) {
            log.debug("Failed to read attribute {}", name, ex);
            return null;
        }
    }

    /**
     * Reads the user's photo as Base64. Prefers {@code jpegPhoto} and falls back
     * to {@code thumbnailPhoto} when it's absent. Not read via
     * {@link #firstValue(Attributes, String)}, which would call
     * {@code toString()} on the {@code byte[]} instead of encoding the bytes.
     * Returns an empty string when neither is present.
     */
    String photoAsBase64(Attributes attributes) {
        // Also falls back when jpegPhoto is present but encodes to an empty string.
        String photo = firstValueAsBase64(attributes, ATTR_PHOTO);
        if (Objects.isNull(photo) || photo.isEmpty()) {
            photo = firstValueAsBase64(attributes, ATTR_THUMBNAIL_PHOTO);
        }
        return nullToEmpty(photo);
    }

    /**
     * A byte[] value is Base64-encoded. Any other value, such as text returned under a name not
     * listed as binary, is returned as its plain string form and is not encoded.
     */
    private String firstValueAsBase64(Attributes attributes, String name) {
        Attribute attribute = attributes.get(name);
        if (Objects.isNull(attribute)) {
            // Fall back to the ";binary" form of the attribute name.
            attribute = attributes.get(name + ";binary");
        }
        if (Objects.isNull(attribute) || attribute.size() == 0) {
            return null;
        }
        try {
            Object raw = attribute.get(0);
            if (raw instanceof byte[] bytes) {
                return Base64.getEncoder().encodeToString(bytes);
            }
            return Objects.isNull(raw) ? null : raw.toString();
        } catch (Exception ex) {
            log.debug("Failed to read binary attribute {}", name, ex);
            return null;
        }
    }

    /**
     * Never returns null. Null values and values that throw on read are skipped one by one, so one
     * bad value does not drop the rest.
     */
    private List<String> allValues(Attributes attributes, String name) {
        Attribute attribute = attributes.get(name);
        ArrayList<String> out = new ArrayList<>();
        if (Objects.isNull(attribute)) {
            return out;
        }
        for (int i = 0; i < attribute.size(); i++) {
            try {
                Object raw = attribute.get(i);
                if (Objects.nonNull(raw)) {
                    out.add(raw.toString());
                }
            } catch (Exception ex) {
                log.debug("Failed to read multi-value attribute {} at index {}", name, i, ex);
            }
        }
        return out;
    }

    /**
     * Lets every string field be stored as empty rather than null when an attribute is absent.
     */
    private String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }

    /** Per-domain outcome. An empty {@code failure} means the pull succeeded. */
    public record DomainSyncResult(String domainName, int users, int groups, String failure) {
        /**
         * A null or blank failure counts as success, matching the empty string fetchDomain records
         * for a clean pull.
         */
        public boolean failed() {
            return Objects.nonNull(failure) && !failure.isBlank();
        }
    }

    /** Whole-run outcome: counts plus per-domain detail. */
    public record SyncResult(int domains, List<DomainSyncResult> perDomain) {
        /**
         * Summed over perDomain, so the total includes the rows kept for failed domains.
         */
        public int totalUsers() {
            return perDomain.stream().mapToInt(DomainSyncResult::users).sum();
        }

        public int totalGroups() {
            return perDomain.stream().mapToInt(DomainSyncResult::groups).sum();
        }

        /**
         * Counts the domains whose failure text is not blank.
         */
        public int failedDomains() {
            return (int) perDomain.stream().filter(DomainSyncResult::failed).count();
        }
    }

    /** Everything fetched from LDAP, accumulated across domains with no DB involved. */
    record Fetched(Map<String, UserAttributesEntity> users,
                   Map<String, GroupAttributesEntity> groups,
                   Map<String, String> failures) {
    }
}
