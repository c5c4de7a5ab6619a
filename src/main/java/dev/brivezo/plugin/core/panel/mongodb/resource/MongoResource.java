package dev.brivezo.plugin.core.panel.mongodb.resource;

import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.plugin.core.panel.mongodb.client.MongoSession;
import dev.brivezo.plugin.core.panel.mongodb.connection.MongoConnectionProfile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A single entry in the MongoDB explorer tree.
 *
 * <p>uuid + fullPath are the navigation primitives: uuid is the stable key, fullPath the
 * human-readable lineage. {@code ".."} parent rows are synthesised by {@link #parentEntry}.
 *
 * <p>Documents are presented as files: the uuid ends in {@code /docs/<idText>} (the raw id text) and
 * the file name comes from {@link #docFileName}. The document body is the in-memory {@code content}
 * (its JSON text), and the document timestamp is published under the {@code "Timestamp"} metadata
 * key.
 *
 * <p>{@link #connection(MongoConnectionProfile)} carries only the profile id, name and display
 * target, no credentials.
 */
public final class MongoResource extends BrivezoResource {

	private static final long serialVersionUID = 1L;

	private static final String SCHEME = "mongodb-explorer://";

	private final ResourceKind kind;
	private String profileId;
	private String database;
	private String collection;

	/** UTF-8 body for {@link ResourceKind#FILE} and {@link ResourceKind#DOC} resources; null for containers. */
	private byte[] content;

	/**
	 * The collection-list entry for {@link ResourceKind#COLLECTION} resources; null for other
	 * resources and for collections created without a listing entry.
	 */
	private transient MongoSession.CollectionEntry collectionEntry;

	private MongoResource(ResourceKind kind) {
		// The base class receives null here, and every factory below sets uuid, path and name
		// itself.
		super(null);
		this.kind = kind;
	}

	public ResourceKind getKind() {
		return kind;
	}

	public String getProfileId() {
		return profileId;
	}

	public String getDatabase() {
		return database;
	}

	public String getCollection() {
		return collection;
	}

	/**
	 * The collection-list entry of a {@link ResourceKind#COLLECTION} resource, or null when unknown.
	 */
	public MongoSession.CollectionEntry getCollectionEntry() {
		return collectionEntry;
	}

	/**
	 * JSON text body for {@link ResourceKind#FILE} and {@link ResourceKind#DOC} resources, or null
	 * for containers.
	 */
	public String getText() {
		return content == null ? null : new String(content, StandardCharsets.UTF_8);
	}

	/**
	 * Serves an in-memory body from {@link #content}; resources without a body defer to the default.
	 */
	@Override
	public java.io.InputStream openInputStream(java.nio.file.OpenOption... options) throws Exception {
		// Containers have no body, so they fall back to the base class stream. Each call on a file
		// returns a fresh stream over the same bytes.
		if (content == null) {
			return super.openInputStream(options);
		}
		return new java.io.ByteArrayInputStream(content);
	}

	public static MongoResource explorerRoot() {
		MongoResource r = new MongoResource(ResourceKind.EXPLORER_ROOT);
		r.setUuid(SCHEME);
		r.setFullPath(SCHEME);
		r.setName("MongoDB Explorer");
		r.setFolder(true);
		return r;
	}

	public static MongoResource connection(MongoConnectionProfile profile) {
		MongoResource r = new MongoResource(ResourceKind.CONNECTION);
		r.profileId = profile.getId();
		r.setUuid(SCHEME + profile.getId());
		r.setFullPath(profile.getName());
		r.setName(profile.getName());
		r.setFolder(true);
		r.getMetadata().put("Name", profile.getName());
		r.getMetadata().put("Hosts", profile.getDisplayTarget());
		return r;
	}

	public static MongoResource database(String profileId, MongoSession.DatabaseEntry entry) {
		MongoResource r = database(profileId, entry.name());
		// A negative sizeOnDisk means the size is unknown. In that case the length and the Size
		// metadata are left unset.
		if (entry.sizeOnDisk() >= 0) {
			r.setLength(entry.sizeOnDisk());
			r.getMetadata().put("Size", humanSize(entry.sizeOnDisk()));
		}
		return r;
	}

	public static MongoResource database(String profileId, String name) {
		MongoResource r = new MongoResource(ResourceKind.DATABASE);
		r.profileId = profileId;
		r.database = name;
		r.setUuid(SCHEME + profileId + "/" + name);
		r.setFullPath(name);
		r.setName(name);
		r.setFolder(true);
		r.getMetadata().put("Name", name);
		return r;
	}

	/**
	 * A collection node from its collection-list entry, with {@code Type}/{@code Docs} metadata.
	 * {@code docs} is the document count, or negative when unknown (shown as empty).
	 */
	public static MongoResource collection(String profileId, String database,
			MongoSession.CollectionEntry entry, long docs) {
		MongoResource r = collection(profileId, database, entry.name(), entry);
		r.getMetadata().put("Type", entry.kind().label());
		// A negative docs count leaves the column empty. Otherwise the count is grouped with
		// Locale.ROOT, so 1234567 becomes "1,234,567" on every system locale.
		r.getMetadata().put("Docs", docs < 0 ? "" : String.format(Locale.ROOT, "%,d", docs));
		return r;
	}

	public static MongoResource collection(String profileId, String database, String name,
			MongoSession.CollectionEntry entry) {
		MongoResource r = new MongoResource(ResourceKind.COLLECTION);
		r.profileId = profileId;
		r.database = database;
		r.collection = name;
		r.collectionEntry = entry;
		r.setUuid(SCHEME + profileId + "/" + database + "/" + name);
		r.setFullPath(database + "/" + name);
		r.setName(name);
		r.setFolder(true);
		r.getMetadata().put("Name", name);
		return r;
	}

	public static MongoResource docs(String profileId, String database, String collection) {
		MongoResource r = new MongoResource(ResourceKind.DOCS);
		r.profileId = profileId;
		r.database = database;
		r.collection = collection;
		r.setUuid(SCHEME + profileId + "/" + database + "/" + collection + "/docs");
		r.setFullPath(database + "/" + collection + "/docs");
		r.setName("docs");
		r.setFolder(true);
		r.getMetadata().put("Name", "docs");
		return r;
	}

	/**
	 * A virtual file with in-memory text, placed under the collection or, when {@code collection} is
	 * null, directly under the database.
	 */
	public static MongoResource file(String profileId, String database, String collection,
			String fileName, String text) {
		MongoResource r = new MongoResource(ResourceKind.FILE);
		r.profileId = profileId;
		r.database = database;
		r.collection = collection;
		// The text must not be null; null text throws a NullPointerException here.
		r.content = text.getBytes(StandardCharsets.UTF_8);
		// A null collection places the file directly under the database, both in the uuid and in
		// the path.
		String folder = collection == null ? database : database + "/" + collection;
		r.setUuid(SCHEME + profileId + "/" + folder + "/" + fileName);
		r.setFullPath(folder + "/" + fileName);
		r.setName(fileName);
		r.setFolder(false);
		r.setLength(r.content.length);
		r.getMetadata().put("Name", fileName);
		r.getMetadata().put("Size", humanSize(r.content.length));
		return r;
	}

	/**
	 * A document file: content is the JSON text, metadata carries the Name/Size columns and the
	 * {@code "Timestamp"} key (empty when {@code timestamp} is null). The uuid's final segment is the
	 * raw id text ({@code idText}); the path uses {@code fileName}.
	 */
	public static MongoResource doc(String profileId, String database, String collection,
			String idText, String json, String timestamp, String fileName) {
		MongoResource r = new MongoResource(ResourceKind.DOC);
		r.profileId = profileId;
		r.database = database;
		r.collection = collection;
		r.content = json.getBytes(StandardCharsets.UTF_8);
		// The uuid keeps the raw idText while the path uses the sanitised fileName. A lookup by
		// uuid therefore needs the exact id text, and two documents must not share the same
		// idText.
		r.setUuid(SCHEME + profileId + "/" + database + "/" + collection + "/docs/" + idText);
		r.setFullPath(database + "/" + collection + "/docs/" + fileName);
		r.setName(fileName);
		r.setFolder(false);
		r.setLength(r.content.length);
		r.getMetadata().put("Name", fileName);
		r.getMetadata().put("Size", humanSize(r.content.length));
		r.getMetadata().put("Timestamp", timestamp == null ? "" : timestamp);
		return r;
	}

	public static MongoResource limitMarker(String profileId, String database, String collection,
			String text) {
		MongoResource r = new MongoResource(ResourceKind.LIMIT_MARKER);
		r.profileId = profileId;
		r.database = database;
		r.collection = collection;
		// "#limit" sits in the same docs/ namespace as document ids. A document whose id text is
		// exactly "#limit" would collide with this marker's uuid.
		r.setUuid(SCHEME + profileId + "/" + database + "/" + collection + "/docs/#limit");
		// An empty path and setReadable(false) keep the marker as a display-only row that has
		// nowhere to navigate.
		r.setFullPath("");
		r.setName(text);
		r.setFolder(false);
		r.setReadable(false);
		r.getMetadata().put("Name", text);
		return r;
	}

	/** Clone of the current dir resource with name {@code ".."}; host navigation uses its lineage. */
	public static MongoResource parentEntry(MongoResource parent) {
		// The clone keeps the parent's kind, uuid and path, so opening ".." lands on the parent
		// directory itself. collectionEntry is copied too, which keeps COLLECTION-specific
		// behaviour working on the clone.
		MongoResource r = new MongoResource(parent.kind);
		r.profileId = parent.profileId;
		r.database = parent.database;
		r.collection = parent.collection;
		r.collectionEntry = parent.collectionEntry;
		r.setUuid(parent.getUuid());
		r.setFullPath(parent.getFullPath());
		r.setName("..");
		r.setFolder(true);
		return r;
	}

	/** Longest id text (without ".json") used as a document file name without a hash; see {@link #docFileName}. */
	static final int MAX_NAME_CHARS = 120;

	private static final java.util.regex.Pattern UNSAFE = java.util.regex.Pattern.compile(
			"[\\\\/:*?\"<>|\\p{Cntrl}]"); // Windows-forbidden / control chars → '_'

	private static final java.util.regex.Pattern RESERVED = java.util.regex.Pattern.compile(
			"(?i)(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9])(\\..*)?");

	/**
	 * Windows-safe file name for a document id text:
	 *
	 * <ul>
	 * <li>a safe id → the id itself plus {@code .json};</li>
	 * <li>an id containing unsafe chars, blank, ending in a dot or space, a Windows reserved name
	 *     ({@code CON}, {@code NUL}, …) or longer than {@link #MAX_NAME_CHARS} → the sanitized id
	 *     (unsafe chars → {@code _}, truncated, stripped) + {@code ~} + the first 8 hex chars of the
	 *     SHA-256 of the id + {@code .json}.</li>
	 * </ul>
	 *
	 * The result is deterministic for a given id.
	 */
	public static String docFileName(String idText) {
		String text = idText == null ? "" : idText;
		// Every character that Windows rejects or that is a control character becomes '_'. If
		// anything is replaced, the name below no longer matches the id, so the name is routed
		// into the hashed branch.
		String safe = UNSAFE.matcher(text).replaceAll("_");
		// Each condition that fails sends the id into the hashed branch, so the name still maps
		// back to one id. For example, "a/b" and "a_b" would both sanitise to "a_b", but only the
		// literal "a_b" keeps that bare name.
		boolean valid = safe.equals(text)
				&& !safe.isBlank()
				&& !safe.endsWith(".") && !safe.endsWith(" ")
				&& !RESERVED.matcher(safe).matches()
				&& safe.length() <= MAX_NAME_CHARS;
		if (valid) {
			return safe + ".json";
		}
		// The cut keeps at most MAX_NAME_CHARS characters of the sanitised text. The "~", the 8
		// hash characters and ".json" come on top, so a name can reach 120 + 14 characters.
		String base = safe.length() > MAX_NAME_CHARS ? safe.substring(0, MAX_NAME_CHARS) : safe;
		// The hash is taken from the raw id text, not the sanitised one. Ids that sanitise or
		// truncate to the same prefix therefore still differ by their 8-hex suffix. The strip()
		// also removes the trailing spaces that truncation can leave.
		return base.strip() + "~" + shortHash(text) + ".json";
	}

	/**
	 * Variant of {@link #docFileName(String)} that appends {@code ~} and the short hash of
	 * {@code typedId} before the {@code .json} suffix, so distinct typed ids get distinct names.
	 */
	public static String docFileName(String idText, String typedId) {
		String plain = docFileName(idText);
		// This relies on docFileName(String) always ending in ".json", which both of its return
		// paths guarantee. For example, "abc.json" becomes "abc~<hash of typedId>.json".
		return plain.substring(0, plain.length() - ".json".length())
				+ "~" + shortHash(typedId) + ".json";
	}

	private static String shortHash(String text) {
		try {
			byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
					.digest(text.getBytes(StandardCharsets.UTF_8));
			// Bytes 0 to 3 of the digest give 8 lowercase hex characters.
			return java.util.HexFormat.of().formatHex(digest, 0, 4); // first 8 hex chars
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e); // SHA-256 is mandatory per the JRE spec
		}
	}

	public static String humanSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB", "PB" };
		double value = bytes;
		int unit = -1;
		// The loop starts at unit -1 and always runs at least once, because bytes is at least 1024
		// here. It stops at PB, so larger values stay in PB. For example, 1536 gives 1.5 KB, and
		// 1048576 gives 1.0 MB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
	}
}
