/*
 * Checks two MongoResource helpers: turning document ids into file names, and printing byte counts
 * in binary units.
 */
package dev.brivezo.plugin.core.panel.mongodb.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Document file names that every file system on the other panel accepts. */
class MongoResourceTest {

    @Test
    void keepsSafeIdsAndHashesTheRest() {
        // An id made only of safe characters is used as it is, with .json added.
        assertEquals("64b7f0c2a1e4d3b2c1a09f8e.json", MongoResource.docFileName("64b7f0c2a1e4d3b2c1a09f8e"));
        // Unsafe characters become underscores, and a tilde plus an eight-hex-digit hash of the id
        // is appended, so a/b and a:b stay distinct.
        assertTrue(MongoResource.docFileName("a/b").matches("a_b~[0-9a-f]{8}\\.json"));
        assertNotEquals(MongoResource.docFileName("a/b"), MongoResource.docFileName("a:b"));
        assertEquals("a_b.json", MongoResource.docFileName("a_b"));
        // A name Windows reserves, such as con, and a name ending in a dot also get the hash.
        assertTrue(MongoResource.docFileName("con.txt").matches("con\\.txt~[0-9a-f]{8}\\.json"));
        assertTrue(MongoResource.docFileName("dot.").matches("dot\\.~[0-9a-f]{8}\\.json"));
        assertTrue(MongoResource.docFileName(" ").matches("~[0-9a-f]{8}\\.json"));
        String longName = MongoResource.docFileName("x".repeat(MongoResource.MAX_NAME_CHARS + 1));
        // An overlong name is cut to MAX_NAME_CHARS, and the '~', the eight hex digits and '.json'
        // add 14 more characters.
        assertEquals(MongoResource.MAX_NAME_CHARS + 14, longName.length());
    }

    @Test
    void printsSizesInBinaryUnits() {
        assertEquals("1023 B", MongoResource.humanSize(1023));
        // Each unit divides by 1024 and prints one decimal: 1536 gives 1.5 KB. PB is the top unit,
        // so 2^60 bytes print as 1024.0 PB.
        assertEquals("1.5 KB", MongoResource.humanSize(1536));
        assertEquals("1.0 MB", MongoResource.humanSize(1048576));
        assertEquals("1024.0 PB", MongoResource.humanSize(1L << 60));
    }
}
