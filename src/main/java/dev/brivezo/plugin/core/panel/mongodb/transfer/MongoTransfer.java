package dev.brivezo.plugin.core.panel.mongodb.transfer;

import dev.brivezo.plugin.core.panel.mongodb.connection.AuthType;
import dev.brivezo.plugin.core.panel.mongodb.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.mongodb.connection.CredentialStore;
import dev.brivezo.plugin.core.panel.mongodb.connection.MongoConnectionProfile;
import dev.brivezo.plugin.core.panel.mongodb.connection.ProxyType;
import dev.brivezo.plugin.core.panel.mongodb.connection.UriCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * The MongoDB plugin's side of connection transfer.
 *
 * <p>This class answers the generic {@code transfer.*} actions for the MongoDB connections section:
 * it describes the section's fields, lists the saved connections, reads back their secrets, and
 * imports or removes connections.
 */
@Slf4j
public final class MongoTransfer {

    // ─── Actions ──────────────────────────────────────────────────────────────────────

    public static final String Describe = "transfer.describe";
    public static final String Snapshot = "transfer.snapshot";
    public static final String ReadSecrets = "transfer.readSecrets";
    public static final String FindEmbeddedSecrets = "transfer.findEmbeddedSecrets";
    public static final String Apply = "transfer.apply";
    public static final String Remove = "transfer.remove";

    /** The protocol this plugin speaks. */
    static final int ProtocolVersion = 1;

    /** This plugin's section within the session: the connections of this type. */
    static final String Type = "connections";

    /** The format of this plugin's section. */
    static final int SectionVersion = 1;

    /**
     * The one MongoDB secret that is not a {@link CredentialStore} password. It can only travel in
     * the {@code authMechanismProperties}, so it is detected and stripped, never read out.
     */
    static final String SessionTokenKey = "AWS_SESSION_TOKEN";

    // The session's field names for a connection. Everything else on a profile - such as its id -
    // stays behind.
    static final String Name = "name";
    static final String ConnectionString = "connectionString";
    static final String AuthTypeField = "authType";
    static final String Username = "username";
    static final String AuthSource = "authSource";
    static final String AuthMechanismProperties = "authMechanismProperties";
    static final String Tls = "tls";
    static final String TlsCaFile = "tlsCaFile";
    static final String TlsCertificateFile = "tlsCertificateFile";
    static final String TlsAllowInvalidHostnames = "tlsAllowInvalidHostnames";
    static final String TlsAllowInvalidCertificates = "tlsAllowInvalidCertificates";
    static final String ProxyTypeField = "proxyType";
    static final String ProxyHost = "proxyHost";
    static final String ProxyPort = "proxyPort";
    static final String ProxyUsername = "proxyUsername";
    static final String SshKeyPath = "sshKeyPath";

    // Secret names.
    static final String Password = "password";
    static final String TlsPassword = "tlsPassword";
    static final String ProxyPassword = "proxyPassword";

    private final ConnectionProfileStore profiles;
    private final CredentialStore credentials;

    /**
     * Connections as of the last snapshot this instance answered, by row id. If a row id is not
     * found here, {@code transfer.readSecrets} resolves it against the store as it stands.
     */
    private Map<String, MongoConnectionProfile> lastSnapshot = Map.of();

    public MongoTransfer(ConnectionProfileStore profiles, CredentialStore credentials) {
        this.profiles = profiles;
        this.credentials = credentials;
    }

    /** Whether this intent belongs to transfer; so whether anything here should be constructed. */
    public static boolean handles(String action) {
        return switch (action) {
            case Describe, Snapshot, ReadSecrets, FindEmbeddedSecrets, Apply, Remove -> true;
            default -> false;
        };
    }

