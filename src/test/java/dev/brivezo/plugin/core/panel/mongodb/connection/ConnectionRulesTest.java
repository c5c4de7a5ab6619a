/*
 * Checks how a saved MongoDB connection profile becomes driver client settings. It covers
 * credentials split out of connection strings, the credential built for each auth type, defaults
 * applied only where the string sets none, TLS and proxy settings, which secrets a profile asks
 * for, and profiles saved to and reloaded from the settings store. Most cases build a profile with
 * the builder helper and pass it to MongoConnector.settings through the settings helper.
 */
package dev.brivezo.plugin.core.panel.mongodb.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.connection.ProxySettings;

import dev.brivezo.platform.BrivezoSettings;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Connection strings, client settings per auth type, TLS and proxy, and the saved profile. */
class ConnectionRulesTest {

    /**
     * Starts a builder with a fixed id and name and the given connection string, which may be null
     * or blank.
     */
    private static MongoConnectionProfile.MongoConnectionProfileBuilder profile(String uri) {
        return MongoConnectionProfile.builder().id("p").name("P").connectionString(uri);
    }

    /**
     * The same secret goes in the first and third Secrets slots, with null in the middle, so one
     * string serves as every password these cases check. sshPort is the local tunnel port to route
     * through; null is the validation pass, which sets no SSH proxy.
     */
    private static MongoClientSettings settings(MongoConnectionProfile profile, String secret, Integer sshPort)
            throws Exception {
        return MongoConnector.settings(profile, new MongoConnector.Secrets(secret, null, secret), sshPort);
    }

    @Test
    void splitsCredentialsOutOfAConnectionString() {
        // Surrounding spaces are stripped, and the user info and auth options are removed, while
        // other options such as retryWrites stay.
        UriCredentials.Extracted found = UriCredentials.extract(
            " mongodb://ann:p%40ss+w@h1:27017,h2/sales?authSource=admin&authMechanism=SCRAM-SHA-256&retryWrites=true ");
        assertEquals("mongodb://h1:27017,h2/sales?retryWrites=true", found.connectionString());
        assertEquals("ann", found.username());
        // The password is percent-decoded (%40 becomes @) but not form-decoded, so '+' is kept as
        // it is.
        assertEquals("p@ss+w", found.password(), "a plus sign stays a plus sign");
        assertEquals("SCRAM-SHA-256", found.mechanism());
        assertEquals("admin", found.authSource());
        // A string with no user info reports nothing found.
        assertFalse(UriCredentials.extract("mongodb://h1/db?tls=true").found());
        // hosts keeps only the scheme and the host list, dropping the credentials, database and
        // options.
        assertEquals("mongodb+srv://cluster.example", UriCredentials.hosts("mongodb+srv://u:p@cluster.example/db?x=1"));
        // hostNames drops the ports and the brackets around an IPv6 literal.
        assertEquals(List.of("h1", "::1", "h3"), UriCredentials.hostNames("mongodb://u@h1:1,[::1]:2,h3/db"));
    }

    @Test
    void buildsTheCredentialTheAuthTypeNames() throws Exception {
        // A profile with no auth type gets no credential at all.
        assertNull(settings(profile("mongodb://h/db").build(), null, null).getCredential());

        MongoConnectionProfile noUser = profile("mongodb://h/db").authType(AuthType.DEFAULT).build();
        // AuthType.DEFAULT needs a user name even when a password is given.
        assertEquals("This authentication method needs a user name.",
            assertThrows(IllegalArgumentException.class, () -> settings(noUser, "pw", null)).getMessage());

        // The user name is trimmed, and mechanism properties are read from comma-separated
        // KEY:value pairs; TRUE becomes Boolean.TRUE and other values stay strings.
        MongoCredential scram = settings(profile("mongodb://h/sales").authType(AuthType.SCRAM_SHA_256)
            .username(" ann ").authMechanismProperties("A:TRUE,B:x").build(), "pw", null).getCredential();
        assertEquals("SCRAM-SHA-256", scram.getMechanism());
        assertEquals("ann", scram.getUserName());
        assertEquals("sales", scram.getSource(), "the connection string's database is the auth source");
        assertArrayEquals("pw".toCharArray(), scram.getPassword());
        assertEquals(Boolean.TRUE, scram.getMechanismProperty("A", null));
        assertEquals("x", scram.getMechanismProperty("B", null));

        MongoCredential plain = settings(profile("mongodb://h/sales").authType(AuthType.PLAIN).username("ann").build(),
            null, null).getCredential();
        // PLAIN authenticates against $external, whatever database the string names.
        assertEquals("$external", plain.getSource());
        assertArrayEquals(new char[0], plain.getPassword(), "a missing password is sent empty");

        // With no database in the string, the auth source falls back to admin.
        assertEquals("admin", settings(profile("mongodb://h").authType(AuthType.SCRAM_SHA_1).username("u").build(),
            "pw", null).getCredential().getSource());
    }

    @Test
    void appliesDefaultsOnlyWhereTheConnectionStringSetsNone() throws Exception {
        // A null connection string yields the local default host together with the defaults set
        // here.
        MongoClientSettings plain = settings(profile(null).build(), null, null);
        assertEquals("Brivezo Commander", plain.getApplicationName());
        // The default timeout is 15 seconds; a serverSelectionTimeoutMS of 2000 in the string wins
        // and reads as 2 seconds.
        assertEquals(15, plain.getClusterSettings().getServerSelectionTimeout(TimeUnit.SECONDS));
        assertEquals("localhost:27017", plain.getClusterSettings().getHosts().get(0).toString());
        assertFalse(plain.getSslSettings().isEnabled());

        MongoClientSettings own = settings(profile("mongodb://h/?appName=mine&serverSelectionTimeoutMS=2000").build(),
            null, null);
        assertEquals("mine", own.getApplicationName());
        assertEquals(2, own.getClusterSettings().getServerSelectionTimeout(TimeUnit.SECONDS));

        // A scheme with no host is rejected.
        assertThrows(IllegalArgumentException.class, () -> settings(profile("mongodb://").build(), null, null));
    }

