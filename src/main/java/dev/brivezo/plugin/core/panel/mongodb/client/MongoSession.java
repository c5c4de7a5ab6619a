package dev.brivezo.plugin.core.panel.mongodb.client;

import java.util.List;
import java.util.Locale;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Everything the panel does to a database, behind one narrow seam.
 */
public interface MongoSession extends AutoCloseable {

	record ServerInfo(String version, String topology) {
	}

	record DatabaseEntry(String name, long sizeOnDisk, boolean empty) {
	}

	enum CollectionKind {
		COLLECTION, VIEW, TIMESERIES;

		/** Maps the {@code type} reported by listCollections; anything unknown is a collection. */
		public static CollectionKind of(final String type) {
			// A null type, as some servers report for plain collections, falls through to
			// COLLECTION.
			if ("view".equals(type)) return VIEW;
			if ("timeseries".equals(type)) return TIMESERIES;
			return COLLECTION;
		}

		public String label() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** The options document is kept whole: the time-series shape and the capped flag live in it. */
	record CollectionEntry(String name, CollectionKind kind, Document options) {

		/** The time-series time field, or {@code null}. */
		public String timeField() {
			final Object timeseries = options == null ? null : options.get("timeseries");
			// Null when the options hold no timeseries document or it lacks a string timeField.
			return timeseries instanceof Document d ? d.getString("timeField") : null;
		}

		public boolean capped() {
			// Only a boolean true counts as capped.
			return options != null && Boolean.TRUE.equals(options.get("capped"));
		}
	}

	ServerInfo ping();

	List<DatabaseEntry> databases();

	List<CollectionEntry> collections(String database);

	/** Fast estimate; {@code -1} when it cannot be read. */
	long estimatedCount(String database, String collection);

	/** A real count, server-bounded. */
	long count(String database, String collection, Bson filter);

	/**
	 * Up to {@code limit} documents. {@code filter}, {@code projection} and {@code sort} may be
	 * {@code null}; {@code skip} applies when positive.
	 */
	List<Document> find(String database, String collection, Bson filter, Bson projection, Bson sort, int skip, int limit);

	/** At most {@code limit} results of the pipeline. */
	List<Document> aggregate(String database, String collection, List<? extends Bson> pipeline, int limit);

	List<Document> indexes(String database, String collection);

	Document command(String database, Bson command);

	/** The database named in the connection, or {@code null}. */
	String defaultDatabase();

	@Override
	void close();
}
