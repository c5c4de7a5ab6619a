package dev.brivezo.plugin.core.panel.mongodb.connection;

/** MongoDB authentication mechanisms offered by the profile form. An empty mechanism means the
 *  driver negotiates the best one itself. */
public enum AuthType {
    /**
     * NONE and DEFAULT share the empty mechanism; only the password flag separates them, and
     * ofMechanism never returns either.
     */
    NONE("", false),
    DEFAULT("", true),
    SCRAM_SHA_256("SCRAM-SHA-256", true),
    SCRAM_SHA_1("SCRAM-SHA-1", true),
    PLAIN("PLAIN", true),
    GSSAPI("GSSAPI", false),
    X509("MONGODB-X509", false),
    AWS("MONGODB-AWS", false),
    OIDC("MONGODB-OIDC", false);

    private final String mechanism;
    private final boolean passwordRequired;

    AuthType(String mechanism, boolean passwordRequired) {
        this.mechanism = mechanism;
        this.passwordRequired = passwordRequired;
    }

    /** The {@code authMechanism} URI value, or {@code ""} for none/default. */
    public String mechanism() {
        return mechanism;
    }

    /** Whether the form requires a non-empty password for this mechanism. */
    public boolean passwordRequired() {
        return passwordRequired;
    }

    /** Whether a secret is taken at all: password mechanisms, AWS and OIDC. */
    public boolean takesSecret() {
        // AWS and OIDC may take a secret though the form does not require one.
        return passwordRequired || this == AWS || this == OIDC;
    }

    /** Mechanisms that authenticate against an external source. */
    public boolean external() {
        return this == PLAIN || this == GSSAPI || this == X509 || this == AWS || this == OIDC;
    }

    /** Maps an {@code authMechanism} value back to an entry; unknown values return {@code null}. */
    public static AuthType ofMechanism(String mechanism) {
        if (mechanism == null || mechanism.isBlank()) {
            return null;
        }
        for (AuthType t : values()) {
            // Entries with an empty mechanism are skipped so a blank or unknown input never maps
            // to NONE or DEFAULT; matching ignores case and surrounding spaces.
            if (!t.mechanism.isEmpty() && t.mechanism.equalsIgnoreCase(mechanism.trim())) {
                return t;
            }
        }
        return null;
    }
}
