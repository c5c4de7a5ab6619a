/*
 * Implements the panel's database operations on a driver MongoClient, which this session owns and
 * closes together with an optional SSH tunnel. Listing calls fall back when the server answers
 * with error code 13 (unauthorized): databases falls back to the connection's default database,
 * and collections to the names the user is authorized for. Counts, finds and aggregations carry a
 * 60-second server-side limit. Only the ping and listing calls shape their results; the rest hand
 * driver results back as lists or documents.
 */
package dev.brivezo.plugin.core.panel.mongodb.client;

import com.mongodb.MongoCommandException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CountOptions;

import dev.brivezo.plugin.core.panel.mongodb.connection.SshTunnel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.bson.conversions.Bson;

/** The real connection over the MongoDB driver, optionally through an SSH tunnel closed with it. */
@Slf4j
public final class DriverSession implements MongoSession {

	/** Server-side time limit for counts, finds and aggregations. */
	static final long MAX_TIME_SECONDS = 60;

	/** Server error code for a command the user is not authorized to run. */
	static final int UNAUTHORIZED = 13;

	/**
	 * Owned by this session: close() shuts it down, so callers must not keep using it afterwards.
	 */
	private final MongoClient client;

	/**
	 * May be null, in which case a refused database listing is rethrown rather than replaced.
	 */
	private final String defaultDatabase;

	/**
	 * May be null when connecting directly; closed after the client in close().
	 */
	private final SshTunnel tunnel;

	public DriverSession(final MongoClient client, final String defaultDatabase, final SshTunnel tunnel) {
		this.client = client;
		this.defaultDatabase = defaultDatabase;
		this.tunnel = tunnel;
	}

	@Override
	public ServerInfo ping() {
		// The ping runs first so an unreachable server or failed login throws here; buildInfo is
		// only a nicety.
		final MongoDatabase admin = client.getDatabase("admin");
		admin.runCommand(new Document("ping", 1));
		// Stays empty when buildInfo is refused or has no version field.
		String version = "";
		try {
			version = admin.runCommand(new Document("buildInfo", 1)).get("version", "");
		} catch (final RuntimeException buildInfoRefused) {
			log.debug("buildInfo refused: {}", buildInfoRefused.getMessage());
		}
		// The cluster type's enum name made readable, e.g. REPLICA_SET becomes "replica set".
		final String topology = client.getClusterDescription().getType()
				.name().toLowerCase(Locale.ROOT).replace('_', ' ');
		return new ServerInfo(version, topology);
	}

	@Override
	public List<DatabaseEntry> databases() {
		final List<DatabaseEntry> databases = new ArrayList<>();
		try {
			final MongoCursor<Document> cursor = client.listDatabases().authorizedDatabasesOnly(true).iterator();
			while (cursor.hasNext()) {
				final Document d = cursor.next();
				// Sizes come back as whatever numeric type the server chose; a missing size shows
				// as -1, and a missing empty flag counts as not empty.
				final Number size = d.get("sizeOnDisk", Number.class);
				databases.add(new DatabaseEntry(d.getString("name"),
						size == null ? -1 : size.longValue(),
						Boolean.TRUE.equals(d.getBoolean("empty"))));
			}
		} catch (final MongoCommandException refused) {
			// Only an authorization refusal with a default database to show is absorbed; any other
			// error reaches the caller.
			if (defaultDatabase == null || refused.getErrorCode() != UNAUTHORIZED) {
				throw refused;
			}
			// not allowed to list: fall through and show the default database alone
		}
		// the database named in the connection is always listed, even when listDatabases leaves it out
		if (defaultDatabase != null && databases.stream().noneMatch(d -> d.name().equals(defaultDatabase))) {
			// Added with size -1 and empty false, since nothing is known about it.
			databases.add(new DatabaseEntry(defaultDatabase, -1, false));
		}
		return databases;
	}