    /**
     * Answers one {@code transfer.*} call in place, by filling in the {@code request} map it was
     * handed.
     *
     * <p>A call this instance has no answer for leaves the map untouched.
     */
    public void handle(String action, Map<String, Object> request) {
        if (request == null) return;
        // A protocol version this instance does not speak, or a missing one, is refused.
        var offered = request.get("transfer.protocol");
        // The pattern only matches a boxed Integer. A Long or Double carrying the value 1 is
        // refused like any other version.
        if (!(offered instanceof Integer version) || version != ProtocolVersion) return;

        // describe is the catch-all discovery answer; everything else is addressed to a named
        // section.
        if (!Describe.equals(action) && !Type.equals(request.get("type"))) return;

        switch (action) {
            case Describe -> request.put("transfer.providers", List.of(describe()));
            case Snapshot -> request.put("rows", snapshot());
            case ReadSecrets -> request.put("secrets",
                    readSecrets(String.valueOf(request.get("rowId"))));
            case FindEmbeddedSecrets -> request.put("fieldNames",
                    findEmbeddedSecrets(strings(request.get("fields"))));
            case Apply -> {
                // Passwords stripped from imported connection strings are carried back, not stored.
                var recovered = apply(items(request.get("items")));
                // The key is left out entirely when nothing was recovered, rather than set to an
                // empty map.
                if (!recovered.isEmpty()) {
                    request.put("recoveredSecrets", recovered);
                }
            }
            case Remove -> remove(ids(request.get("ids")));
            // This branch is also reached when handle() is called directly with an unknown action,
            // and it leaves the map untouched.
            default -> {} // handles() filtered this already; the default keeps the switch total
        }
    }

    /**
     * Describes the MongoDB section: its type, version, title and the kind of every field and
     * secret it carries.
     */
    static Map<String, Object> describe() {
        var fields = new ArrayList<Map<String, Object>>();
        fields.add(field(Name, "PLAIN"));
        fields.add(field(ConnectionString, "ROUTING"));
        fields.add(field(AuthTypeField, "PLAIN"));
        fields.add(field(Username, "PLAIN"));
        fields.add(field(AuthSource, "PLAIN"));
        fields.add(field(AuthMechanismProperties, "ROUTING"));
        fields.add(field(Tls, "PLAIN"));
        fields.add(field(TlsCaFile, "PATH"));
        fields.add(field(TlsCertificateFile, "PRIVATE_KEY_PATH"));
        fields.add(field(TlsAllowInvalidHostnames, "ROUTING"));
        fields.add(field(TlsAllowInvalidCertificates, "ROUTING"));
        fields.add(field(ProxyTypeField, "ROUTING"));
        fields.add(field(ProxyHost, "ROUTING"));
        fields.add(field(ProxyPort, "ROUTING"));
        fields.add(field(ProxyUsername, "PLAIN"));
        fields.add(field(SshKeyPath, "PRIVATE_KEY_PATH"));
        // The main password has an empty suffix, so it is stored under the bare profile id.
        fields.add(secret(Password, ""));
        fields.add(secret(TlsPassword, ":tls"));
        fields.add(secret(ProxyPassword, ":proxy"));

        // Map.of gives an immutable map, and the fields list inside it is created fresh on every
        // call.
        return Map.of(
                "type", Type,
                "version", SectionVersion,
                "title", "MongoDB",
                "fields", fields);
    }

    /**
     * The connections this machine holds, one row id apiece. The profile id is used as the row id;
     * a profile without one gets its position instead.
     */
    List<Map<String, Object>> snapshot() {
        var rows = new ArrayList<Map<String, Object>>();
        var byRow = new HashMap<String, MongoConnectionProfile>();
        int ordinal = 0;
        for (var profile : profiles.loadAll()) {
            ordinal++;
            // A connection without an id is addressed by its 1-based position in the list.
            String rowId = isBlank(profile.getId()) ? "#" + ordinal : profile.getId();
            byRow.put(rowId, profile);
            var row = new HashMap<String, Object>();
            row.put("rowId", rowId);
            row.put("label", isBlank(profile.getName()) ? rowId : profile.getName());
            row.put("fields", fields(profile));
            // Whether a row has secrets comes from the full secret lookup, which includes a
            // password embedded in the URI even when the store has none.
            row.put("hasSecrets", !secrets(profile).isEmpty());
            rows.add(row);
        }
        // The map is replaced as a whole rather than updated, so row ids from an earlier snapshot
        // that no longer exist stop resolving here.
        lastSnapshot = byRow;
        return rows;
    }

