package dev.brivezo.platform;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's secret store (the real one comes with Brivezo Commander): secrets by
 * namespace and key, held in memory only.
 */
public class BrivezoCredentialStore {

    private final Map<String, char[]> secrets = new ConcurrentHashMap<>();

    /** The secret, or {@code null} when none is stored. */
    public char[] load(String namespace, String key) {
        char[] secret = secrets.get(namespace + "/" + key);
        return secret == null ? null : secret.clone();
    }

    /** Stores a secret; the host's store may refuse, with the reason as the message. */
    public void save(String namespace, String key, char[] secret) throws IOException {
        secrets.put(namespace + "/" + key, secret.clone());
    }

    public void delete(String namespace, String key) {
        secrets.remove(namespace + "/" + key);
    }
}
