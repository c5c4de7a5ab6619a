package dev.brivezo.plugin.core.panel.mongodb.connection;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.panel.mongodb.PluginIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.ObjectMapper;

/**
 * Store for MongoDB connection profiles, persisted as one JSON value via the plugin's
 * {@link BrivezoSettings}.
 */
@Slf4j
public final class ConnectionProfileStore {

    private static final String KEY_PROFILES_JSON = "profiles.json";

    private final BrivezoSettings settings;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Creates a new store backed by the given settings instance.
     *
     * @param settings the plugin settings to use for persistence (must not be {@code null})
     */
    public ConnectionProfileStore(BrivezoSettings settings) {
        this.settings = settings;
    }

    /**
     * Loads and returns all saved connection profiles.
     * Returns an empty list if none exist yet.
     * Malformed JSON is coerced to an empty list and logged.
     * The returned list is always mutable.
     *
     * @return a mutable list of all saved profiles (never {@code null})
     */
    public synchronized List<MongoConnectionProfile> loadAll() {
        // Profiles live under a fixed plugin namespace in one settings key, so every read and
        // write replaces the whole list.
        String json = (String) settings.get(PluginIds.PLUGIN_ID, KEY_PROFILES_JSON);
        if (json == null || json.isBlank()) {
            return new ArrayList<>();
        }

        try {
            MongoConnectionProfile[] arr = mapper.readValue(json, MongoConnectionProfile[].class);
            // Wrap in an ArrayList to guarantee a mutable list for callers to modify and save back.
            List<MongoConnectionProfile> list = new ArrayList<>(arr.length);
            for (MongoConnectionProfile p : arr) {
                list.add(p);
            }
            return list;
        } catch (Exception e) {
            log.error("Failed to parse saved MongoDB connection profiles; starting with an empty list.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Persists the given list of connection profiles.
     *
     * @param profiles the profiles to save (must not be {@code null})
     */
    public synchronized void saveAll(List<MongoConnectionProfile> profiles) {
        try {
            String json = mapper.writeValueAsString(profiles);
            settings.set(PluginIds.PLUGIN_ID, KEY_PROFILES_JSON, json);
        } catch (Exception e) {
            log.error("Failed to save MongoDB connection profiles.", e);
        }
    }

    /**
     * Adds the given profiles to the saved list and persists.
     *
     * @param profiles the new profiles to append (must not be {@code null})
     */
    public synchronized void addAll(List<MongoConnectionProfile> profiles) {
        // Strict read, not loadAll(): a corrupt store must not be overwritten — that would
        // destroy every saved connection just because one more was added.
        List<MongoConnectionProfile> all = loadStrictly();
        // Profiles are appended as given, with no id assigned and no duplicate check.
        all.addAll(profiles);
        write(all);
    }

    /**
     * Removes every saved connection whose id is in the given collection and persists.
     */
    public synchronized void removeAll(Collection<String> ids) {
        List<MongoConnectionProfile> all = loadStrictly();
        // Profiles without an id are never removed here.
        all.removeIf(p -> p.getId() != null && ids.contains(p.getId()));
        write(all);
    }

    /** {@link #loadAll()} without the lenient parse: fails if the stored JSON cannot be read. */
    private List<MongoConnectionProfile> loadStrictly() {
        String json = (String) settings.get(PluginIds.PLUGIN_ID, KEY_PROFILES_JSON);
        if (json == null || json.isBlank()) {
            return new ArrayList<>();
        }
        try {
            return new ArrayList<>(List.of(mapper.readValue(json, MongoConnectionProfile[].class)));
        } catch (Exception e) {
            // Throwing leaves the stored value untouched, so the caller sees the failure instead
            // of losing data.
            throw new IllegalStateException(
                    "The saved MongoDB connections cannot be read; not changing them", e);
        }
    }

    private void write(List<MongoConnectionProfile> profiles) {
        // Unlike saveAll, serialization or settings errors propagate to the caller rather than
        // being logged.
        settings.set(PluginIds.PLUGIN_ID, KEY_PROFILES_JSON, mapper.writeValueAsString(profiles));
    }

    /**
     * Finds a profile by its unique ID.
     * Returns {@code null} if no profile with the given ID exists.
     *
     * @param id the profile ID to search for
     * @return the profile, or {@code null} if not found
     */
    public synchronized MongoConnectionProfile findById(String id) {
        // Loads the whole list on every lookup; a stored profile with a null id never matches.
        return loadAll().stream()
                .filter(p -> p.getId() != null && p.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Adds a new profile to the saved list, assigning it a new UUID if one is not already set.
     * The profile is persisted immediately.
     *
     * @param profile the profile to add (must not be {@code null})
     * @return the newly added profile (with ID set)
     */
    public synchronized MongoConnectionProfile add(MongoConnectionProfile profile) {
        // An id set by the caller is kept, so two profiles added with the same id are both stored.
        if (profile.getId() == null || profile.getId().isBlank()) {
            profile.setId(UUID.randomUUID().toString());
        }
        List<MongoConnectionProfile> all = loadStrictly();
        all.add(profile);
        saveAll(all);
        return profile;
    }

    /**
     * Updates an existing profile by ID (identified by {@link MongoConnectionProfile#getId()}).
     * If no profile with that ID exists, nothing is replaced.
     *
     * @param profile the profile to update (must not be {@code null} and must have an ID)
     */
    public synchronized void update(MongoConnectionProfile profile) {
        List<MongoConnectionProfile> all = loadStrictly();
        // Every profile whose id matches is replaced, and when none matches the list is saved back
        // unchanged.
        all.replaceAll(p -> p.getId() != null && p.getId().equals(profile.getId()) ? profile : p);
        saveAll(all);
    }

    /**
     * Deletes the profile with the given ID.
     * If no profile with that ID exists, nothing is removed.
     *
     * @param id the profile ID to delete
     */
    public synchronized void delete(String id) {
        List<MongoConnectionProfile> all = loadStrictly();
        all.removeIf(p -> p.getId() != null && p.getId().equals(id));
        saveAll(all);
    }
}
