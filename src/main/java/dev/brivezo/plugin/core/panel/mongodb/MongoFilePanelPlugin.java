package dev.brivezo.plugin.core.panel.mongodb;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.QuickViewBrivezoPlugin;
import dev.brivezo.plugin.core.panel.mongodb.actions.MongoActions;
import dev.brivezo.plugin.core.panel.mongodb.client.ErrorText;
import dev.brivezo.plugin.core.panel.mongodb.client.ExtJson;
import dev.brivezo.plugin.core.panel.mongodb.client.MongoSession;
import dev.brivezo.plugin.core.panel.mongodb.collection.CollectionFiles;
import dev.brivezo.plugin.core.panel.mongodb.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.mongodb.connection.ConnectionRegistry;
import dev.brivezo.plugin.core.panel.mongodb.connection.CredentialStore;
import dev.brivezo.plugin.core.panel.mongodb.connection.MongoConnectionProfile;
import dev.brivezo.plugin.core.panel.mongodb.connection.MongoConnector;
import dev.brivezo.plugin.core.panel.mongodb.connection.ProxyType;
import dev.brivezo.plugin.core.panel.mongodb.panel.ConnectionEditorDialog;
import dev.brivezo.plugin.core.panel.mongodb.resource.MongoResource;
import dev.brivezo.plugin.core.panel.mongodb.resource.ResourceKind;
import dev.brivezo.plugin.core.panel.mongodb.transfer.MongoTransfer;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * MongoDB Explorer panel. Every {@code MongoResource} carries its full virtual path; the plugin
 * remembers the last listed one as the current location.
 *
 * <pre>
 * connection -> db -> collection -> DOCS -> DOC
 * </pre>
 */
@Slf4j
public final class MongoFilePanelPlugin implements FilePanelBrivezoPlugin {

    /** The DOCS folder stops listing here. */
    static final int DOC_CAP = 500;
    /** Databases with up to this many collections get an estimated document count per collection. */
    static final int COUNT_LIMIT = 200;

    // ---------------------------------------------------------- action types / keys ---

    private static final String ActionNewConnection = "mongodb.newConnection";
    private static final String ActionEditConnection = "mongodb.editConnection";
    private static final String ActionDeleteConnection = "mongodb.deleteConnection";
    private static final String ActionDisconnect = "mongodb.disconnect";
    private static final String ActionCopy = "filepanel.copy";
    private static final String ActionAcceptCopy = "accept.copy";

    /** Sort menu entries send {@code filepanel.sort:<criterion>[:<column>]}. */
    private static final String SortEventPrefix = "filepanel.sort:";

    /** Thrown when the user cancels a password prompt - aborts the open without an error dialog. */
    private static final class ConnectCancelled extends Exception {

        private static final long serialVersionUID = 1L;

        ConnectCancelled() {
            // Used purely as control flow: no cause, no suppression, no stack trace.
            super("cancelled", null, false, false);
        }
    }

    // ----------------------------------------------------------------- state ---

    private final String uuid = UUID.randomUUID().toString();

    /** Builds sessions; {@code null} uses the registry's default. */
    private final ConnectionRegistry.SessionFactory sessionFactory;

    private BrivezoPluginContext context;
    private ConnectionProfileStore profileStore;
    private CredentialStore credentialStore;
    private ConnectionRegistry connectionRegistry;
    private MongoActions actions;
    private MongoTransfer transfer;

    private volatile boolean focused;

    /** Where the panel currently is - what the menus and the location bar read. */
    private volatile MongoResource currentResource;

    /** Uses the registry's default session factory. */
    public MongoFilePanelPlugin() {
        this(null);
    }