    /** Reads back the secrets of one row. */
    Map<String, String> readSecrets(String rowId) {
        // The positional "#n" ids can only be found here. The store fallback below matches only on
        // real profile ids, so a "#n" id that never came from this instance's snapshot yields no
        // secrets.
        var profile = lastSnapshot.get(rowId);
        if (profile == null) {
            // A row id this instance never snapshotted: look it up against the store as it stands.
            profile = profiles.loadAll().stream()
                    .filter(p -> Objects.equals(p.getId(), rowId)).findFirst().orElse(null);
        }
        return profile == null ? Map.of() : secrets(profile);
    }

    /**
     * Names the fields whose values carry an embedded secret: an {@code AWS_SESSION_TOKEN}
     * anywhere, or a password or session token inside the connection string.
     *
     * <p>Detection uses the same parse the strip uses, so what is stripped is exactly what is
     * flagged.
     */
    static List<String> findEmbeddedSecrets(Map<String, String> values) {
        var found = new ArrayList<String>();
        for (var name : fieldNames()) {
            var value = values.get(name);
            if (value == null) continue;
            // The session-token check is a case-insensitive substring search on every field. Any
            // value containing the text, a name or a path for example, is flagged, and the same
            // check drives what withoutSessionToken() drops.
            boolean embedded = hasSessionToken(value);
            // The connection string is a URI, so its credentials need the parse itself rather than
            // a substring search.
            if (!embedded && ConnectionString.equals(name)) {
                var uri = UriCredentials.extract(value);
                // The password is flagged even when the stored password would win on export,
                // because the string itself still carries it.
                embedded = uri.password() != null || hasSessionToken(uri.mechanismProperties());
            }
            if (embedded) found.add(name);
        }
        return found;
    }

    /**
     * Builds a profile for every imported item, strips credentials out of its connection string,
     * and adds them all to the store.
     *
     * @return per-newId passwords that were stripped from imported connection strings.
     */
    Map<String, Object> apply(List<Map<String, Object>> items) {
        var added = new ArrayList<MongoConnectionProfile>();
        var recovered = new LinkedHashMap<String, Object>();
        for (var item : items) {
            // An item without a new id is a caller error; refuse it rather than drop the row.
            var newId = item.get("newId") instanceof String s ? s : null;
            if (isBlank(newId)) {
                throw new IllegalArgumentException("An imported connection has no id");
            }

            var f = strings(item.get("fields"));
            var keyFiles = strings(item.get("keyFiles"));
            var profile = MongoConnectionProfile.builder()
                    .id(newId)
                    .name(blankTo(f.get(Name), "Imported connection"))
                    .connectionString(f.get(ConnectionString))
                    .authType(enumValue(AuthType.class, f.get(AuthTypeField), AuthType.NONE))
                    .username(f.get(Username))
                    .authSource(f.get(AuthSource))
                    .authMechanismProperties(f.get(AuthMechanismProperties))
                    .tls(Boolean.parseBoolean(f.get(Tls)))
                    .tlsCaFile(f.get(TlsCaFile))
                    // A key file delivered with the item takes the place of the exported path.
                    .tlsCertificateFile(keyFiles.getOrDefault(TlsCertificateFile, f.get(TlsCertificateFile)))
                    .tlsAllowInvalidHostnames(Boolean.parseBoolean(f.get(TlsAllowInvalidHostnames)))
                    .tlsAllowInvalidCertificates(Boolean.parseBoolean(f.get(TlsAllowInvalidCertificates)))
                    .proxyType(enumValue(ProxyType.class, f.get(ProxyTypeField), ProxyType.NONE))
                    .proxyHost(f.get(ProxyHost))
                    .proxyPort(f.get(ProxyPort))
                    .proxyUsername(f.get(ProxyUsername))
                    .sshKeyPath(keyFiles.getOrDefault(SshKeyPath, f.get(SshKeyPath)))
                    .build();

            // Credentials are taken out of the connection string before anything is written; a
            // password found there is handed back to the caller.
            var embedded = strip(profile);
            // Only the main password can be recovered this way. TLS and proxy passwords never
            // appear in the connection string.
            if (embedded != null) recovered.put(newId, Map.of(Password, embedded));
            added.add(profile);
        }
        // All profiles are added in one call after the loop. If any item throws, nothing from this
        // call is written, so a partial import is never stored.
        profiles.addAll(added);
        return recovered;
    }

