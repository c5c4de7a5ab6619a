package dev.brivezo.plugin.core.panel.mongodb.resource;

/** Role of a {@link MongoResource} in the explorer tree. */
public enum ResourceKind {
	/** Root of the explorer. */
	EXPLORER_ROOT,
	/** A saved connection (folder). */
	CONNECTION,
	/** A database (folder). */
	DATABASE,
	/** A collection (folder). */
	COLLECTION,
	/** Virtual {@code docs} folder of a collection. */
	DOCS,
	/** A virtual file with in-memory text. */
	FILE,
	/** A single document (file) with its JSON body. */
	DOC,
	/** Non-readable marker row at the end of a limited listing. */
	LIMIT_MARKER
}
