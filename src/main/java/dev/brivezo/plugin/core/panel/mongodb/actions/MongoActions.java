package dev.brivezo.plugin.core.panel.mongodb.actions;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.plugin.core.panel.mongodb.Messages;
import dev.brivezo.plugin.core.panel.mongodb.client.ErrorText;
import dev.brivezo.plugin.core.panel.mongodb.client.ExtJson;
import dev.brivezo.plugin.core.panel.mongodb.client.MongoSession;
import dev.brivezo.plugin.core.panel.mongodb.client.ReadOnlyGuard;
import dev.brivezo.plugin.core.panel.mongodb.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.mongodb.connection.MongoConnectionProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.bson.BsonDocument;
import org.bson.Document;

/**
 * The collection actions: read-only queries answered in the data map, as {@code transfer.*}
 * answers are. A request names {@code connection} (a profile id), {@code database} (else the
 * connection string's) and {@code collection}; the answer is {@code result.documents},
 * {@code result.count} or, on any failure, {@code result.error}.
 */
@Slf4j
public final class MongoActions {

    public static final String Find = "mongodb.find";
    public static final String Count = "mongodb.count";
    public static final String Aggregate = "mongodb.aggregate";

    /** A request without a positive limit gets the panel's own listing cap. */
    static final int DEFAULT_LIMIT = 500;

    /** Connects for an action, prompting as a listing would; {@code null} when the prompt was cancelled. */
    @FunctionalInterface
    public interface SessionSource {
        MongoSession session(MongoConnectionProfile profile) throws Exception;
    }

    /** A request refused with a message for the user; nothing was sent to the server. */
    private static final class Refused extends Exception {

        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message, null, false, false);
        }
    }

    private final ConnectionProfileStore profiles;
    private final SessionSource sessions;
    private final Consumer<String> disconnect;

    public MongoActions(ConnectionProfileStore profiles, SessionSource sessions, Consumer<String> disconnect) {
        this.profiles = profiles;
        this.sessions = sessions;
        this.disconnect = disconnect;
    }

    public static boolean handles(String action) {
        return switch (action) {
            case Find, Count, Aggregate -> true;
            default -> false;
        };
    }

    /** Answers one action in place, in {@code data}; the callback is not needed for that. */
    public void run(String action, Map<String, Object> data, BrivezoPluginCallback callback) {
        if (data == null) {
            return;
        }
        MongoConnectionProfile profile = profiles.findById(text(data.get("connection")));
        try {
            if (profile == null) {
                throw new Refused(Messages.tr("action.error.connection", String.valueOf(data.get("connection"))));
            }
            String collection = text(data.get("collection"));
            if (MongoConnectionProfile.isBlank(collection)) {
                throw new Refused(Messages.tr("action.error.collection"));
            }
            int limit = data.get("limit") instanceof Number n && n.intValue() > 0 ? n.intValue() : DEFAULT_LIMIT;
            switch (action) {
                case Find -> {
                    BsonDocument filter = document(data, "filter");
                    BsonDocument projection = document(data, "projection");
                    BsonDocument sort = document(data, "sort");
                    int skip = data.get("skip") instanceof Number n ? n.intValue() : 0;
                    MongoSession session = session(profile);
                    data.put("result.documents", plain(session.find(
                        database(session, data), collection, filter, projection, sort, skip, limit)));
                }
                case Count -> {
                    BsonDocument filter = document(data, "filter");
                    MongoSession session = session(profile);
                    data.put("result.count", session.count(database(session, data), collection, filter));
                }
                case Aggregate -> {
                    List<BsonDocument> pipeline = pipeline(data);
                    // Checked before connecting: a writing stage never reaches the server.
                    String stage = ReadOnlyGuard.writingStage(pipeline);
                    if (stage != null) {
                        throw new Refused(Messages.tr("action.error.writing", stage));
                    }
                    MongoSession session = session(profile);
                    data.put("result.documents", plain(session.aggregate(
                        database(session, data), collection, pipeline, limit)));
                }
                default -> { /* handles() filtered this already */ }
            }
        } catch (Refused refused) {
            data.put("result.error", refused.getMessage());
        } catch (Exception e) {
            log.warn("MongoDB action {} failed: {}", action, e.getMessage());
            // As when opening a listing, only an authentication failure drops the cached session.
            if (ErrorText.isAuthenticationFailure(e)) {
                disconnect.accept(profile.getId());
            }
            data.put("result.error", Messages.tr("action.error.failed", ErrorText.describe(e)));
        }
    }

    private MongoSession session(MongoConnectionProfile profile) throws Exception {
        MongoSession session = sessions.session(profile);
        if (session == null) {
            throw new Refused(Messages.tr("action.error.cancelled"));
        }
        return session;
    }

    private static String database(MongoSession session, Map<String, Object> data) throws Refused {
        String database = text(data.get("database"));
        database = MongoConnectionProfile.isBlank(database) ? session.defaultDatabase() : database;
        if (database == null) {
            throw new Refused(Messages.tr("action.error.database"));
        }
        return database;
    }

    /** An optional JSON object of the request, as BSON. */
    @SuppressWarnings("unchecked")
    private static BsonDocument document(Map<String, Object> data, String key) throws Refused {
        Object value = data.get(key);
        try {
            return value == null ? null : ExtJson.document((Map<String, Object>) value);
        } catch (RuntimeException malformed) {
            throw new Refused(Messages.tr("action.error.malformed", key, ErrorText.describe(malformed)));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<BsonDocument> pipeline(Map<String, Object> data) throws Refused {
        try {
            return ExtJson.documents((List<Object>) data.get("pipeline"));
        } catch (RuntimeException malformed) {
            throw new Refused(Messages.tr("action.error.malformed", "pipeline", ErrorText.describe(malformed)));
        }
    }

    private static List<Object> plain(List<Document> documents) {
        List<Object> out = new ArrayList<>(documents.size());
        for (Document document : documents) {
            out.add(ExtJson.plain(document));
        }
        return out;
    }

    private static String text(Object value) {
        return value instanceof String s ? s : null;
    }
}
