package dev.brivezo.plugin.core.panel.mongodb.connection;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One saved MongoDB connection, as {@link ConnectionProfileStore} keeps it. Secrets are never
 * part of it: they live in the {@link CredentialStore} under the profile's id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MongoConnectionProfile {

    private String id;
    private String name;
    private String connectionString;
    private AuthType authType;
    private String username;
    private String authSource;
    private String authMechanismProperties;
    private boolean tls;
    private String tlsCaFile;
    private String tlsCertificateFile;
    private boolean tlsAllowInvalidHostnames;
    private boolean tlsAllowInvalidCertificates;
    private ProxyType proxyType;
    private String proxyHost;
    private String proxyPort;
    private String proxyUsername;
    private String sshKeyPath;

    /** The auth type, with an unset one read as {@link AuthType#NONE}. */
    @JsonIgnore
    public AuthType getEffectiveAuthType() {
        return authType == null ? AuthType.NONE : authType;
    }

    /** The proxy type, with an unset one read as {@link ProxyType#NONE}. */
    @JsonIgnore
    public ProxyType getEffectiveProxyType() {
        return proxyType == null ? ProxyType.NONE : proxyType;
    }

    /** Whether a client certificate file is set. */
    public boolean hasClientCertificate() {
        return !isBlank(tlsCertificateFile);
    }

    /** Whether the auth type requires a password. */
    public boolean needsSecret() {
        return getEffectiveAuthType().passwordRequired();
    }

    /** Whether the route needs a secret: an SSH tunnel without a key file, or a SOCKS5 proxy with a user. */
    public boolean needsProxySecret() {
        return switch (getEffectiveProxyType()) {
            case SSH -> isBlank(sshKeyPath);
            case SOCKS5 -> !isBlank(proxyUsername);
            case NONE -> false;
        };
    }

    /** The Hosts column: scheme and hosts of the connection string, without credentials. */
    @JsonIgnore
    public String getDisplayTarget() {
        return UriCredentials.hosts(MongoConnector.connectionString(this));
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
