package dev.brivezo.plugin.core.panel.mongodb.connection;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import dev.brivezo.plugin.core.panel.mongodb.Messages;
import dev.brivezo.plugin.core.panel.mongodb.client.DriverSession;
import dev.brivezo.plugin.core.panel.mongodb.client.MongoSession;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import lombok.extern.slf4j.Slf4j;

/**
 * Translates a {@link MongoConnectionProfile} plus secrets into a connected
 * {@link MongoSession}.
 *
 * <p>The core work is {@link #settings}: the profile's connection string (or a
 * local default) is parsed and applied, then the profile's credential, TLS and
 * proxy options are layered on top.
 */
@Slf4j
public final class MongoConnector {

    /** Default selection/connect budgets, used when the URI sets none. */
    static final int DEFAULT_SERVER_SELECTION_SECONDS = 15;
    static final int DEFAULT_CONNECT_SECONDS = 15;

    static final String APP_NAME = "Brivezo Commander";

    private MongoConnector() {
    }

    /** Resolved secrets for one connection attempt. Any field may be {@code null}. */
    public record Secrets(String main, String tls, String proxy) {
        public static final Secrets NONE = new Secrets(null, null, null);
    }

    /**
     * Opens a session for {@code profile}. SSH tunnelling (if configured) is
     * established first; on any failure the tunnel is torn down before rethrowing.
     */
    public static MongoSession open(MongoConnectionProfile profile, Secrets secrets) throws Exception {
        // A null secrets argument is treated as "no secrets", so every later secrets.x() call is
        // null-safe.
        Secrets s = secrets == null ? Secrets.NONE : secrets;

        // Validate URI/credential shape up front so bad input fails before we open a tunnel.
        settings(profile, s, null);

        // The tunnel must exist before the real settings are built, because its local port is only
        // known once the forward is bound.
        SshTunnel tunnel = profile.getEffectiveProxyType() == ProxyType.SSH
                ? SshTunnel.open(profile, s.proxy()) : null;
        try {
            // Second build of the settings, now with the tunnel's SOCKS port; the first call only
            // validated and its result is discarded.
            MongoClientSettings settings = settings(profile, s,
                    tunnel == null ? null : tunnel.localPort());
            MongoClient client = MongoClients.create(settings);
            // The database name comes from the profile URI (or the localhost default), not from
            // the tunnel address, so it may be null when the URI names none.
            return new DriverSession(client, new ConnectionString(connectionString(profile)).getDatabase(), tunnel);
        } catch (Exception | Error e) {
            if (tunnel != null) {
                tunnel.close();
            }
            throw e;
        }
    }

    /** Builds the {@link MongoClientSettings} for a profile. */
    public static MongoClientSettings settings(MongoConnectionProfile profile, Secrets secrets, Integer sshSocksPort)
            throws Exception {
        String uri = connectionString(profile);
        ConnectionString cs;
        try {
            cs = new ConnectionString(uri);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(Messages.tr("connect.error.uri", e.getMessage()), e);
        }

        // Everything below is applied after the URI, so explicit builder calls win over URI
        // options except where they are guarded by a null check.
        MongoClientSettings.Builder b = MongoClientSettings.builder().applyConnectionString(cs);

        // Application name: the URI's if it sets one, else ours.
        if (cs.getApplicationName() == null) {
            b.applicationName(APP_NAME);
        }

        // Server selection / connect timeouts get our defaults unless the URI already set them.
        if (cs.getServerSelectionTimeout() == null) {
            // Example: a URI with serverSelectionTimeoutMS=5000 keeps 5 s; one without it gets 15
            // s.
            b.applyToClusterSettings(c ->
                    c.serverSelectionTimeout(DEFAULT_SERVER_SELECTION_SECONDS, TimeUnit.SECONDS));
        }
        if (cs.getConnectTimeout() == null) {
            b.applyToSocketSettings(c ->
                    c.connectTimeout(DEFAULT_CONNECT_SECONDS, TimeUnit.SECONDS));
        }

        // Credential (overrides any credential embedded in the URI) -------------------
        MongoCredential credential = credential(profile, secrets.main(), cs);
        if (credential != null) {
            b.credential(credential);
        }

        // TLS -------------------------------------------------------------------------
        boolean tls = profile.isTls()
                || Boolean.TRUE.equals(cs.getSslEnabled())
                || cs.isSrvProtocol()
                || profile.hasClientCertificate()
                || profile.getEffectiveAuthType() == AuthType.X509;
        if (tls) {
            // A custom SSLContext is built only when the profile needs one; otherwise the driver's
            // default context stays in effect.
            SSLContext context = TlsContexts.needed(profile)
                    ? TlsContexts.build(profile, secrets.tls()) : null;
            // URI `sslInvalidHostnameAllowed` implies a relaxed hostname check.
            boolean allowInvalidHostnames = profile.isTlsAllowInvalidHostnames()
                    || profile.isTlsAllowInvalidCertificates()
                    || Boolean.TRUE.equals(cs.getSslInvalidHostnameAllowed());
            b.applyToSslSettings(ssl -> {
                ssl.enabled(true).invalidHostNameAllowed(allowInvalidHostnames);
                if (context != null) {
                    ssl.context(context);
                }
            });
        }

        // Proxy ---------------------------------------------------------------------
        switch (profile.getEffectiveProxyType()) {
            case SSH -> {
                // During the validation pass in open() the port is still null, so no proxy is set
                // yet; only the second pass wires the tunnel in.
                if (sshSocksPort != null) {
                    b.applyToSocketSettings(sc -> sc.applyToProxySettings(p -> p.host("127.0.0.1").port(sshSocksPort)));
                }
            }
            case SOCKS5 -> {
                String host = trimToNull(profile.getProxyHost());
                if (host == null) {
                    throw new IllegalArgumentException(Messages.tr("proxy.error.no.host"));
                }
                // A blank or non-numeric port falls back to the standard SOCKS port 1080.
                int port = SshTunnel.parsePort(profile.getProxyPort(), 1080);
                String user = trimToNull(profile.getProxyUsername());
                // Password is sent only with a username; a username without a stored secret
                // authenticates with an empty password.
                String pass = user == null ? null : (secrets.proxy() == null ? "" : secrets.proxy());
                b.applyToSocketSettings(sc -> sc.applyToProxySettings(p -> {
                    p.host(host).port(port);
                    if (user != null) {
                        p.username(user).password(pass);
                    }
                }));
            }
            default -> {
                // NONE: the URI may still carry proxyHost/proxyPort options, which the
                // driver applies on its own.
            }
        }

        return b.build();
    }

