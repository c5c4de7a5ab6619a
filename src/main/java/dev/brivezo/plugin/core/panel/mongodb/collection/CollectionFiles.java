package dev.brivezo.plugin.core.panel.mongodb.collection;

import dev.brivezo.plugin.core.panel.mongodb.client.ExtJson;
import dev.brivezo.plugin.core.panel.mongodb.client.MongoSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;

/**
 * Builds the synthetic "virtual files" shown for a collection or view: a short set of
 * JSON descriptions (options, indexes, collection statistics, inferred schema) that give the user context.
 */
@Slf4j
public final class CollectionFiles {

    /** How many documents the schema view samples (via {@code $sample}, not a head scan). */
    public static final int SCHEMA_SAMPLE = 100;

    private CollectionFiles() {
    }

    /**
     * One virtual file: a leaf name shown in the panel and its text content.
     */
    public record VirtualFile(String name, String content) {
    }

    /**
     * The per-collection virtual files, in display order. Best-effort: any piece the server
     * refuses is logged and left out rather than failing the panel, so at worst only the options remain.
     */
    public static List<VirtualFile> build(MongoSession session, String database,
                                          MongoSession.CollectionEntry entry,
                                          AtomicBoolean cancelled) {
        List<VirtualFile> files = new ArrayList<>();
        String name = entry.name();
        boolean view = entry.kind() == MongoSession.CollectionKind.VIEW;

        // The options file is always produced first and never goes through tryAdd, so it is
        // present even when every later piece fails; a null options value prints as an empty
        // object.
        files.add(new VirtualFile("_options.json",
                ExtJson.pretty(new Document("name", name)
                        .append("type", entry.kind().label())
                        .append("options", entry.options() == null ? new Document() : entry.options()))
                + "\n"));
        // Views have no indexes or storage stats of their own, so those files are only built for
        // plain collections.
        if (!view && !cancelled(cancelled)) {
            // The cancel flag is checked before each piece, not during it, so a piece already
            // running finishes and is still added.
            tryAdd(files, "_indexes.json", () -> prettyArray(session.indexes(database, name)));
        }
        if (!view && !cancelled(cancelled)) {
            // $collStats storageStats first; servers refusing the stage fall back to the
            // legacy collStats command.
            tryAdd(files, "_stats.json", () -> ExtJson.pretty(stats(session, database, name)) + "\n");
        }
        if (!cancelled(cancelled)) {
            // Views are included. Sampled on the server, so only SCHEMA_SAMPLE documents
            // are transferred and analysed.
            tryAdd(files, "_schema.json", () -> ExtJson.pretty(
                            SchemaSampler.analyze(session.aggregate(database, name,
                                            List.of(new Document("$sample",
                                                    new Document("size", SCHEMA_SAMPLE))),
                                            SCHEMA_SAMPLE))
                                    .toDocument())
                    + "\n");
        }
        return files;
    }

    /**
     * Database-level virtual files for the folder view (best-effort): {@code _stats.json} from
     * {@code dbStats}.
     */
    public static List<VirtualFile> buildForDatabase(MongoSession session, String database) {
        List<VirtualFile> files = new ArrayList<>();
        tryAdd(files, "_stats.json",
                () -> ExtJson.pretty(session.command(database, new Document("dbStats", 1))) + "\n");
        return files;
    }

    /**
     * Collection statistics. {@code $collStats} storageStats is tried first; if the stage is
     * refused or returns nothing, the classic {@code collStats} command is used instead.
     */
    static Document stats(MongoSession session, String database, String collection) {
        try {
            // Asks for one row only; an empty result is treated like a refusal and falls through
            // to the command.
            List<Document> rows = session.aggregate(database, collection,
                    List.of(new Document("$collStats", new Document("storageStats", new Document()))), 1);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
        } catch (RuntimeException e) {
            log.debug("$collStats refused on {}.{}: {}", database, collection, e.getMessage());
        }
        // Errors from the fallback command are not caught here; they reach tryAdd, which leaves
        // _stats.json out.
        return session.command(database, new Document("collStats", collection));
    }

    private static void tryAdd(List<VirtualFile> files, String name, Producer producer) {
        try {
            files.add(new VirtualFile(name, producer.produce()));
        } catch (RuntimeException e) {
            log.info("Left out {}: {}", name, e.getMessage());
        }
    }

    /**
     * Each document pretty-printed and indented by two spaces, comma separated, forming a JSON array.
     */
    public static String prettyArray(List<Document> documents) {
        // An empty list prints as a bare array rather than an empty bracketed block.
        if (documents.isEmpty()) {
            return "[]\n";
        }
        StringBuilder sb = new StringBuilder("[\n");
        for (int i = 0; i < documents.size(); i++) {
            // Re-indents every line of the pretty-printed document by two spaces so nested lines
            // stay aligned under the array; the last document gets no trailing comma.
            sb.append("  ").append(ExtJson.pretty(documents.get(i)).replace("\n", "\n  "));
            sb.append(i < documents.size() - 1 ? ",\n" : "\n");
        }
        return sb.append("]\n").toString();
    }

    private static boolean cancelled(AtomicBoolean cancelled) {
        return cancelled != null && cancelled.get();
    }

    @FunctionalInterface
    private interface Producer {
        String produce();
    }
}
