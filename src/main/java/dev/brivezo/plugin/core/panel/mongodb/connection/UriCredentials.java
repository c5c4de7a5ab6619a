/*
 * Separates the credentials in a MongoDB connection string from the rest of it by working with
 * string indexes. extract splits the text after the scheme marker into an authority, which runs to
 * the first slash or question mark, and a tail. It takes the user info off the authority, removes
 * the auth options from the tail's query, and joins the scheme, the bare hosts and the filtered
 * tail back together. hosts and hostNames split out the authority the same way.
 */
package dev.brivezo.plugin.core.panel.mongodb.connection;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Splits the credentials out of a MongoDB connection string.
 *
 * <p>Only {@code user:password@} in the authority section is touched, and only
 * {@code authMechanism}, {@code authSource} and {@code authMechanismProperties} are removed from
 * the query string. Hosts, database names and every other option survive unchanged.
 */
public final class UriCredentials {

    /** Result of {@link #extract}: the cleaned string plus any credentials found in it. */
    public record Extracted(
            String connectionString,
            String username,
            String password,
            String mechanism,
            String authSource,
            String mechanismProperties) {

        /**
         * Only the extracted values count, so a string whose user info or auth options were all
         * empty reports false even though the cleaned string changed.
         */
        public boolean found() {
            return username != null || password != null || mechanism != null
                    || authSource != null || mechanismProperties != null;
        }
    }

    private UriCredentials() {
    }

    /** Strips {@code user:password@} and the auth-related query options from a connection string. */
    public static Extracted extract(String uri) {
        String source = uri == null ? "" : uri.trim();
        int scheme = source.indexOf("://");
        if (scheme < 0) {
            // Not a URI at all — nothing can be extracted.
            return new Extracted(source, null, null, null, null, null);
        }

        int authorityStart = scheme + 3;
        // When neither a slash nor a question mark follows, the authority runs to the end, so a
        // bare host list with no database still works.
        int authorityEnd = firstOf(source, authorityStart, '/', '?');
        String authority = source.substring(authorityStart, authorityEnd);
        String tail = source.substring(authorityEnd);

        String username = null;
        String password = null;
        // The last @ splits off the user info, so an unescaped @ inside the password leaves the
        // hosts intact, while the username ends at the first colon. For example,
        // "al%40b:p+w@h1,h2" gives user "al@b", password "p+w" and authority "h1,h2".
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            String userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
            int colon = userInfo.indexOf(':');
            username = decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
            password = colon < 0 ? null : decode(userInfo.substring(colon + 1));
            // An empty user or password, as in "user:@host", is reported as absent.
            if (username != null && username.isEmpty()) {
                username = null;
            }
            if (password != null && password.isEmpty()) {
                password = null;
            }
        }

        String mechanism = null;
        String authSource = null;
        String mechanismProperties = null;
        int question = tail.indexOf('?');
        if (question >= 0) {
            String path = tail.substring(0, question);
            String query = tail.substring(question + 1);
            List<String> kept = new ArrayList<>();
            // Both & and ; separate options, but kept pairs are joined again with & only.
            for (String pair : query.split("[&;]")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // Keys match without regard to case, while kept pairs are copied verbatim. A
                // repeated auth key overwrites the earlier value, and a key without = gives an
                // empty value that blankToNull turns into null.
                String key = (eq < 0 ? pair : pair.substring(0, eq)).toLowerCase(Locale.ROOT);
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                switch (key) {
                    case "authmechanism" -> mechanism = value;
                    case "authsource" -> authSource = value;
                    case "authmechanismproperties" -> mechanismProperties = value;
                    default -> kept.add(pair);
                }
            }
            // "/db?authSource=admin&ssl=true" becomes "/db?ssl=true", and when no option is left
            // the question mark goes too, leaving "/db".
            tail = kept.isEmpty() ? path : path + "?" + String.join("&", kept);
        }

        String cleaned = source.substring(0, authorityStart) + authority + tail;
        return new Extracted(cleaned, username, password,
                blankToNull(mechanism), blankToNull(authSource), blankToNull(mechanismProperties));
    }

    /** The scheme and hosts of a connection string with credentials removed. */
    public static String hosts(String uri) {
        String source = uri == null ? "" : uri.trim();
        int scheme = source.indexOf("://");
        if (scheme < 0) {
            return source;
        }
        int authorityStart = scheme + 3;
        int authorityEnd = firstOf(source, authorityStart, '/', '?');
        String authority = source.substring(authorityStart, authorityEnd);
        int at = authority.lastIndexOf('@');
        // With no @ the index is -1, so substring(0) keeps the whole authority.
        return source.substring(0, authorityStart) + authority.substring(at + 1);
    }

    /** The host names of a connection string, without ports or IPv6 brackets. */
    public static List<String> hostNames(String uri) {
        String source = hosts(uri);
        int scheme = source.indexOf("://");
        String authority = source.substring(scheme < 0 ? 0 : scheme + 3);
        List<String> names = new ArrayList<>();
        for (String part : authority.split(",")) {
            String host = part.trim();
            // "[::1]:27017" gives "::1", and an unclosed bracket only drops the opening one.
            // Without brackets, everything from the first colon, the port, is cut off.
            if (host.startsWith("[")) {
                int close = host.indexOf(']');
                host = close < 0 ? host.substring(1) : host.substring(1, close);
            } else if (host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            if (!host.isEmpty()) {
                names.add(host);
            }
        }
        return names;
    }

    private static int firstOf(String value, int from, char first, char second) {
        for (int i = from; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current == first || current == second) {
                return i;
            }
        }
        return value.length();
    }

    private static String decode(String value) {
        try {
            // Plus signs are escaped first because URLDecoder would turn them into spaces. A
            // malformed percent escape returns the raw text.
            return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException badEscape) {
            return value;
        }
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
