package dev.brivezo.plugin.core.panel.mongodb.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

import tools.jackson.databind.ObjectMapper;

/**
 * The single place documents become text and plain trees, and plain trees become BSON again.
 * All text is relaxed extended JSON written by the BSON library's own serializer.
 */
public final class ExtJson {

	private static final JsonWriterSettings PRETTY = JsonWriterSettings.builder()
			.outputMode(JsonMode.RELAXED).indent(true).build();

	private static final JsonWriterSettings COMPACT = JsonWriterSettings.builder()
			.outputMode(JsonMode.RELAXED).build();

	// converts between JSON text and plain maps, lists and scalars
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private ExtJson() {
	}

	/** Indented relaxed extended JSON. */
	public static String pretty(final Document document) {
		return document.toJson(PRETTY);
	}

	/** Same encoding, no indentation. */
	public static String compact(final Document document) {
		return document.toJson(COMPACT);
	}

	/**
	 * The document as plain maps, lists and scalars, parsed from its compact JSON. Numbers go
	 * through JSON parsing and may not keep their BSON type.
	 */
	public static Object plain(final Document document) {
		// Jackson sees relaxed extended JSON, so dates and ids arrive as nested maps such as
		// {"$oid": ...}.
		return MAPPER.readValue(compact(document), Object.class);
	}

	/** One value converted the same way; {@code null} stays {@code null}. */
	public static Object plainValue(final Object value) {
		// Wrapping in a one-field document lets a bare value, which cannot be a JSON top level in
		// toJson, pass through the same path.
		return value == null ? null : ((Map<?, ?>) plain(new Document("v", value))).get("v");
	}

	/**
	 * A plain map back to a BSON document, by way of JSON text.
	 */
	public static BsonDocument document(final Map<String, Object> value) {
		// The BSON parser reads the extended JSON keys back into typed values, so an {"$oid": ...}
		// map becomes an ObjectId again.
		return BsonDocument.parse(MAPPER.writeValueAsString(value));
	}

	/** A plain list back to BSON documents; every item must be an object. */
	public static List<BsonDocument> documents(final List<Object> value) {
		final BsonArray array = BsonArray.parse(MAPPER.writeValueAsString(value));
		final List<BsonDocument> documents = new ArrayList<>(array.size());
		for (final BsonValue item : array) {
			if (!item.isDocument()) {
				// Scalars and nested arrays are rejected, so the result only ever holds documents.
				throw new IllegalArgumentException("every item must be an object");
			}
			documents.add(item.asDocument());
		}
		return documents;
	}

	/**
	 * The id written as relaxed extended JSON, so its type is kept in the text.
	 */
	public static String typedId(final Object id) {
		final String json = new Document("v", id).toJson(COMPACT);
		// Cuts the value out of {"v": ...}: after the first colon, before the closing brace, e.g.
		// {"v": 5} gives "5".
		return json.substring(json.indexOf(':') + 1, json.length() - 1).strip();
	}

	/**
	 * The id as text: plain for object ids, strings, numbers and booleans, extended JSON for
	 * everything else.
	 */
	public static String idText(final Object id) {
		if (id == null) {
			return "null";
		}
		if (id instanceof ObjectId || id instanceof String || id instanceof Number || id instanceof Boolean) {
			return id.toString();
		}
		return typedId(id);
	}
}