    /** Removes the connections with the given ids. */
    void remove(List<String> ids) {
        // Duplicate ids are collapsed before removal, and an empty list still reaches the store.
        profiles.removeAll(new HashSet<>(ids));
    }

    // ─── Private ─────────────────────────────────────────────────────────────────────

    static Map<String, Object> fields(MongoConnectionProfile saved) {
        // Strip a copy, so the stored profile keeps its connection string as it is; the exported
        // fields never carry a password or session token.
        var p = copy(saved);
        strip(p);
        // Entries are kept in insertion order, so the exported fields follow the same order as
        // describe() lists them.
        var f = new LinkedHashMap<String, Object>();
        put(f, Name, p.getName());
        put(f, ConnectionString, p.getConnectionString());
        // The auth type and proxy type are always written, NONE included. Blank string fields are
        // left out entirely.
        f.put(AuthTypeField, p.getEffectiveAuthType().name());
        put(f, Username, p.getUsername());
        put(f, AuthSource, p.getAuthSource());
        put(f, AuthMechanismProperties, p.getAuthMechanismProperties());
        // The boolean flags are always written as "true" or "false", so an import reads back the
        // same value.
        f.put(Tls, String.valueOf(p.isTls()));
        put(f, TlsCaFile, p.getTlsCaFile());
        put(f, TlsCertificateFile, p.getTlsCertificateFile());
        f.put(TlsAllowInvalidHostnames, String.valueOf(p.isTlsAllowInvalidHostnames()));
        f.put(TlsAllowInvalidCertificates, String.valueOf(p.isTlsAllowInvalidCertificates()));
        f.put(ProxyTypeField, p.getEffectiveProxyType().name());
        put(f, ProxyHost, p.getProxyHost());
        put(f, ProxyPort, p.getProxyPort());
        put(f, ProxyUsername, p.getProxyUsername());
        put(f, SshKeyPath, p.getSshKeyPath());
        return f;
    }

    /**
     * Moves the credentials out of the connection string into the profile's own fields, and drops
     * any {@code AWS_SESSION_TOKEN} from the mechanism properties.
     *
     * <p>The user, auth source, mechanism and mechanism properties found in the URI only fill in
     * what the profile does not already set, so values the user typed are never overruled.
     *
     * @return the password that was in the string, for the caller to store; or {@code null}.
     */
    static String strip(MongoConnectionProfile p) {
        String password = null;
        String uri = p.getConnectionString();
        if (uri != null) {
            var extracted = UriCredentials.extract(uri);
            if (extracted.found()) {
                p.setConnectionString(extracted.connectionString());
                password = extracted.password();
                // Without an auth type of its own, the profile takes the URI's mechanism, or the
                // default one when the URI names only a user.
                if (p.getEffectiveAuthType() == AuthType.NONE) {
                    var fromUri = AuthType.ofMechanism(extracted.mechanism());
                    if (fromUri != null) {
                        p.setAuthType(fromUri);
                    } else if (extracted.username() != null) {
                        p.setAuthType(AuthType.DEFAULT);
                    }
                }
                if (isBlank(p.getUsername())) p.setUsername(extracted.username());
                if (isBlank(p.getAuthSource())) p.setAuthSource(extracted.authSource());
                // Properties the profile already has take precedence on a key clash, and this
                // merge happens before the session token is removed below.
                p.setAuthMechanismProperties(
                        mergeProperties(p.getAuthMechanismProperties(), extracted.mechanismProperties()));
            }
        }
        // Then drop any token, including one that arrived outside the URI.
        p.setAuthMechanismProperties(withoutSessionToken(p.getAuthMechanismProperties()));
        return password;
    }