    /** The profile's connection string, or a local default when none is set. */
    static String connectionString(MongoConnectionProfile profile) {
        String uri = trimToNull(profile.getConnectionString());
        // Blank or whitespace-only strings count as unset and get the local default.
        return uri == null ? "mongodb://localhost:27017" : uri;
    }

    // ---------------------------------------------------------------------------------
    // Credential
    // ---------------------------------------------------------------------------------

    /**
     * Builds the credential the profile's auth settings describe, or {@code null}
     * when no authentication is configured.
     */
    static MongoCredential credential(MongoConnectionProfile profile, String password, ConnectionString cs)
            throws IOException {
        AuthType auth = profile.getEffectiveAuthType();
        String user = trimToNull(profile.getUsername());
        String source = trimToNull(profile.getAuthSource());
        // Kept as the raw String too, because the OIDC branch needs the token text rather than the
        // char array.
        char[] pwd = password == null ? null : password.toCharArray();

        // Password mechanisms need a user; a missing password is sent as empty.
        if (auth.passwordRequired()) {
            if (user == null) {
                throw new IllegalArgumentException(Messages.tr("connect.error.no.user"));
            }
            if (pwd == null) {
                pwd = new char[0];
            }
        }

        if (source == null) {
            source = auth.external() ? "$external"
                    : (cs.getDatabase() != null ? cs.getDatabase() : "admin");
        }

        MongoCredential credential = switch (auth) {
            case NONE -> null;
            case DEFAULT -> MongoCredential.createCredential(user, source, pwd);
            case SCRAM_SHA_256 -> MongoCredential.createScramSha256Credential(user, source, pwd);
            case SCRAM_SHA_1 -> MongoCredential.createScramSha1Credential(user, source, pwd);
            case PLAIN -> MongoCredential.createPlainCredential(user, source, pwd);
            case GSSAPI -> {
                if (user == null) {
                    throw new IllegalArgumentException(Messages.tr("connect.error.no.user"));
                }
                // GSSAPI takes only the principal; the auth source and password are not used.
                yield MongoCredential.createGSSAPICredential(user);
            }
            case X509 -> user == null ? MongoCredential.createMongoX509Credential()
                    : MongoCredential.createMongoX509Credential(user);
            // With no user the AWS credentials are left for the driver to find in its environment.
            case AWS -> user == null
                    ? MongoCredential.createAwsCredential(null, null)
                    : MongoCredential.createAwsCredential(user, pwd == null ? new char[0] : pwd);
            case OIDC -> {
                MongoCredential oidc = MongoCredential.createOidcCredential(user);
                // A blank secret is ignored, leaving the credential to the driver's own OIDC
                // handling.
                if (password != null && !password.isBlank()) {
                    // A pasted access token: hand it to the driver's OIDC callback.
                    String token = password.trim();
                    oidc = oidc.withMechanismProperty(MongoCredential.OIDC_CALLBACK_KEY,
                            (MongoCredential.OidcCallback) ctx ->
                                    new MongoCredential.OidcCallbackResult(token));
                }
                yield oidc;
            }
        };

        if (credential == null) {
            return null;
        }
        // Mechanism properties are applied after the switch, so they add to or override the OIDC
        // callback key if repeated.
        for (Map.Entry<String, Object> property : mechanismProperties(profile.getAuthMechanismProperties()).entrySet()) {
            credential = credential.withMechanismProperty(property.getKey(), property.getValue());
        }
        return credential;
    }

    /**
     * Parses {@code key:value,key:value} mechanism properties. Values {@code true} /
     * {@code false} become booleans, everything else stays a string.
     */
    static Map<String, Object> mechanismProperties(String raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String pair : raw.split(",")) {
            int colon = pair.indexOf(':');
            // Pairs without a colon, or with an empty key (colon at index 0), are skipped
            // silently.
            if (colon <= 0) {
                continue;
            }
            String key = pair.substring(0, colon).trim();
            String value = pair.substring(colon + 1).trim();
            // Locale.ROOT keeps "TRUE" matching regardless of the default locale. Example:
            // "A:TRUE,B:x" gives {A=true, B="x"}.
            String lower = value.toLowerCase(Locale.ROOT);
            Object typed = "true".equals(lower) ? Boolean.TRUE
                    : "false".equals(lower) ? Boolean.FALSE : value;
            // A repeated key keeps its first position but the last value.
            out.put(key, typed);
        }
        return out;
    }

    private static String trimToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
