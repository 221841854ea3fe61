package ldapserver;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFReader;

import java.io.InputStream;
import java.net.InetAddress;

/**
 * Stand-in for the Zimbra LDAP directory that the web admin's directory service reads: UnboundID's in-memory
 * directory server, loaded from zimbra.ldif (two domains with accounts, distribution lists and the entries the
 * sync leaves out). It listens on this machine only, on the port given as the first argument or in the system
 * property ldap.server.port (3389 when neither is given), and takes a simple bind as uid=zimbra,cn=admins,cn=zimbra
 * with the password zimbra. Schema checks are off, so the Zimbra object classes and attributes need no schema.
 */
public final class LdapServerStub {

    public static final String BIND_DN = "uid=zimbra,cn=admins,cn=zimbra";
    public static final String BIND_PASSWORD = "zimbra";

    private LdapServerStub() {}

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("ldap.server.port", "3389"));
        InMemoryDirectoryServer server = start(port);
        System.out.println("Zimbra LDAP stand-in on ldap://localhost:" + server.getListenPort()
            + " (bind " + BIND_DN + " / " + BIND_PASSWORD + ")");
    }

    /** Starts the server on the loopback address with the entries of zimbra.ldif; port 0 takes a free one. */
    public static InMemoryDirectoryServer start(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com", "dc=example,dc=org");
        config.setSchema(null);
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        try (InputStream ldif = LdapServerStub.class.getResourceAsStream("/zimbra.ldif")) {
            if (ldif == null) {
                throw new LDAPException(ResultCode.LOCAL_ERROR, "zimbra.ldif is not on the classpath");
            }
            server.importFromLDIF(true, new LDIFReader(ldif));
        }
        server.startListening();
        return server;
    }
}
