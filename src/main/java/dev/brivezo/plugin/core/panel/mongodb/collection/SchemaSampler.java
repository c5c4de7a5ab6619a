package dev.brivezo.plugin.core.panel.mongodb.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

/**
 * Infers a sample-based, descriptive schema from a batch of documents — what the {@code _schema.json}
 * virtual file shows. Descriptive only (no constraints enforced).
 *
 * <p>The report is derived from the sample alone:
 * <ul>
 *   <li>{@code sampled} — how many documents were read;</li>
 *   <li>each field, by dotted path — its {@code types} (name → count), {@code itemTypes} for arrays,
 *       and {@code frequency} = documents that carry the field ÷ {@code sampled} (rounded to three
 *       places);</li>
 *   <li>{@code truncated} (only when set) — the field cap was hit and paths first seen after it
 *       were dropped.</li>
 * </ul>
 *
 * <p>Type names are MongoDB-flavoured: {@code string, int, long, double, decimal, bool, date,
 * objectId, object, array, binData, timestamp, regex, javascript, javascriptWithScope, symbol,
 * minKey, maxKey, null}.
 *
 * <p>Only embedded documents and arrays-of-document are recursed into (arrays of
 * scalars just record their item types). The field cap bounds pathological documents.
 * Arrays are summarised under their own path, without element indexes.
 */
public final class SchemaSampler {

    /** Hard bound on distinct dotted paths tracked, to keep memory and output sane. */
    static final int MAX_FIELDS = 2000;

    /** One field's tally: documents carrying it, value types and array item types. */
    public record Field(String path, int documents, Map<String, Integer> types,
                        Map<String, Integer> itemTypes) {
    }

    /** Result of a sampling pass; renders to the {@code _schema.json} document. */
    public record Result(int sampled, List<Field> fields, boolean truncated) {

        public Document toDocument() {
            List<Document> list = new ArrayList<>();
            for (Field f : fields) {
                // Frequency is rounded to three places, e.g. 37 of 100 sampled gives 0.37 and 1 of
                // 3 gives 0.333; an empty sample reports 0.0 instead of dividing by zero.
                Document d = new Document("path", f.path())
                        .append("frequency", sampled == 0 ? 0.0
                                : Math.round(1000.0 * f.documents() / sampled) / 1000.0)
                        .append("types", new Document(new LinkedHashMap<>(f.types())));
                // itemTypes is written only for fields that were ever arrays.
                if (!f.itemTypes().isEmpty()) {
                    d.append("itemTypes", new Document(new LinkedHashMap<>(f.itemTypes())));
                }
                list.add(d);
            }
            Document root = new Document("sampled", sampled).append("fields", list);
            // The truncated key is absent rather than false when the cap was not hit.
            if (truncated) {
                root.append("truncated", true);
            }
            return root;
        }
    }

    /**
     * Per-path accumulator: document count + per-type tallies.
     */
    private static final class Stats {
        int documents;
        final Map<String, Integer> types = new LinkedHashMap<>();
        final Map<String, Integer> itemTypes = new LinkedHashMap<>();
    }

    private SchemaSampler() {
    }

    /**
     * Samples the given documents and returns the aggregated report. Ordered by first appearance;
     * each field is counted once per document even if nested under an array.
     */
    public static Result analyze(Collection<Document> documents) {
        Map<String, Stats> stats = new LinkedHashMap<>();
        boolean[] truncated = {false};
        for (Document doc : documents) {
            // A per-document set so a path repeated inside several array elements still counts
            // this document only once.
            Set<String> seen = new HashSet<>();
            walk(doc, "", stats, seen, truncated);
            for (String path : seen) {
                // Documents are counted after the walk, from the set, while types are counted per
                // occurrence, so type totals can exceed the document count.
                stats.get(path).documents++;
            }
        }
        List<Field> fields = new ArrayList<>(stats.size());
        stats.forEach((path, s) ->
                fields.add(new Field(path, s.documents, s.types, s.itemTypes)));
        // sampled is the input size, so frequency is measured against every document passed in,
        // including empty ones.
        return new Result(documents.size(), fields, truncated[0]);
    }

    /** Walks one document, recursing into sub-documents and arrays of sub-documents. */
    private static void walk(Document doc, String prefix, Map<String, Stats> stats,
                             Set<String> seen, boolean[] truncated) {
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            String path = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
            Stats s = stats.get(path);
            if (s == null) {
                // Once the cap is reached, new paths are dropped along with their whole subtree,
                // while paths already tracked keep being counted.
                if (stats.size() >= MAX_FIELDS) {
                    truncated[0] = true;
                    continue;
                }
                s = new Stats();
                stats.put(path, s);
            }
            seen.add(path);
            Object value = entry.getValue();
            // A value is tallied under its own type even when it is an object or array, before
            // descending into it.
            s.types.merge(typeName(value), 1, Integer::sum);
            if (value instanceof Document sub) {
                walk(sub, path, stats, seen, truncated); // nested object: descend
            } else if (value instanceof List<?> list) {
                for (Object item : list) {
                    // Each array element is tallied, so an array of 3 strings adds 3 to itemTypes
                    // but 1 to types.
                    s.itemTypes.merge(typeName(item), 1, Integer::sum);
                    if (item instanceof Document subItem) {
                        // Same path as the array: union of element shapes seen across documents.
                        walk(subItem, path, stats, seen, truncated);
                    }
                }
            }
        }
    }

    /** MongoDB-flavoured type name of a single value. */
    public static String typeName(Object value) {
        return switch (value) {
            case null -> "null";
            case String s -> "string";
            case Integer i -> "int";
            case Long l -> "long";
            case Double f -> "double";
            case Decimal128 d -> "decimal";
            case Boolean b -> "bool";
            case Date d -> "date";
            case ObjectId o -> "objectId";
            case Document d -> "object";
            case List<?> l -> "array";
            case Binary b -> "binData";
            // UUID, Binary and raw bytes are all reported as binData, since the driver may decode
            // binary subtypes to any of them.
            case UUID u -> "binData";
            case byte[] b -> "binData";
            case BsonTimestamp t -> "timestamp";
            case BsonRegularExpression r -> "regex";
            case Pattern p -> "regex";
            // CodeWithScope is matched before Code so it keeps its own name.
            case CodeWithScope c -> "javascriptWithScope";
            case Code c -> "javascript";
            case Symbol s -> "symbol";
            case MinKey m -> "minKey";
            case MaxKey m -> "maxKey";
            // Unlisted types fall back to the Java simple class name, so the report may contain
            // names outside the documented list.
            default -> value.getClass().getSimpleName();
        };
    }

}