    @Test
    void turnsTlsOnWhenTheProfileNeedsIt() throws Exception {
        // X509 on its own turns TLS on, and host name checking stays on.
        MongoClientSettings x509 = settings(profile("mongodb://h").authType(AuthType.X509).build(), null, null);
        assertTrue(x509.getSslSettings().isEnabled());
        assertEquals("MONGODB-X509", x509.getCredential().getMechanism());
        assertFalse(x509.getSslSettings().isInvalidHostNameAllowed());

        // Allowing invalid certificates also allows invalid host names and installs its own SSL
        // context.
        MongoClientSettings anyCertificate = settings(profile("mongodb://h").tls(true)
            .tlsAllowInvalidCertificates(true).build(), null, null);
        assertTrue(anyCertificate.getSslSettings().isInvalidHostNameAllowed());
        assertNotNull(anyCertificate.getSslSettings().getContext());

        // A CA file that cannot be read fails with an IOException whose message names the path.
        MongoConnectionProfile missingCa = profile("mongodb://h").tls(true).tlsCaFile("/nonexistent/ca.pem").build();
        assertTrue(assertThrows(java.io.IOException.class, () -> settings(missingCa, null, null))
            .getMessage().contains("/nonexistent/ca.pem"));
    }

    @Test
    void routesThroughTheProxyType() throws Exception {
        ProxySettings ssh = settings(profile("mongodb://h").proxyType(ProxyType.SSH).proxyHost("bastion").build(),
            null, 40123).getSocketSettings().getProxySettings();
        assertEquals("127.0.0.1", ssh.getHost());
        assertEquals(40123, ssh.getPort());
        assertNull(settings(profile("mongodb://h").proxyType(ProxyType.SSH).build(), null, null)
            .getSocketSettings().getProxySettings().getHost(), "the validation pass sets no proxy");

        // The host is trimmed, a port that is not a number falls back to 1080, and the secret
        // becomes the proxy password.
        ProxySettings socks = settings(profile("mongodb://h").proxyType(ProxyType.SOCKS5).proxyHost(" gate ")
            .proxyPort("x").proxyUsername("u").build(), "pw", null).getSocketSettings().getProxySettings();
        assertEquals("gate", socks.getHost());
        assertEquals(1080, socks.getPort());
        assertEquals("u", socks.getUsername());
        assertEquals("pw", socks.getPassword());

        // SOCKS5 without a host is rejected with this exact message.
        MongoConnectionProfile noHost = profile("mongodb://h").proxyType(ProxyType.SOCKS5).build();
        assertEquals("The SOCKS5 proxy needs a host.",
            assertThrows(IllegalArgumentException.class, () -> settings(noHost, null, null)).getMessage());
    }

    @Test
    void tellsWhichSecretsAProfileNeeds() {
        // needsSecret is true for PLAIN and false for AWS and for no auth type.
        assertTrue(profile(null).authType(AuthType.PLAIN).build().needsSecret());
        assertFalse(profile(null).authType(AuthType.AWS).build().needsSecret());
        assertFalse(profile(null).build().needsSecret());
        // SSH needs a proxy secret unless a key path is set; SOCKS5 needs one only when a proxy
        // user is given.
        assertTrue(profile(null).proxyType(ProxyType.SSH).build().needsProxySecret());
        assertFalse(profile(null).proxyType(ProxyType.SSH).sshKeyPath("~/.ssh/id").build().needsProxySecret());
        assertTrue(profile(null).proxyType(ProxyType.SOCKS5).proxyUsername("u").build().needsProxySecret());
        assertFalse(profile(null).proxyType(ProxyType.SOCKS5).build().needsProxySecret());
        assertFalse(profile(null).build().needsProxySecret());
        // A blank string shows as the default local target; otherwise the credentials, database
        // and options are cut from the target shown.
        assertEquals("mongodb://localhost:27017", profile(" ").build().getDisplayTarget());
        assertEquals("mongodb://h1,h2", profile("mongodb://u:p@h1,h2/db").build().getDisplayTarget());
    }

    @Test
    void savedProfilesReadBackWithoutTheirDerivedValues(@TempDir Path dir) {
        // The settings are kept in a properties file under the temp folder, so a second instance
        // over the same file reads what the first one wrote.
        BrivezoSettings settings = new BrivezoSettings(dir.resolve("s.properties"));
        // The null id lets the store assign one, which is checked after loading.
        MongoConnectionProfile saved = profile("mongodb://h").id(null).authType(AuthType.X509).tls(true)
            .tlsCertificateFile("/c.pem").proxyType(ProxyType.SOCKS5).proxyPort("1081").build();
        new ConnectionProfileStore(settings).add(saved);

        String json = (String) settings.get("dev.brivezo.plugin.core.panel.mongodb", "profiles.json");
        // Derived values are left out of the saved JSON.
        assertFalse(json.contains("effective") || json.contains("displayTarget"), json);
        List<MongoConnectionProfile> loaded = new ConnectionProfileStore(
            new BrivezoSettings(dir.resolve("s.properties"))).loadAll();
        // The two lists compare equal even though the profile was built with a null id and the
        // loaded one has an id.
        assertEquals(List.of(saved), loaded);
        assertNotNull(loaded.get(0).getId());
    }
}
