/*
 * Tests saving connection settings under model version V3_0_0 in the preferences and reading them
 * back. It also checks that passwords are stored encrypted, how host and instance strings follow
 * the driver settings, and the round trip of SQL Server details. The preferences are cleared
 * before each test, so each test sees only the connections it saves itself.
 */
package com.valdetix.sbconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdetix.TestSupport;
import com.valdetix.model3.db.DBDriverType;
import com.valdetix.model3.db.ModelVersion;
import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.SB;

class ConnectionParametersTest {

    private static final ModelVersion V = ModelVersion.V3_0_0;

    @BeforeEach
    void clear() throws Exception {
        TestSupport.clearPreferences();
    }

    /**
     * Builds an H2 connection without saving it; the driver name is set to "H2", yet the value
     * read back is expected as "h2".
     */
    static ConnectionParameters h2Connection(String name, String host) {
        ConnectionParameters p = new ConnectionParameters(V);
        p.setName(name);
        p.setDriverType(DBDriverType.H2);
        p.setDriverName(DBDriverType.H2.name());
        p.setHostName(host);
        return p;
    }

    /**
     * The names are sorted so that the assertions do not depend on the order of the preference
     * nodes.
     */
    static List<String> names() {
        return ConnectionParameters.getConnections(V).stream().map(ConnectionParameters::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void storesListsCopiesAndDeletesConnections() throws Exception {
        ConnectionParameters p = h2Connection("Main", "/data/main");
        p.setUID("sa");
        p.setPwd("secret");
        p.setGCPProxy("UK");
        p.putPreferences(true);
        p.setGCPProxy("<unset>");
        p.SQLServerInteractive = true;
        p.encrypt = true;
        // The second save overwrites the first, so the proxy read back is expected to be null and
        // both flags are expected to be set.
        p.putPreferences(true);
        p.setSbUID("boss");
        p.setSbPwd("sbsecret");
        p.putSBLogin();

        Preferences node = RegistryPreferencesHelper.getPreferences(V).node("Main");
        // The fallback equals the clear text, so this assertion also fails when no pwd entry was
        // stored.
        assertNotEquals("secret", node.get("pwd", "secret"));
        assertNotEquals("sbsecret", node.get("sbpwd", "sbsecret"));
        // This decryption uses the key from the VALDETIX_CRYPT_KEY environment variable, so the
        // test needs that variable to be set.
        assertEquals("secret", SB.crypt(false, System.getenv("VALDETIX_CRYPT_KEY"), node.get("pwd", null)));

        // get(0) is valid because the cleared preferences now hold only this one connection.
        ConnectionParameters read = ConnectionParameters.getConnections(V).get(0);
        assertEquals("Main", read.getName());
        assertEquals(DBDriverType.H2, read.getDriverType());
        assertEquals("h2", read.getDriverName());
        assertEquals("sa", read.getUID());
        assertEquals("secret", read.getPWD());
        assertEquals("sbsecret", read.getSbPwd());
        assertTrue(read.isDefault);
        assertNull(read.getGCPProxy());

        ConnectionParameters copy = read.copy();
        assertEquals("Main - copy", copy.getName());
        assertEquals("secret", copy.getPWD());
        assertTrue(copy.SQLServerInteractive);
        assertTrue(copy.isEncrypt());
        // The copy is saved with false, and its node is then expected to hold no pwd entry.
        copy.putPreferences(false);
        assertEquals(List.of("Main", "Main - copy"), names());
        assertNull(RegistryPreferencesHelper.getPreferences(V).node("Main - copy").get("pwd", null));

        read.clear();
        assertEquals(List.of("Main - copy"), names());
    }

    @Test
    void hostAndInstanceStringsCarryTheDriverSettings(@TempDir Path dir) throws Exception {
        ConnectionParameters p = h2Connection("Lab", dir.resolve("lab").toString());
        // With autoServer off, the H2 host string still ends with AUTO_SERVER=FALSE, and the
        // connection below shows that H2 accepts this URL.
        assertEquals(p.getHostName() + ";AUTO_SERVER=FALSE", p.getHostServerName());
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + p.getHostServerName())) {
            assertTrue(c.isValid(1));
        }
        p.autoServer = true;
        assertEquals(p.getHostName() + ";AUTO_SERVER=TRUE", p.getHostServerName());
        // The port is added only after AUTO_SERVER=TRUE, giving
        // ";AUTO_SERVER=TRUE;AUTO_SERVER_PORT=9092".
        p.autoServerPort = 9092;
        assertEquals(p.getHostName() + ";AUTO_SERVER=TRUE;AUTO_SERVER_PORT=9092", p.getHostServerName());
        p.setDriverType(DBDriverType.SQLSERVER);
        // With a SQL Server driver, the host string is the bare host name.
        assertEquals(p.getHostName(), p.getHostServerName());

        assertNull(p.getInstanceNameWithSec());
        p.SQLServerInteractive = true;
        // With no instance name set, only the suffix is returned.
        assertEquals(";Authentication=ActiveDirectoryInteractive", p.getInstanceNameWithSec());
        p.setInstanceName("sales");
        p.SQLServerActiveDirectory = true;
        // With both the interactive and Active Directory flags set, only the Integrated suffix is
        // expected.
        assertEquals("sales;Authentication=ActiveDirectoryIntegrated", p.getInstanceNameWithSec());
        p.setInstanceName("sales;Authentication=ActiveDirectoryIntegrated");
        // A suffix already present in the instance name is not added a second time.
        assertEquals("sales;Authentication=ActiveDirectoryIntegrated", p.getInstanceNameWithSec());
        p.SQLServerIntegratedSecurity = true;
        assertEquals("sales;Authentication=ActiveDirectoryIntegrated;integratedSecurity=true", p.getInstanceNameWithSec());

        assertEquals("example-project-000000:europe-west2:db", ConnectionParameters.GCPProxy.UK.getInstance());
        assertEquals("example-project-000000:us-central1:db-us", ConnectionParameters.GCPProxy.US.getInstance());
        p.setGCPProxy("<unset>");
        assertNull(p.getGCPProxy());
    }

    @Test
    void sqlServerDetailsRoundTripThroughTheirString() {
        ICConnection ic = new ICConnection(new ICConnection("srv", "sales", "sa", "pw").encodeParams());
        assertEquals("jdbc:sqlserver://srv;databaseName=sales;user=sa;password=pw;", ic.getConnectionString());
        // A string with only server and database gives a connection string without user and
        // password.
        assertEquals("jdbc:sqlserver://srv;databaseName=sales;", new ICConnection("srv|sales").getConnectionString());
    }
}
