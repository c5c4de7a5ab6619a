package dev.brivezo.plugin.core.panel.mongodb.connection;

import dev.brivezo.plugin.core.panel.mongodb.client.MongoSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of live {@link MongoSession}s, keyed by profile id. Lets callers connect, look up,
 * and disconnect sessions.
 * <p>
 * Per-profile locks ({@link #lockFor}) serialize the connection lifecycle of one profile
 * across every caller sharing this registry.
 */
public final class ConnectionRegistry {

    /** Opens a session for a profile+secrets. The default constructor wires {@link MongoConnector#open}. */
    @FunctionalInterface
    public interface SessionFactory {
        MongoSession open(MongoConnectionProfile profile, MongoConnector.Secrets secrets) throws Exception;
    }

    private final Map<String, MongoSession> sessions = new ConcurrentHashMap<>();
    /** Per-profile locks, shared by all callers of this registry. */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();
    private final SessionFactory factory;

    public ConnectionRegistry() {
        this(MongoConnector::open);
    }

    public ConnectionRegistry(SessionFactory factory) {
        this.factory = factory;
    }

    public MongoSession get(String profileId) {
        return sessions.get(profileId);
    }

    /** A profile without an id is never connected. */
    public boolean isConnected(String profileId) {
        return profileId != null && sessions.containsKey(profileId);
    }

    /** The guard for one profile's connection lifecycle; callers synchronize on it. */
    public Object lockFor(String profileId) {
        // One lock object per profile id lives for the registry's lifetime, so every caller
        // synchronizing on an id shares the same monitor.
        return locks.computeIfAbsent(profileId, id -> new Object());
    }

    /**
     * Connects a session for {@code profile} using prompted {@code secrets}, then pings the server
     * so a bad credential surfaces now. Registers the session on success; an already registered
     * session is returned as is.
     *
     * @throws Exception if the connection or authentication fails
     */
    public MongoSession connect(MongoConnectionProfile profile, MongoConnector.Secrets secrets) throws Exception {
        // The per-profile lock prevents two concurrent connects for the same profile.
        synchronized (lockFor(profile.getId())) {
            MongoSession existing = sessions.get(profile.getId());
            // A second connect for a connected profile returns the existing session and ignores
            // the new secrets.
            if (existing != null) {
                return existing;
            }
            MongoSession session = open(profile, secrets);
            try {
                // A failed ping closes the unregistered session before rethrowing so no connection
                // is left open; checked exceptions from open pass through without a ping.
                session.ping(); // verify auth + reachability now
            } catch (RuntimeException e) {
                session.close();
                throw e;
            }
            sessions.put(profile.getId(), session);
            return session;
        }
    }

    /** Opens a session through the injected factory without registering it. */
    public MongoSession open(MongoConnectionProfile profile, MongoConnector.Secrets secrets) throws Exception {
        return factory.open(profile, secrets);
    }

    /** Disconnects a profile: closes and removes its session, if any. Idempotent. */
    public void disconnect(String profileId) {
        // Removing before closing means a concurrent get no longer sees a session that is being
        // closed.
        MongoSession session = sessions.remove(profileId);
        if (session != null) {
            session.close();
        }
    }

    /**
     * Disconnects every live session.
     */
    public void disconnectAll() {
        // The key view of the concurrent map tolerates removal while it is iterated.
        sessions.keySet().forEach(this::disconnect);
    }
}
