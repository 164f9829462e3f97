/*
 * Reads the directory server list from ldap.ora in user.home, which the first test points at a
 * temporary folder and restores in a finally block. The second test starts an in-memory directory
 * server holding an OracleContext with two net services, and queries it for service names, a
 * descriptor and contexts.
 */
package oracle.dbtools.raptor.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LDAPHelperTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  @Test
  public void directoryServersComeFromTheLdapFile() throws Exception {
    Files.write(new File(home.getRoot(), "ldap.ora").toPath(),
                "# servers\nDIRECTORY_SERVERS=(h1:389:636, h2:389)\nDEFAULT_ADMIN_CONTEXT=\"\"\n".getBytes("UTF-8"));
    String userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.getRoot().getPath());
    try {
      // The space after the comma stays on " h2:389".
      assertEquals(Arrays.asList("h1:389:636", " h2:389"), LDAPHelper.getLDAPServers());
    } finally {
      System.setProperty("user.home", userHome);
    }
  }

  @Test
  public void servicesAndContextsComeFromTheDirectory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // No schema, so entries of orclContext and orclNetService classes are accepted without
    // definitions.
    config.setSchema(null);
    // Port 0 lets the system choose a free port, which getListenPort reads back.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    server.add("dn: cn=OracleContext,dc=example,dc=com", "objectClass: orclContext", "cn: OracleContext");
    for (String cn : new String[] { "sales", "hr" }) {
      server.add("dn: cn=" + cn + ",cn=OracleContext,dc=example,dc=com", "objectClass: orclNetService", "cn: " + cn,
                 "orclNetDescString: (DESCRIPTION=(ADDRESS=(HOST=" + cn + "host)))");
    }
    server.startListening();
    try {
      // The spaces around the host are in the string passed in, and the lookups below still
      // succeed with them.
      String hostAndPort = " 127.0.0.1 :" + server.getListenPort() + ":dc=example,dc=com";
      // Sorted, because the directory returns entries in no fixed order.
      assertEquals(Arrays.asList("hr", "sales"),
                   LDAPHelper.getOrclServiceEntries(hostAndPort, "dc=example,dc=com").stream().sorted().toList());
      // The descriptor is the entry's orclNetDescString.
      assertEquals("(DESCRIPTION=(ADDRESS=(HOST=saleshost)))", LDAPHelper.getEntry("sales").getDescriptor());
      assertEquals(Arrays.asList("cn=OracleContext,dc=example,dc=com"), LDAPHelper.getLDAPContexts(hostAndPort));
    } finally {
      // true also closes the open client connections.
      server.shutDown(true);
    }
  }
}