    /** The form's own values win; the URI only fills what is missing. */
    static String mergeProperties(String own, String more) {
        if (isBlank(more)) return own;
        if (isBlank(own)) return more;
        var merged = new HashSet<String>();
        var out = new ArrayList<String>();
        // Pairs are split on commas only. A value that itself contains a comma is split into
        // separate pairs, and each piece is treated as a key.
        for (var pair : own.split(",")) {
            if (pair.isBlank()) continue;
            // Duplicate keys in the profile's own value are all kept. Only the URI's values are
            // deduplicated against them.
            merged.add(propertyKey(pair));
            out.add(pair.trim());
        }
        for (var pair : more.split(",")) {
            // merged.add() returns false for a key that is already present, so a URI property
            // whose key the form already holds is skipped. For example, "A:1" merged with
            // "a:2,B:3" gives "A:1,B:3".
            if (!pair.isBlank() && merged.add(propertyKey(pair))) out.add(pair.trim());
        }
        return String.join(",", out);
    }

    /**
     * Drops {@code AWS_SESSION_TOKEN} from an {@code authMechanismProperties} value.
     *
     * <p>Together with {@link #strip} this makes sure nothing that would leave this machine still
     * holds the token.
     */
    static String withoutSessionToken(String properties) {
        if (properties == null || !hasSessionToken(properties)) return properties;
        var out = new ArrayList<String>();
        for (var pair : properties.split(",")) {
            // A pair is dropped if the token name appears anywhere in it, in its value as well as
            // its key.
            if (!pair.isBlank() && !hasSessionToken(pair)) out.add(pair.trim());
        }
        // Nothing left reads as no properties at all.
        return out.isEmpty() ? null : String.join(",", out);
    }

    /** The property's name: what the MongoDB properties are keyed by, regardless of case. */
    private static String propertyKey(String pair) {
        int sep = pair.indexOf(':');
        // A pair with no colon is keyed by the whole text. Keys are upper-cased with the root
        // locale, so the result does not depend on the machine's locale.
        return (sep < 0 ? pair : pair.substring(0, sep)).trim().toUpperCase(Locale.ROOT);
    }

    private static boolean hasSessionToken(String text) {
        return text != null && text.toUpperCase(Locale.ROOT).contains(SessionTokenKey);
    }

    private Map<String, String> secrets(MongoConnectionProfile saved) {
        var out = new LinkedHashMap<String, String>();
        var id = saved.getId();
        boolean hasId = !isBlank(id);

        // The stored password wins; without one, the password embedded in the connection string
        // is used. The TLS and proxy passwords only exist in the store.
        String stored = hasId ? credentials.loadPassword(id) : null;
        // strip() is run on a copy so that the stored profile keeps its connection string. The URI
        // password is used only when the store has none, or when the profile has no id to look one
        // up by.
        putSecret(out, Password, !isBlank(stored) ? stored : strip(copy(saved)));
        // The TLS and proxy passwords are stored under keys derived from the profile id, which
        // matches the ":tls" and ":proxy" credential suffixes that describe() declares.
        putSecret(out, TlsPassword, hasId ? credentials.loadPassword(CredentialStore.tlsKey(id)) : null);
        putSecret(out, ProxyPassword, hasId ? credentials.loadPassword(CredentialStore.proxyKey(id)) : null);
        return out;
    }

