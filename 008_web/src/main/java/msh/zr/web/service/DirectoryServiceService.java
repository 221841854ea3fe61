/*
 * Keeps the directory (LDAP) connection settings as a single row under the id "default", using
 * transactions from the "webTransactionManager", and can check a set of settings against the
 * server. With no stored row, a read returns default values. A save loads or creates that row and
 * overwrites all its fields from the item. testConnection uses the item it is given, not the
 * stored row, so settings can be checked before they are saved.
 */
package msh.zr.web.service;

import java.util.Hashtable;
import java.util.Objects;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.zr.web.entity.web.DirectoryServiceSettingsEntity;
import msh.zr.web.repository.web.DirectoryServiceSettingsRepository;
import msh.zr.web.views.directoryservice.DirectoryServiceItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class DirectoryServiceService {

    private final DirectoryServiceSettingsRepository repository;

    @Transactional(transactionManager = "webTransactionManager", readOnly = true)
    public DirectoryServiceItem getSettings() {
        return repository.findById("default")
                .map(this::toItem)
                .orElseGet(this::defaultItem);
    }

    @Transactional(transactionManager = "webTransactionManager")
    public void saveSettings(DirectoryServiceItem item) {
        DirectoryServiceSettingsEntity entity = repository.findById("default")
                .orElseGet(() -> {
                    DirectoryServiceSettingsEntity e = new DirectoryServiceSettingsEntity();
                    e.setId("default");
                    return e;
                });
        applyToEntity(item, entity);
        repository.save(entity);
    }

    public void testConnection(DirectoryServiceItem item) throws Exception {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        String scheme = item.isUseSsl() ? "ldaps" : "ldap";
        env.put(Context.PROVIDER_URL, scheme + "://" + item.getHost() + ":" + item.getPort());
        // Simple authentication sends the item's bind DN and password as the credentials for the
        // bind.
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, item.getBindDn());
        env.put(Context.SECURITY_CREDENTIALS, item.getPassword());
        // The JNDI LDAP provider connects and binds when the context is built. A wrong address or
        // bad credentials throw here and reach the caller.
        InitialDirContext ctx = new InitialDirContext(env);
        try {
            // Reads the attributes of the empty name, the server's root entry, which shows the
            // bound connection can answer a request. Any exception propagates to the caller.
            ctx.getAttributes("");
        } finally {
            // Closing in finally releases the connection even when the read throws.
            ctx.close();
        }
    }

    private DirectoryServiceItem defaultItem() {
        DirectoryServiceItem item = new DirectoryServiceItem();
        item.setHost("");
        // 389 is the standard port for plain LDAP, which matches useSsl being false.
        item.setPort(389);
        item.setBindDn("");
        item.setPassword("");
        item.setDiscoveryBaseDn("");
        item.setUseSsl(false);
        return item;
    }

    private DirectoryServiceItem toItem(DirectoryServiceSettingsEntity entity) {
        // Constructor argument order is host, port, bind DN, password, discovery base DN, SSL
        // flag.
        return new DirectoryServiceItem(
                entity.getHost(),
                entity.getPort(),
                entity.getBindDn(),
                entity.getPassword(),
                entity.getDiscoveryBaseDn(),
                entity.isUseSsl()
        );
    }

    private void applyToEntity(DirectoryServiceItem item, DirectoryServiceSettingsEntity entity) {
        entity.setHost(nullToEmpty(item.getHost()));
        // A null port is stored as 389, the same value defaultItem reports. Null text fields are
        // stored as empty strings.
        entity.setPort(Objects.isNull(item.getPort()) ? 389 : item.getPort());
        entity.setBindDn(nullToEmpty(item.getBindDn()));
        entity.setPassword(nullToEmpty(item.getPassword()));
        entity.setDiscoveryBaseDn(nullToEmpty(item.getDiscoveryBaseDn()));
        entity.setUseSsl(item.isUseSsl());
    }

    private String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }
}
