package dev.brivezo.plugin.core.panel.mongodb.client;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Finds aggregation stages that write to the database: {@code $out} and {@code $merge}.
 */
public final class ReadOnlyGuard {

	/** {@code $out} replaces a collection in full; {@code $merge} writes results into one. */
	static final Set<String> WRITING_STAGES = Set.of("$out", "$merge");

	private ReadOnlyGuard() {
	}

	/**
	 * The first writing stage anywhere in the pipeline — nested under sub-pipelines and facets is
	 * still a write — or {@code null}. Runs over the parsed tree so a hit inside a string value
	 * cannot be mistaken for the key.
	 */
	public static String writingStage(final List<BsonDocument> pipeline) {
		for (final BsonDocument stage : pipeline) {
			final String found = find(stage);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Depth-first over documents and arrays; scalars end the search.
	 */
	private static String find(final BsonValue value) {
		if (value.isDocument()) {
			for (final Map.Entry<String, BsonValue> entry : value.asDocument().entrySet()) {
				// Keys are checked at every depth, so an ordinary field literally named "$out"
				// also counts.
				if (WRITING_STAGES.contains(entry.getKey())) {
					return entry.getKey();
				}
				// The key is checked before its value, so the outermost writing stage in document
				// order is returned.
				final String nested = find(entry.getValue());
				if (nested != null) {
					return nested;
				}
			}
			return null;
		}
		if (value.isArray()) {
			for (final BsonValue item : value.asArray()) {
				final String nested = find(item);
				if (nested != null) {
					return nested;
				}
			}
		}
		return null;
	}
}