    /** Copies a profile, so stripping never mutates the one the store returned. */
    private static MongoConnectionProfile copy(MongoConnectionProfile p) {
        return MongoConnectionProfile.builder()
                .id(p.getId())
                .name(p.getName())
                .connectionString(p.getConnectionString())
                .authType(p.getAuthType())
                .username(p.getUsername())
                .authSource(p.getAuthSource())
                .authMechanismProperties(p.getAuthMechanismProperties())
                .tls(p.isTls())
                .tlsCaFile(p.getTlsCaFile())
                .tlsCertificateFile(p.getTlsCertificateFile())
                .tlsAllowInvalidHostnames(p.isTlsAllowInvalidHostnames())
                .tlsAllowInvalidCertificates(p.isTlsAllowInvalidCertificates())
                .proxyType(p.getProxyType())
                .proxyHost(p.getProxyHost())
                .proxyPort(p.getProxyPort())
                .proxyUsername(p.getProxyUsername())
                .sshKeyPath(p.getSshKeyPath())
                .build();
    }

    /** Tolerates an unknown value by taking the default. */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
        if (isBlank(name)) return fallback;
        try {
            // The lookup is case-insensitive; for example, " scram " resolves to the constant
            // SCRAM if one exists.
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            log.warn("Imported MongoDB connection has an unknown {} {}; using {}",
                    type.getSimpleName(), name, fallback);
            return fallback;
        }
    }

    private static Map<String, Object> field(String name, String kind) {
        return Map.of("name", name, "kind", kind);
    }

    private static Map<String, Object> secret(String name, String suffix) {
        return Map.of("name", name,
                "kind", "SECRET",
                "credentialSuffix", suffix);
    }

    private static void put(Map<String, Object> fields, String name, String value) {
        if (!isBlank(value)) fields.put(name, value);
    }

    private static void putSecret(Map<String, String> secrets, String name, String value) {
        if (!isBlank(value)) secrets.put(name, value);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String blankTo(String value, String fallback) {
        return isBlank(value) ? fallback : value;
    }

    /** Copies whatever string entries a map happens to carry. */
    private static Map<String, String> strings(Object value) {
        var out = new HashMap<String, String>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> {
                // Non-string values, such as a Boolean true, are dropped silently and end up
                // treated as absent.
                if (k instanceof String name && v instanceof String text) out.put(name, text);
            });
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Object value) {
        var out = new ArrayList<Map<String, Object>>();
        if (value instanceof List<?> list) {
            for (var item : list) {
                // The unchecked cast trusts the caller's map keys. A non-String key only fails
                // when it is read, and the later lookups only ever ask for String keys.
                if (item instanceof Map<?, ?> map) out.add((Map<String, Object>) map);
            }
        }
        return out;
    }

    private static List<String> ids(Object value) {
        var out = new ArrayList<String>();
        if (value instanceof List<?> list) {
            for (var id : list) if (id instanceof String s) out.add(s);
        }
        return out;
    }

    /** The names {@link #findEmbeddedSecrets} can be asked about: {@link #describe()}'s, exactly,
     *  read back out rather than restated. */
    static List<String> fieldNames() {
        var out = new ArrayList<String>();
        // describe() is rebuilt on every call, so this list always matches it, secrets included.
        for (var field : (List<?>) describe().get("fields")) {
            out.add((String) ((Map<?, ?>) field).get("name"));
        }
        return out;
    }

    /** The names of {@link #describe()}'s fields that are not secrets. */
    static Set<String> plainFieldNames() {
        var out = new HashSet<String>();
        for (var field : (List<?>) describe().get("fields")) {
            var entry = (Map<?, ?>) field;
            // Secrets are told apart only by their kind, SECRET, so a new secret added to
            // describe() is left out here automatically.
            if (!"SECRET".equals(entry.get("kind"))) {
                out.add((String) entry.get("name"));
            }
        }
        return out;
    }
}
