package dev.brivezo.plugin.core.panel.mongodb.connection;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.plugin.core.panel.mongodb.PluginIds;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * The plugin's secrets in the host's credential store, under the plugin's namespace. A profile's
 * main secret is kept under its id, the client certificate's and the proxy's under
 * {@link #tlsKey} and {@link #proxyKey}.
 */
@Slf4j
public final class CredentialStore {

    private final BrivezoCredentialStore store;

    public CredentialStore(BrivezoCredentialStore store) {
        this.store = store;
    }

    /** Key of a profile's client-certificate password. */
    public static String tlsKey(String profileId) {
        return profileId + ":tls";
    }

    /** Key of a profile's proxy or SSH secret. */
    public static String proxyKey(String profileId) {
        return profileId + ":proxy";
    }

    /** The stored secret, or {@code null} when none is stored. */
    public String loadPassword(String key) {
        char[] secret = store.load(PluginIds.PLUGIN_ID, key);
        return secret == null ? null : new String(secret);
    }

    public boolean hasPassword(String key) {
        return store.load(PluginIds.PLUGIN_ID, key) != null;
    }

    /** Stores a secret; returns {@code null} when stored, else why it was not, in plain words. */
    public String savePassword(String key, char[] secret) {
        try {
            store.save(PluginIds.PLUGIN_ID, key, secret);
            return null;
        } catch (IOException e) {
            log.warn("Secret {} not stored: {}", key, e.getMessage());
            return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
    }

    public void deletePassword(String key) {
        store.delete(PluginIds.PLUGIN_ID, key);
    }

    /** Forgets every secret of a profile. */
    public void deleteAll(String profileId) {
        deletePassword(profileId);
        deletePassword(tlsKey(profileId));
        deletePassword(proxyKey(profileId));
    }
}