    /** Injects a session factory, e.g. a fake one. */
    MongoFilePanelPlugin(ConnectionRegistry.SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    // ------------------------------------------------------------- lifecycle ---

    @Override
    public void preinit(BrivezoPluginContext context) {
        Messages.use(context.getLocale());
        this.context = context;
        profileStore = new ConnectionProfileStore(context.getSettings());
        credentialStore = new CredentialStore(context.getCredentialStore());
        // Without an injected factory the registry builds its default sessions.
        connectionRegistry = sessionFactory == null
            ? new ConnectionRegistry()
            : new ConnectionRegistry(sessionFactory);
        // Actions connect through the same prompting path as listings, so they share its
        // per-profile lock and remembered secrets.
        actions = new MongoActions(profileStore, this::actionSession, connectionRegistry::disconnect);
        transfer = new MongoTransfer(profileStore, credentialStore);
        currentResource = MongoResource.explorerRoot();
        log.info("MongoDB Explorer panel plugin loaded");
    }

    @Override
    public void init() {
        // Nothing eager: connections open lazily when a connection is first entered.
    }

    @Override
    public void unload() {
        connectionRegistry.disconnectAll();
        log.info("MongoDB Explorer panel plugin unloaded");
    }

    @Override
    public BrivezoPluginContext getContext() {
        return context;
    }

    @Override
    public String uuid() {
        return uuid;
    }

    @Override
    public boolean onFocusGained() {
        focused = true;
        return true;
    }

    @Override
    public void onFocusLost() {
        focused = false;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public void closeResource() {
        // Nothing: the panel location is plain data, not an open handle.
    }

    // -------------------------------------------------------- resource surface ---

    @Override
    public BrivezoResource getCurrentResource() {
        return currentResource;
    }

    @Override
    public boolean supports(BrivezoResource resource) {
        return resource instanceof MongoResource;
    }

    @Override
    public FilePanelBrivezoPlugin.MenuItemsHolder getPluginMenuItems() {
        FilePanelBrivezoPlugin.MenuItem item = new FilePanelBrivezoPlugin.MenuItem();
        item.setText("MongoDB Explorer");
        item.setPath(MongoResource.explorerRoot());
        item.setUuid("dev.brivezo.plugin.core.panel.mongodb:explorer");

        FilePanelBrivezoPlugin.MenuItemsHolder holder = new FilePanelBrivezoPlugin.MenuItemsHolder();
        holder.setTitle("MongoDB");
        holder.setMenuItems(List.of(item));
        return holder;
    }

    @Override
    public FilePanelBrivezoPlugin.BrivezoResourceData openResource(BrivezoResource resourceToOpen,
            AtomicBoolean cancelled) {
        return openResource(resourceToOpen, cancelled, null);
    }

    /**
     * Builds the listing, emitting each row into {@code sink} as it is produced so slow children
     * appear one by one.
     */
    @Override
    public FilePanelBrivezoPlugin.BrivezoResourceData openResource(BrivezoResource resourceToOpen,
            AtomicBoolean cancelled, FilePanelBrivezoPlugin.EntrySink sink) {
        if (!(resourceToOpen instanceof MongoResource res)) {
            return null;
        }
        try {
            return switch (res.getKind()) {
                case EXPLORER_ROOT -> listConnections(sink);
                case CONNECTION -> listDatabases(res, sink);
                case DATABASE -> listCollections(res, cancelled, sink);
                case COLLECTION -> listCollectionFolder(res, cancelled, sink);
                case DOCS -> listDocs(res, sink);
                // Leaves and the limit marker return null, which the platform reads as not
                // openable, unlike the empty listing returned on errors.
                case FILE, DOC, LIMIT_MARKER -> null; // not listable
            };
        } catch (ConnectCancelled cancelledByUser) {
            // Cancelled at the password prompt: an empty listing, no error.
            return new FilePanelBrivezoPlugin.BrivezoResourceData();
        } catch (Exception e) {
            log.error("Failed to open MongoDB resource {}: {}", res.getFullPath(), e.getMessage(), e);
            // Only an authentication failure drops the cached session, so the next open prompts
            // again or reloads the stored password; other errors keep it.
            if (ErrorText.isAuthenticationFailure(e) && res.getProfileId() != null) {
                // A cached session may hold a password that expired or was rotated.
                connectionRegistry.disconnect(res.getProfileId());
            }
            showErrorDialog(Messages.tr("panel.title"),
                Messages.tr("error.open", res.getName(), ErrorText.describe(e)));
            return new FilePanelBrivezoPlugin.BrivezoResourceData();
        }
    }

    /** A fresh listing with its column headers already set. */
    private static FilePanelBrivezoPlugin.BrivezoResourceData listing(
            List<String> columns, FilePanelBrivezoPlugin.EntrySink sink) {
        FilePanelBrivezoPlugin.BrivezoResourceData data = new FilePanelBrivezoPlugin.BrivezoResourceData();
        data.getColumnNames().addAll(columns);
        if (sink != null) {
            sink.columns(columns);
        }
        return data;
    }

    /** Adds {@code entry} to the listing and streams it into the sink. */
    private static void add(FilePanelBrivezoPlugin.BrivezoResourceData data,
            FilePanelBrivezoPlugin.EntrySink sink, BrivezoResource entry) {
        data.getEntries().add(entry);
        if (sink != null) {
            sink.add(entry);
        }
    }

    // ------------------------------------------------------------- listings ---

    /** Lists the saved connections, marking those with a live session. */
    private FilePanelBrivezoPlugin.BrivezoResourceData listConnections(FilePanelBrivezoPlugin.EntrySink sink) {
        // Each listing records its resource as current before fetching, so menus and the location
        // bar follow even if the fetch then fails.
        currentResource = MongoResource.explorerRoot();
        FilePanelBrivezoPlugin.BrivezoResourceData data = listing(List.of("Name", "Status", "Hosts"), sink);
        for (MongoConnectionProfile profile : profileStore.loadAll()) {
            MongoResource entry = MongoResource.connection(profile);
            entry.getMetadata().put("Status",
                connectionRegistry.isConnected(profile.getId()) ? Messages.tr("status.connected") : "");
            add(data, sink, entry);
        }
        return data;
    }

    private FilePanelBrivezoPlugin.BrivezoResourceData listDatabases(MongoResource connectionRes,
            FilePanelBrivezoPlugin.EntrySink sink) throws Exception {
        currentResource = connectionRes;
        String profileId = connectionRes.getProfileId();
        // A profile deleted while its row was still shown yields an empty listing instead of a
        // connect error.
        if (profileStore.findById(profileId) == null) {
            return new FilePanelBrivezoPlugin.BrivezoResourceData();
        }
        MongoSession session = ensureConnected(profileId);

        FilePanelBrivezoPlugin.BrivezoResourceData data = listing(List.of("Name", "Size"), sink);
        add(data, sink, MongoResource.parentEntry(MongoResource.explorerRoot()));
        for (MongoSession.DatabaseEntry entry : session.databases()) {
            add(data, sink, MongoResource.database(profileId, entry));
        }
        return data;
    }

    private FilePanelBrivezoPlugin.BrivezoResourceData listCollections(MongoResource databaseRes,
            AtomicBoolean cancelled, FilePanelBrivezoPlugin.EntrySink sink) throws Exception {
        currentResource = databaseRes;
        String profileId = databaseRes.getProfileId();
        String database = databaseRes.getDatabase();
        MongoSession session = ensureConnected(profileId);

        FilePanelBrivezoPlugin.BrivezoResourceData data = listing(List.of("Name", "Type", "Docs", "Size"), sink);
        MongoConnectionProfile profile = profileStore.findById(profileId);
        // Without a profile no parent row is added; connectOnce would already have thrown in that
        // case unless a session was cached.
        if (profile != null) {
            add(data, sink, MongoResource.parentEntry(MongoResource.connection(profile)));
        }

        List<MongoSession.CollectionEntry> collections = new ArrayList<>(session.collections(database));
        // Sorted case-insensitively so the row order is stable regardless of the server's return
        // order.
        collections.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        boolean count = collections.size() <= COUNT_LIMIT;

        for (MongoSession.CollectionEntry entry : collections) {
            // Counting stops once the user cancels; remaining rows get -1, an unknown count, and
            // the listing still completes. Databases above COUNT_LIMIT collections skip counting
            // entirely to avoid one round trip each.
            long docs = count && entry.kind() != MongoSession.CollectionKind.VIEW && !isCancelled(cancelled)
                ? session.estimatedCount(database, entry.name())
                : -1L;
            add(data, sink, MongoResource.collection(profileId, database, entry, docs));
        }
        // Virtual files describing the database as a whole.
        for (CollectionFiles.VirtualFile file : CollectionFiles.buildForDatabase(session, database)) {
            // A null collection marks these files as belonging to the database.
            add(data, sink, MongoResource.file(profileId, database, null, file.name(), file.content()));
        }
        return data;
    }

    private FilePanelBrivezoPlugin.BrivezoResourceData listCollectionFolder(MongoResource collectionRes,
            AtomicBoolean cancelled, FilePanelBrivezoPlugin.EntrySink sink) throws Exception {
        currentResource = collectionRes;
        String profileId = collectionRes.getProfileId();
        String database = collectionRes.getDatabase();
        MongoSession session = ensureConnected(profileId);
        MongoSession.CollectionEntry entry = collectionEntry(session, collectionRes);

        FilePanelBrivezoPlugin.BrivezoResourceData data = listing(List.of("Name", "Size"), sink);
        add(data, sink, MongoResource.parentEntry(MongoResource.database(profileId, database)));
        add(data, sink, MongoResource.docs(profileId, database, entry.name()));
        for (CollectionFiles.VirtualFile file : CollectionFiles.build(session, database, entry, cancelled)) {
            add(data, sink, MongoResource.file(profileId, database, entry.name(), file.name(), file.content()));
        }
        return data;
    }

    /** Prefers the entry the listing already carries: no round trip per open. */
    private static MongoSession.CollectionEntry collectionEntry(MongoSession session, MongoResource res) {
        if (res.getCollectionEntry() != null) {
            return res.getCollectionEntry();
        }
        for (MongoSession.CollectionEntry e : session.collections(res.getDatabase())) {
            if (e.name().equals(res.getCollection())) {
                return e;
            }
        }
        // Fallback for a collection not in the server listing: treat it as a plain collection with
        // empty options, so newestFirst sorts by _id.
        return new MongoSession.CollectionEntry(
            res.getCollection(), MongoSession.CollectionKind.COLLECTION, new Document());
    }

    private FilePanelBrivezoPlugin.BrivezoResourceData listDocs(MongoResource docsRes,
            FilePanelBrivezoPlugin.EntrySink sink) throws Exception {
        currentResource = docsRes;
        String profileId = docsRes.getProfileId();
        String database = docsRes.getDatabase();
        String collection = docsRes.getCollection();
        MongoSession session = ensureConnected(profileId);
        // A collection resource with a null entry forces the lookup through the session, as the
        // DOCS resource carries no cached entry.
        MongoSession.CollectionEntry entry = collectionEntry(
            session, MongoResource.collection(profileId, database, collection, null));

        FilePanelBrivezoPlugin.BrivezoResourceData data = listing(List.of("Name", "Timestamp", "Size"), sink);
        add(data, sink, MongoResource.parentEntry(MongoResource.collection(profileId, database, collection, entry)));

        String timeField = entry.timeField();
        // Only the first DOC_CAP documents in newest-first order are fetched, never the whole
        // collection.
        List<Document> documents = session.find(
            database, collection, null, null, newestFirst(entry), 0, DOC_CAP);

        HashSet<String> names = new HashSet<>();
        for (Document document : documents) {
            Object id = document.get("_id");
            String idText = ExtJson.idText(id);
            String fileName = MongoResource.docFileName(idText);
            String typedId = ExtJson.typedId(id);
            // Names are compared in lower case so two ids differing only by case still count as a
            // clash, matching case-insensitive file systems on the other panel.
            if (!names.add(fileName.toLowerCase(Locale.ROOT))) {
                // Distinct ids can render to the same file name; the typed id tells them apart.
                fileName = MongoResource.docFileName(idText, typedId);
                // The disambiguated name is recorded too, so a later document whose plain name
                // equals it is also renamed.
                names.add(fileName.toLowerCase(Locale.ROOT));
            }
            add(data, sink, MongoResource.doc(profileId, database, collection, typedId,
                ExtJson.pretty(document) + "\n", timestamp(document, id, timeField), fileName));
        }

        // The listing hit the cap: a marker row says how much was left out.
        if (documents.size() >= DOC_CAP) {
            // Views have no estimated count, so -1 makes the comparison below false and picks the
            // "unknown" text.
            long total = entry.kind() == MongoSession.CollectionKind.VIEW
                ? -1L
                : session.estimatedCount(database, collection);
            String shown = String.valueOf(documents.size());
            // The text depends on the sort actually used: by time field, natural order for a view,
            // otherwise newest by _id or capped order. E.g. 500 shown of 12,345 with time field
            // "ts" gives the "newest by ts" text.
            String text = total > documents.size()
                ? timeField != null
                    ? Messages.tr("docs.limit.newest.by", shown, grouped(total), timeField)
                    : entry.kind() == MongoSession.CollectionKind.VIEW
                        ? Messages.tr("docs.limit.first", shown, grouped(total))
                        : Messages.tr("docs.limit.newest", shown, grouped(total))
                : Messages.tr("docs.limit.unknown", shown);
            add(data, sink, MongoResource.limitMarker(profileId, database, collection, text));
        }
        return data;
    }

    /** Newest documents come first: by the detected time field, else capped-natural, else _id. */
    static Bson newestFirst(MongoSession.CollectionEntry entry) {
        if (entry.timeField() != null) {
            // A sort of -1 is descending in MongoDB, so the newest values come first.
            return new Document(entry.timeField(), -1);
        }
        if (entry.capped()) {
            // $natural descending reads a capped collection in reverse insertion order, which
            // needs no index.
            return new Document("$natural", -1);
        }
        return new Document("_id", -1);
    }

    private static String grouped(long count) {
        return NumberFormat.getIntegerInstance(Messages.locale()).format(count);
    }

    /** The Timestamp column: the detected time field when there is one, else the ObjectId's. */
    static String timestamp(Document document, Object id, String timeField) {
        // The pattern match also rejects null and non-date values, so a document lacking the field
        // falls back to the ObjectId time.
        if (timeField != null && document.get(timeField) instanceof Date date) {
            return date.toInstant().toString();
        }
        if (id instanceof ObjectId objectId) {
            // An ObjectId embeds its creation time in seconds, so this column has second
            // precision; other id types leave it blank.
            return objectId.getDate().toInstant().toString();
        }
        return "";
    }

    private static boolean isCancelled(AtomicBoolean cancelled) {
        return cancelled != null && cancelled.get();
    }

    // -------------------------------------------------------- connecting ---

    /**
     * Returns the live session for {@code profileId}, opening it first when needed.
     *
     * <p>Serialised per profile so a burst of concurrent opens against one connection prompts for
     * the password once, not once per request.
     */
    private MongoSession ensureConnected(String profileId) throws Exception {
        MongoSession existing = connectionRegistry.get(profileId);
        if (existing != null) {
            return existing;
        }
        // Double-checked locking: the unlocked lookup above serves the common already-connected
        // case without contention, and connectOnce looks again under the lock because another
        // thread may have connected while this one waited.
        synchronized (connectionRegistry.lockFor(profileId)) {
            return connectOnce(profileId);
        }
    }

    private MongoSession connectOnce(String profileId) throws Exception {
        // This second lookup is what makes the lock worthwhile; without it every queued request
        // would prompt for the password and open its own session.
        MongoSession existing = connectionRegistry.get(profileId);
        if (existing != null) {
            return existing; // a queued request connected while this one was waiting
        }
        MongoConnectionProfile profile = profileStore.findById(profileId);
        if (profile == null) {
            throw new IllegalStateException("Unknown connection: " + profileId);
        }

        // A stored secret is used without asking; a typed one is saved only when Remember is ticked.
        String proxyKey = CredentialStore.proxyKey(profileId);
        // No proxy secret is loaded when the profile uses no proxy, so a leftover stored proxy
        // password cannot leak into a direct connection.
        String proxySecret = profile.getEffectiveProxyType() == ProxyType.NONE
            ? null
            : credentialStore.loadPassword(proxyKey);
        boolean rememberProxy = false;
        // A prompt returning null means cancel or headless; both abort the whole open through
        // ConnectCancelled instead of connecting without the secret.
        if (proxySecret == null && profile.needsProxySecret()) {
            SecretPrompt prompt = promptForSecret(profile.getEffectiveProxyType() == ProxyType.SSH
                ? Messages.tr("ssh.password.prompt", profile.getName(), profile.getProxyHost())
                : Messages.tr("proxy.password.prompt", profile.getName(), profile.getProxyHost()));
            if (prompt == null) {
                throw new ConnectCancelled();
            }
            proxySecret = prompt.secret();
            rememberProxy = prompt.remember();
        }

        String secret = profile.getEffectiveAuthType().takesSecret()
            ? credentialStore.loadPassword(profileId)
            : null;
        boolean remember = false;
        if (secret == null && profile.needsSecret()) {
            SecretPrompt prompt = promptForSecret(Messages.tr("secret.prompt", profile.getName()));
            if (prompt == null) {
                throw new ConnectCancelled();
            }
            secret = prompt.secret();
            remember = prompt.remember();
        }

        // The client certificate's password is only looked up when the profile has a certificate.
        String tlsSecret = profile.hasClientCertificate()
            ? credentialStore.loadPassword(CredentialStore.tlsKey(profileId))
            : null;
        // Secrets are handed over before anything is saved, so a password that fails to
        // authenticate never reaches the credential store.
        MongoSession session = connectionRegistry.connect(
            profile, new MongoConnector.Secrets(secret, tlsSecret, proxySecret));

        // Typed secrets are saved only once the connection has succeeded.
        if (remember && secret != null) {
            warnIfNotStored(credentialStore.savePassword(profileId, secret.toCharArray()));
        }
        if (rememberProxy && proxySecret != null) {
            warnIfNotStored(credentialStore.savePassword(proxyKey, proxySecret.toCharArray()));
        }
        return session;
    }

    /**
     * Connects for an action, prompting for any missing secret exactly as {@link #ensureConnected}
     * does. A cancelled prompt reads as "no session" and the action reports it.
     */
    private MongoSession actionSession(MongoConnectionProfile profile) throws Exception {
        try {
            return ensureConnected(profile.getId());
        } catch (ConnectCancelled e) {
            return null;
        }
    }

    // ---------------------------------------------------------- chrome text ---

    @Override
    public String getCurrentLocationDisplayText() {
        MongoResource r = currentResource;
        if (r == null || r.getKind() == ResourceKind.EXPLORER_ROOT) {
            return Messages.tr("panel.title");
        }
        String connection = connectionDisplayName(r.getProfileId());
        return switch (r.getKind()) {
            case CONNECTION -> connection;
            case DATABASE -> connection + " / " + r.getDatabase();
            case COLLECTION -> connection + " / " + r.getDatabase() + " / " + r.getCollection();
            case DOCS -> connection + " / " + r.getDatabase() + " / " + r.getCollection() + " / docs";
            default -> r.getFullPath();
        };
    }

    @Override
    public String getSelectionSummaryText(List<BrivezoResource> selectedResources) {
        if (selectedResources == null || selectedResources.isEmpty()) {
            return "";
        }
        return selectedResources.size() == 1
            ? Messages.tr("summary.items.one")
            : Messages.tr("summary.items.many", String.valueOf(selectedResources.size()));
    }

    private String connectionDisplayName(String profileId) {
        MongoConnectionProfile profile = profileStore.findById(profileId);
        // valueOf turns a null id into the text "null" instead of throwing.
        return profile != null ? profile.getName() : String.valueOf(profileId);
    }

    /** The focused entry when it is ours, else the folder the panel is in. */
    private MongoResource menuTarget(BrivezoResource resource) {
        // Focus on a foreign resource or none falls back to the panel's own location, so menus
        // still match the current folder.
        return resource instanceof MongoResource mongo ? mongo : currentResource;
    }

    private static boolean isConnectionFocused(BrivezoResource resource) {
        return resource instanceof MongoResource mongo && mongo.getKind() == ResourceKind.CONNECTION;
    }

    // --------------------------------------------------------- menu / context ---

    /** A sort menu entry whose action type is the sort event for the criterion and optional column. */
    private static BrivezoMenuResource sort(String label, String functionKey, String criterion, String columnLabel) {
        return new BrivezoMenuResource(label, functionKey,
            SortEventPrefix + criterion + (columnLabel == null ? "" : ":" + columnLabel));
    }

    /**
     * Sort by Name heads each sort menu; by Size is added everywhere except at the root, which has
     * no size column to sort on.
     */
    private void addSortItems(List<BrivezoMenuResource> items) {
        MongoResource here = currentResource;
        if (here == null) {
            return;
        }
        items.add(sort(Messages.tr("sort.name"), "Ctrl+F3", "name", "Name"));
        // The root listing has only Name, Status and Hosts columns, no Size.
        if (here.getKind() != ResourceKind.EXPLORER_ROOT) {
            items.add(sort(Messages.tr("sort.size"), "Ctrl+F6", "size", "Size"));
        }
        items.add(sort(Messages.tr("sort.unsort"), "Ctrl+F7", "unsorted", null));
        items.add(sort(Messages.tr("sort.dialog"), "Ctrl+F12", "dialog", null));
    }

    /** Sort entries, plus connection management or copy depending on where the panel is. */
    @Override
    public List<BrivezoMenuResource> menuItems(BrivezoResource resource) {
        ArrayList<BrivezoMenuResource> items = new ArrayList<>();
        addSortItems(items);
        MongoResource target = menuTarget(resource);
        if (target == null) {
            return items;
        }
        switch (target.getKind()) {
            case EXPLORER_ROOT, CONNECTION -> {
                items.add(new BrivezoMenuResource(Messages.tr("menu.new.connection"), "F7", ActionNewConnection));
                // At a connection, Edit and Delete are offered only when the row under the cursor
                // is itself a connection, not the parent row.
                if (isConnectionFocused(resource)) {
                    items.add(new BrivezoMenuResource(Messages.tr("menu.edit.connection"), "F4", ActionEditConnection));
                    items.add(new BrivezoMenuResource(Messages.tr("menu.delete.connection"), "F8", ActionDeleteConnection));
                }
            }
            case FILE, DOC -> {
                items.add(new BrivezoMenuResource(Messages.tr("menu.copy"), "F5", ActionCopy));
            }
            default -> { /* a folder offers nothing beyond sort */ }
        }
        return items;
    }

    @Override
    public List<BrivezoContextMenuItem> contextMenuItems(BrivezoResource focusedResource,
            List<BrivezoResource> selectedResources) {
        MongoResource target = menuTarget(focusedResource);
        if (target == null) {
            return List.of();
        }
        BrivezoContextMenuItem newConnection = BrivezoContextMenuItem.builder()
            .label(Messages.tr("context.new.connection"))
            .actionType(ActionNewConnection)
            .build();
        return switch (target.getKind()) {
            case EXPLORER_ROOT -> List.of(newConnection);
            case CONNECTION -> {
                // Edit, Delete and Disconnect only when the focused row is a connection.
                if (!isConnectionFocused(focusedResource)) {
                    yield List.of(newConnection);
                }
                // The cast holds because isConnectionFocused has just confirmed the focused row is
                // a connection resource.
                String profileId = ((MongoResource) focusedResource).getProfileId();
                yield List.of(
                    newConnection,
                    BrivezoContextMenuItem.builder()
                        .label(Messages.tr("context.edit.connection"))
                        .actionType(ActionEditConnection).build(),
                    BrivezoContextMenuItem.builder()
                        .label(Messages.tr("context.delete.connection"))
                        .actionType(ActionDeleteConnection)
                        .destructive(true).build(),
                    BrivezoContextMenuItem.separator(),
                    BrivezoContextMenuItem.builder()
                        .label(Messages.tr("context.disconnect"))
                        .actionType(ActionDisconnect)
                        .enabled(connectionRegistry.isConnected(profileId)).build());
            }
            default -> List.of();
        };
    }

    // ----------------------------------------------------------------- actions ---

    @Override
    public void act(BaseBrivezoPlugin other, String actionType, List<BrivezoResource> selectedResources,
            BrivezoResource focusedResource, Map<String, Object> data, BrivezoPluginCallback callback) {

        // Transfers and collection actions are handled by their own classes.
        if (MongoTransfer.handles(actionType)) {
            transfer.handle(actionType, data);
            return;
        }
        if (MongoActions.handles(actionType)) {
            actions.run(actionType, data, callback);
            return;
        }

        switch (actionType) {
            case ActionNewConnection -> handleNewConnection(data);
            case ActionEditConnection -> handleEditConnection(focusedResource, data);
            case ActionDeleteConnection -> handleDeleteConnection(focusedResource, selectedResources, data);
            case ActionDisconnect -> handleDisconnect(focusedResource, data);
            case ActionCopy -> handleCopy(other, selectedResources, focusedResource, data, callback);
            default -> { /* not ours */ }
        }
    }

    /** Forwards the copy to the other panel as {@code accept.copy}. */
    private void handleCopy(BaseBrivezoPlugin other, List<BrivezoResource> selectedResources,
            BrivezoResource focusedResource, Map<String, Object> data, BrivezoPluginCallback callback) {
        // Copying onto the same panel is ignored; the uuid is compared because only the identity
        // string is known here.
        if (other == null || other.uuid().equals(uuid)) {
            return;
        }
        // The Quick View pane is no copy destination.
        if (other instanceof QuickViewBrivezoPlugin) {
            return;
        }
        // The other panel receives a null sender, so its own copy handling cannot send the request
        // back here.
        other.act(null, ActionAcceptCopy, selectedResources, focusedResource, data, callback);
    }

    // ----------------------------------------------------- connection management ---

    /**
     * Test Connection handler for {@link ConnectionEditorDialog}. The typed values win; a blank one
     * resolves to whatever is stored, so an edit probes the same credentials a real open would.
     */
    private String testConnection(MongoConnectionProfile profile, MongoConnector.Secrets typed) throws Exception {
        String id = profile.getId();
        String main = typed.main();
        String tls = typed.tls();
        String proxy = typed.proxy();
        // A new profile has no id yet, so there is nothing stored to fall back on and only typed
        // values are used.
        if (id != null) {
            main = main != null ? main : credentialStore.loadPassword(id);
            tls = tls != null ? tls : credentialStore.loadPassword(CredentialStore.tlsKey(id));
            proxy = proxy != null ? proxy : credentialStore.loadPassword(CredentialStore.proxyKey(id));
        }
        // A throwaway session outside the registry: testing never replaces or disturbs a live
        // connection, and try-with-resources closes it.
        try (MongoSession session = connectionRegistry.open(profile, new MongoConnector.Secrets(main, tls, proxy))) {
            MongoSession.ServerInfo info = session.ping();
            return Messages.tr("editor.test.ok",
                info.version().isBlank() ? "?" : info.version(), info.topology());
        } catch (Exception e) {
            // The message is rewritten for the dialog while the original stays as the cause.
            throw new Exception(ErrorText.describe(e), e);
        }
    }

    private void handleNewConnection(Map<String, Object> data) {
        ConnectionEditorDialog.Result result =
            ConnectionEditorDialog.showNew(activeWindow(), this::testConnection);
        if (result == null) {
            return;
        }
        MongoConnectionProfile profile = profileStore.add(result.profile());
        storeSecrets(profile.getId(), result);
        putRefresh(data);
    }

    private void handleEditConnection(BrivezoResource focusedResource, Map<String, Object> data) {
        String profileId = connectionIdOf(focusedResource);
        MongoConnectionProfile existing = profileId == null ? null : profileStore.findById(profileId);
        if (existing == null) {
            return;
        }
        ConnectionEditorDialog.Result result = ConnectionEditorDialog.showEdit(
            activeWindow(), existing,
            new ConnectionEditorDialog.Stored(
                credentialStore.hasPassword(profileId),
                credentialStore.hasPassword(CredentialStore.tlsKey(profileId)),
                credentialStore.hasPassword(CredentialStore.proxyKey(profileId))),
            this::testConnection);
        if (result == null) {
            return;
        }
        // An open session was authenticated with the old settings; keeping it would make the edit
        // a no-op until somebody disconnects by hand.
        connectionRegistry.disconnect(profileId);
        profileStore.update(result.profile());
        storeSecrets(profileId, result);
        putRefresh(data);
    }

    /** Honours every Remember box: unticked forgets the stored secret, ticked saves a typed one. */
    private void storeSecrets(String profileId, ConnectionEditorDialog.Result result) {
        storeSecret(profileId, result.secret(), result.rememberSecret());
        storeSecret(CredentialStore.tlsKey(profileId), result.tlsSecret(), result.rememberTlsSecret());
        storeSecret(CredentialStore.proxyKey(profileId), result.proxySecret(), result.rememberProxySecret());
    }

    private void storeSecret(String key, String typed, boolean remember) {
        // An unticked Remember deletes even when nothing was typed, so unticking alone forgets a
        // stored secret; ticked with a blank field keeps it.
        if (!remember) {
            credentialStore.deletePassword(key);
        } else if (typed != null) {
            warnIfNotStored(credentialStore.savePassword(key, typed.toCharArray()));
        }
    }

    private void handleDeleteConnection(BrivezoResource focusedResource, List<BrivezoResource> selectedResources,
            Map<String, Object> data) {
        // The selection wins over the single row under the cursor.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        // Non-connection rows in the selection are ignored; the ordered set drops duplicate ids
        // and keeps the confirmation count exact.
        List<BrivezoResource> targets = selectedResources != null && !selectedResources.isEmpty()
            ? selectedResources
            : focusedResource != null ? List.of(focusedResource) : List.of();
        for (BrivezoResource r : targets) {
            if (r instanceof MongoResource mongo && mongo.getKind() == ResourceKind.CONNECTION) {
                ids.add(mongo.getProfileId());
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        int choice = JOptionPane.showConfirmDialog(activeWindow(),
            ids.size() == 1
                ? Messages.tr("delete.confirm.one")
                : Messages.tr("delete.confirm.many", String.valueOf(ids.size())),
            Messages.tr("delete.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        deleteConnections(ids);
        putRefresh(data);
    }

    /** Disconnects each connection, then removes its profile and its stored secrets. */
    void deleteConnections(Iterable<String> ids) {
        for (String id : ids) {
            // Disconnect comes first so no live session outlives its deleted profile and secrets.
            connectionRegistry.disconnect(id);
            profileStore.delete(id);
            credentialStore.deleteAll(id);
        }
    }

    private void handleDisconnect(BrivezoResource focusedResource, Map<String, Object> data) {
        String id = connectionIdOf(focusedResource);
        if (id != null) {
            connectionRegistry.disconnect(id);
            // Rebuild the list so its Status column loses the "connected" mark.
            putRefresh(data);
        }
    }

    private static String connectionIdOf(BrivezoResource resource) {
        return resource instanceof MongoResource mongo ? mongo.getProfileId() : null;
    }

    /**
     * Asks the platform to re-open the listing so it reflects the change. The data map may be
     * unmodifiable, so the write is guarded.
     */
    private static void putRefresh(Map<String, Object> data) {
        // Callers may pass no data map; then there is nowhere to request a refresh.
        if (data == null) {
            return;
        }
        try {
            data.put("result.refresh", Boolean.TRUE);
        } catch (UnsupportedOperationException ignored) {
            // Unmodifiable map: the change still happened, the listing just is not refreshed now.
        }
    }

    // -------------------------------------------------------- secret prompting ---

    /** A typed secret and the state of its Remember checkbox. */
    private record SecretPrompt(String secret, boolean remember) {
    }

    /**
     * Asks for a secret in a modal dialog shown on the event dispatch thread. Headless callers and
     * a cancelled dialog get {@code null}.
     */
    private SecretPrompt promptForSecret(String prompt) {
        if (GraphicsEnvironment.isHeadless()) {
            // With no display there is no one to ask; null makes the caller cancel as if the user
            // had.
            log.warn("Cannot ask without a display: {}", prompt);
            return null;
        }
        Supplier<SecretPrompt> ask = () -> {
            JPasswordField field = new JPasswordField(24);
            JCheckBox rememberBox = new JCheckBox(Messages.tr("secret.remember"), true);
            JPanel panel = new JPanel(new BorderLayout(6, 6));
            panel.add(new JLabel(prompt), BorderLayout.NORTH);
            panel.add(field, BorderLayout.CENTER);
            panel.add(rememberBox, BorderLayout.SOUTH);
            int choice = JOptionPane.showConfirmDialog(
                activeWindow(), panel, Messages.tr("secret.title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (choice != JOptionPane.OK_OPTION) {
                return null;
            }
            // getPassword returns a char array; it is turned into a String here because the
            // session and the store take Strings.
            String typed = new String(field.getPassword());
            // A blank answer is "no secret", not an empty-string password.
            return new SecretPrompt(typed.isBlank() ? null : typed, rememberBox.isSelected());
        };

        if (SwingUtilities.isEventDispatchThread()) {
            // Already on the EDT: invokeAndWait would fail here.
            return ask.get();
        }
        AtomicReference<SecretPrompt> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(ask.get()));
        } catch (Exception e) {
            return null;
        }
        return result.get();
    }

    /** Says, in plain words, that a credential did not reach disk after Remember was ticked. */
    private void warnIfNotStored(String failureReason) {
        if (failureReason != null) {
            showErrorDialog(Messages.tr("secret.not.stored.title"),
                Messages.tr("secret.not.stored", failureReason));
        }
    }

    /** Shows an error to the user - or to the log, when nobody is looking at a screen. */
    private void showErrorDialog(String title, String message) {
        if (GraphicsEnvironment.isHeadless()) {
            log.warn("{}: {}", title, message);
            return;
        }
        Runnable show = () -> JOptionPane.showMessageDialog(
            activeWindow(), message, title, JOptionPane.ERROR_MESSAGE);
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            // invokeLater rather than invokeAndWait so a worker thread reporting an error is not
            // blocked until the dialog is dismissed.
            SwingUtilities.invokeLater(show);
        }
    }

    private static Window activeWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }
}
