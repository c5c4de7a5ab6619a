/*
 * Checks SchemaSampler's summary of a sample of documents. For each dotted path it records counts
 * by value type, the share of documents that hold the path, and the element types of arrays. It
 * stops adding new paths once a field cap is reached and marks the result as truncated.
 */
package dev.brivezo.plugin.core.panel.mongodb.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

/** The sample-based schema behind {@code _schema.json}. */
class SchemaSamplerTest {

    /**
     * Finds the entry for one path in the schema's fields list, and throws if that path was never
     * recorded.
     */
    private static Document field(Document schema, String path) {
        return schema.getList("fields", Document.class).stream()
            .filter(f -> f.getString("path").equals(path)).findFirst().orElseThrow();
    }

    @Test
    void countsTypesAndFrequenciesByDottedPath() {
        Document schema = SchemaSampler.analyze(List.of(
            new Document("_id", new ObjectId()).append("at", new Date()).append("n", 1)
                .append("items", List.of(new Document("sku", "a"), new Document("sku", "b"), "loose")),
            new Document("_id", new ObjectId()).append("n", 2L).append("address", new Document("city", "Oslo")),
            new Document("_id", new ObjectId()).append("n", null))).toDocument();

        assertEquals(3, schema.getInteger("sampled"));
        assertFalse(schema.containsKey("truncated"));
        // Paths keep first-seen order, and nested object keys and array-element keys come right
        // after their parent.
        assertEquals(List.of("_id", "at", "n", "items", "items.sku", "address", "address.city"),
            schema.getList("fields", Document.class).stream().map(f -> f.getString("path")).toList());
        // A null value counts as its own type, and int and long are kept apart, so n has three
        // types with one each.
        assertEquals(new Document(Map.of("int", 1, "long", 1, "null", 1)), field(schema, "n").get("types"));
        // Frequency is the number of documents holding the path divided by the number sampled,
        // shown to three places: 1 of 3 gives 0.333.
        assertEquals(0.333, field(schema, "at").getDouble("frequency"));
        // itemTypes counts the array's elements by type: two embedded documents and one string.
        assertEquals(new Document(Map.of("object", 2, "string", 1)), field(schema, "items").get("itemTypes"));
        // Counted once per document although two array elements carry it.
        assertEquals(0.333, field(schema, "items.sku").getDouble("frequency"));
        assertEquals(new Document("string", 2), field(schema, "items.sku").get("types"));
        // An empty sample still yields a fields list, with no entries in it.
        assertEquals(0.0, SchemaSampler.analyze(List.of()).toDocument().getList("fields", Document.class).size());
    }

    @Test
    void stopsTrackingNewPathsAtTheFieldCap() {
        Document wide = new Document();
        // The loop runs MAX_FIELDS + 1 times, giving one path more than the cap allows.
        for (int i = 0; i <= SchemaSampler.MAX_FIELDS; i++) {
            wide.append("f" + i, i);
        }
        List<Document> sample = new ArrayList<>(List.of(wide));
        Document schema = SchemaSampler.analyze(sample).toDocument();
        // The extra path is dropped, truncated is set, and exactly MAX_FIELDS fields remain.
        assertTrue(schema.getBoolean("truncated"));
        assertEquals(SchemaSampler.MAX_FIELDS, schema.getList("fields", Document.class).size());
    }
}