	@Override
	public List<CollectionEntry> collections(final String database) {
		final MongoDatabase db = client.getDatabase(database);
		final List<CollectionEntry> collections = new ArrayList<>();
		try {
			final MongoCursor<Document> cursor = db.listCollections().iterator();
			while (cursor.hasNext()) {
				final Document d = cursor.next();
				// system.* collections are hidden
				if (isSystem(d.getString("name"))) {
					continue;
				}
				// A missing options document becomes an empty one, so timeField() and capped() on
				// the entry have something to read.
				final Document options = d.get("options", Document.class);
				collections.add(new CollectionEntry(d.getString("name"),
						CollectionKind.of(d.getString("type")), options == null ? new Document() : options));
			}
		} catch (final MongoCommandException refused) {
			// without permission for listCollections, fall back to the names the user is authorized for
			if (refused.getErrorCode() != UNAUTHORIZED) {
				throw refused;
			}
			// Entries built from bare names have no type or options, so they count as plain
			// collections.
			final MongoCursor<String> names = db.listCollectionNames().authorizedCollections(true).iterator();
			while (names.hasNext()) {
				final String name = names.next();
				if (!isSystem(name)) {
					collections.add(new CollectionEntry(name, CollectionKind.COLLECTION, new Document()));
				}
			}
		}
		return collections;
	}

	/** system.* collections are hidden, whichever way the permission question went. */
	static boolean isSystem(final String name) {
		// A null name is treated as a system name and skipped.
		return name == null || name.startsWith("system.");
	}

	@Override
	public long estimatedCount(final String database, final String collection) {
		try {
			// Any failure, not just a slow one, gives -1, which the interface documents as
			// unreadable.
			return client.getDatabase(database).getCollection(collection).estimatedDocumentCount();
		} catch (final RuntimeException tooSlow) {
			// best-effort: a missing count beats a failed load
			return -1;
		}
	}

	@Override
	public long count(final String database, final String collection, final Bson filter) {
		// A null filter becomes an empty document, which matches every document.
		return client.getDatabase(database).getCollection(collection)
				.countDocuments(filter == null ? new Document() : filter,
						new CountOptions().maxTime(MAX_TIME_SECONDS, TimeUnit.SECONDS));
	}

	@Override
	public List<Document> find(final String database, final String collection, final Bson filter,
			final Bson projection, final Bson sort, final int skip, final int limit) {
		// The limit is always set; the driver treats 0 as no limit.
		final FindIterable<Document> find = client.getDatabase(database).getCollection(collection)
				.find(filter == null ? new Document() : filter)
				.maxTime(MAX_TIME_SECONDS, TimeUnit.SECONDS)
				.limit(limit);
		if (projection != null) {
			find.projection(projection);
		}
		if (sort != null) {
			find.sort(sort);
		}
		// A zero or negative skip is left out.
		if (skip > 0) {
			find.skip(skip);
		}
		return find.into(new ArrayList<>());
	}

	@Override
	public List<Document> aggregate(final String database, final String collection,
			final List<? extends Bson> pipeline, final int limit) {
		final List<Document> results = new ArrayList<>();
		// Try-with-resources closes the cursor, releasing it on the server when reading stops
		// before the results run out.
		try (MongoCursor<Document> cursor = client.getDatabase(database).getCollection(collection)
				.aggregate(pipeline)
				.maxTime(MAX_TIME_SECONDS, TimeUnit.SECONDS)
				// batches no larger than needed; reading stops once the limit is reached
				.batchSize(Math.min(limit, 1000))
				.iterator()) {
			// With a limit of 0 nothing is read and the list is empty.
			while (results.size() < limit && cursor.hasNext()) {
				results.add(cursor.next());
			}
		}
		return results;
	}

	@Override
	public List<Document> indexes(final String database, final String collection) {
		return client.getDatabase(database).getCollection(collection).listIndexes().into(new ArrayList<>());
	}

	@Override
	public Document command(final String database, final Bson command) {
		return client.getDatabase(database).runCommand(command);
	}

	@Override
	public String defaultDatabase() {
		return defaultDatabase;
	}

	@Override
	public void close() {
		// The client closes before the tunnel its traffic may run through, and finally closes the
		// tunnel even if the client's close throws.
		try {
			client.close();
		} finally {
			if (tunnel != null) {
				tunnel.close();
			}
		}
	}
}
