package dev.brivezo.plugin.core.panel.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.BrivezoResourceData;
import dev.brivezo.platform.plugin.QuickViewBrivezoPlugin;
import dev.brivezo.plugin.core.panel.mongodb.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.mongodb.connection.MongoConnectionProfile;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in as the host drives it, against an in-process MongoDB wire-protocol server. */
class MongoFilePanelPluginTest {

    private static final String NS = PluginIds.PLUGIN_ID;

    @TempDir
    Path dir;

    private MongoServer server;
    private String uri;
    private MongoClient client;
    private BrivezoSettings settings;
    private BrivezoCredentialStore secrets;
    private MongoFilePanelPlugin plugin;

    @BeforeEach
    void start() {
        server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        InetSocketAddress address = server.getLocalAddress();
        uri = "mongodb://127.0.0.1:" + address.getPort();
        client = MongoClients.create(uri);
        settings = new BrivezoSettings(dir.resolve("settings.properties"));
        secrets = new BrivezoCredentialStore();
        plugin = new MongoFilePanelPlugin();
        plugin.preinit(new BrivezoPluginContext(Locale.ENGLISH, settings, secrets));
        plugin.init();
    }

    @AfterEach
    void stop() {
        plugin.unload();
        client.close();
        server.shutdownNow();
    }

    // ------------------------------------------------------------------ helpers ---

    private Map<String, Object> act(String action, Map<String, Object> request) {
        Map<String, Object> data = new HashMap<>(request);
        plugin.act(null, action, List.of(), null, data, null);
        return data;
    }

    private Map<String, Object> transfer(String action, Map<String, Object> request) {
        Map<String, Object> data = new HashMap<>(request);
        data.put("transfer.protocol", 1);
        data.put("type", "connections");
        return act(action, data);
    }

    /** Adds a connection the way an import does, and returns its id. */
    private String addConnection(String id, Map<String, String> fields) {
        transfer("transfer.apply", Map.of("items", List.of(Map.of("newId", id, "fields", fields))));
        return id;
    }

    private String addConnection(String connectionString) {
        return addConnection("c1", Map.of("name", "Local", "connectionString", connectionString));
    }

    private BrivezoResourceData open(BrivezoResource resource) {
        return plugin.openResource(resource, new AtomicBoolean());
    }

    private static BrivezoResource row(BrivezoResourceData data, String name) {
        return data.getEntries().stream().filter(e -> e.getName().equals(name)).findFirst()
            .orElseThrow(() -> new AssertionError(name + " not in " + names(data)));
    }

    private static List<String> names(BrivezoResourceData data) {
        return data.getEntries().stream().map(BrivezoResource::getName).toList();
    }

    private static String text(BrivezoResource resource) throws Exception {
        return new String(resource.openInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private BrivezoResourceData root() {
        return open(plugin.getPluginMenuItems().getMenuItems().get(0).getPath());
    }

    private void insertShop() {
        MongoCollection<Document> orders = client.getDatabase("shop").getCollection("orders");
        orders.insertOne(new Document("_id", 1).append("item", "pen").append("qty", 5));
        orders.insertOne(new Document("_id", 2).append("item", "ink").append("qty", 1));
        orders.insertOne(new Document("_id", 3).append("item", "pad").append("qty", 9).append("tags", List.of("a", "b")));
        client.getDatabase("shop").getCollection("users").insertOne(new Document("name", "ann"));
    }

    // ------------------------------------------------------------------ jobs ---

    @Test
    void browsesFromConnectionsDownToADocument() throws Exception {
        insertShop();
        addConnection(uri);

        BrivezoResourceData connections = root();
        assertEquals(List.of("Name", "Status", "Hosts"), connections.getColumnNames());
        BrivezoResource connection = row(connections, "Local");
        assertEquals(uri, connection.getMetadata().get("Hosts"));
        assertEquals("", connection.getMetadata().get("Status"));

        BrivezoResourceData databases = open(connection);
        assertEquals("Local", plugin.getCurrentLocationDisplayText());
        assertTrue(names(databases).containsAll(List.of("..", "shop")), names(databases).toString());
        assertEquals("connected", row(root(), "Local").getMetadata().get("Status"));

        BrivezoResourceData collections = open(row(databases, "shop"));
        assertEquals(List.of("..", "orders", "users", "_stats.json"), names(collections));
        assertEquals("3", row(collections, "orders").getMetadata().get("Docs"));
        assertTrue(text(row(collections, "_stats.json")).contains("\"db\""));

        BrivezoResourceData folder = open(row(collections, "orders"));
        assertEquals(List.of("..", "docs", "_options.json", "_indexes.json", "_stats.json", "_schema.json"), names(folder));
        assertTrue(text(row(folder, "_schema.json")).contains("\"path\": \"tags\""));

        List<BrivezoResource> streamed = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        BrivezoResourceData docs = plugin.openResource(row(folder, "docs"), new AtomicBoolean(),
            new dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.EntrySink() {
                @Override
                public void columns(List<String> names) {
                    columns.addAll(names);
                }

                @Override
                public void add(BrivezoResource entry) {
                    streamed.add(entry);
                }
            });
        assertEquals(List.of("Name", "Timestamp", "Size"), columns);
        assertEquals(docs.getEntries(), streamed);
        assertEquals(List.of("..", "3.json", "2.json", "1.json"), names(docs));
        assertEquals("Local / shop / orders / docs", plugin.getCurrentLocationDisplayText());
        String json = text(row(docs, "2.json"));
        assertEquals(new Document("_id", 2).append("item", "ink").append("qty", 1), Document.parse(json));
        assertNull(open(row(docs, "2.json")), "a document is a file, not a folder");
    }

    @Test
    void deletesAndDisconnectsConnections() throws Exception {
        insertShop();
        String id = addConnection(uri);
        secrets.save(NS, id, "pw".toCharArray());
        secrets.save(NS, id + ":proxy", "ssh".toCharArray());
        BrivezoResource connection = row(root(), "Local");
        open(connection);

        List<BrivezoContextMenuItem> context = plugin.contextMenuItems(connection, List.of(connection));
        assertTrue(context.get(4).isEnabled(), "Disconnect is offered while connected");
        Map<String, Object> data = new HashMap<>();
        plugin.act(null, "mongodb.disconnect", List.of(connection), connection, data, null);
        assertEquals(Boolean.TRUE, data.get("result.refresh"));
        assertEquals("", row(root(), "Local").getMetadata().get("Status"));
        assertFalse(plugin.contextMenuItems(connection, List.of(connection)).get(4).isEnabled());

        open(connection);
        plugin.deleteConnections(List.of(id));
        assertTrue(root().getEntries().isEmpty());
        assertNull(secrets.load(NS, id));
        assertNull(secrets.load(NS, id + ":proxy"));
        assertEquals(0, open(connection).getEntries().size(), "a deleted connection lists nothing");
    }

    @Test
    void forwardsCopyToTheOtherPanelOnly() {
        List<Object[]> received = new ArrayList<>();
        BaseBrivezoPlugin other = (BaseBrivezoPlugin) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {BaseBrivezoPlugin.class}, (proxy, method, args) -> {
                if (method.getName().equals("act")) {
                    received.add(args);
                }
                return method.getName().equals("uuid") ? "other" : null;
            });
        BrivezoResource doc = new BrivezoResource(null);
        BrivezoPluginCallback callback = new BrivezoPluginCallback() { };
        Map<String, Object> data = new HashMap<>();

        plugin.act(other, "filepanel.copy", List.of(doc), doc, data, callback);
        assertEquals(1, received.size());
        Object[] call = received.get(0);
        assertNull(call[0], "the other panel gets no sender to copy back to");
        assertEquals("accept.copy", call[1]);
        assertEquals(List.of(doc), call[2]);
        assertEquals(callback, call[5]);

        plugin.act(plugin, "filepanel.copy", List.of(doc), doc, data, callback);
        QuickViewBrivezoPlugin quickView = (QuickViewBrivezoPlugin) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {QuickViewBrivezoPlugin.class}, (proxy, method, args) -> {
                if (method.getName().equals("act")) {
                    received.add(args);
                }
                return method.getName().equals("uuid") ? "quick" : null;
            });
        plugin.act(quickView, "filepanel.copy", List.of(doc), doc, data, callback);
        assertEquals(1, received.size(), "neither the same panel nor Quick View receives a copy");
    }

    @Test
    void transfersConnections() throws Exception {
        Map<String, Object> applied = transfer("transfer.apply", Map.of("items", List.of(
            Map.of("newId", "a", "fields", Map.of("name", "Prod", "proxyType", "ssh", "proxyHost", "bastion",
                "connectionString", "mongodb://ann:s%40cret@db1:27017/sales?authSource=admin")),
            Map.of("newId", "b", "fields", Map.of("connectionString", "mongodb://db2/")))));
        assertEquals(Map.of("a", Map.of("password", "s@cret")), applied.get("recoveredSecrets"));
        secrets.save(NS, "a", "s@cret".toCharArray());
        secrets.save(NS, "a:proxy", "tunnel".toCharArray());

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) transfer("transfer.snapshot", Map.of()).get("rows");
        assertEquals(2, rows.size());
        Map<String, Object> prod = rows.get(0);
        assertEquals("a", prod.get("rowId"));
        assertEquals(true, prod.get("hasSecrets"));
        @SuppressWarnings("unchecked")
        Map<String, Object> fields = (Map<String, Object>) prod.get("fields");
        assertEquals("mongodb://db1:27017/sales", fields.get("connectionString"));
        assertEquals("DEFAULT", fields.get("authType"));
        assertEquals("ann", fields.get("username"));
        assertEquals("SSH", fields.get("proxyType"));
        assertEquals("Imported connection", rows.get(1).get("label"));

        assertEquals(Map.of("password", "s@cret", "proxyPassword", "tunnel"),
            transfer("transfer.readSecrets", Map.of("rowId", "a")).get("secrets"));

        transfer("transfer.remove", Map.of("ids", List.of("a")));
        assertEquals(List.of("Imported connection"), names(root()));
        assertNull(act("transfer.snapshot", Map.of("transfer.protocol", 2, "type", "connections")).get("rows"),
            "another protocol version is not answered");
    }

    @Test
    void answersReadOnlyQueries() {
        insertShop();
        String id = addConnection(uri + "/shop");

        Map<String, Object> found = act("mongodb.find", Map.of("connection", id, "collection", "orders",
            "filter", Map.of("qty", Map.of("$gt", 1)), "projection", Map.of("item", 1),
            "sort", Map.of("qty", -1), "skip", 1));
        assertEquals(List.of(Map.of("_id", 1, "item", "pen")), found.get("result.documents"));

        Map<String, Object> counted = act("mongodb.count", Map.of("connection", id, "database", "shop",
            "collection", "orders", "filter", Map.of("item", Map.of("$in", List.of("pen", "pad")))));
        assertEquals(2L, counted.get("result.count"));

        Map<String, Object> grouped = act("mongodb.aggregate", Map.of("connection", id, "collection", "orders",
            "pipeline", List.of(Map.of("$sort", Map.of("_id", 1)), Map.of("$project", Map.of("qty", 1))), "limit", 2));
        assertEquals(List.of(Map.of("_id", 1, "qty", 5), Map.of("_id", 2, "qty", 1)), grouped.get("result.documents"));
    }

    @Test
    void refusesAWritingStageWithoutReachingTheServer() {
        insertShop();
        String id = addConnection(uri + "/shop");
        Map<String, Object> refused = act("mongodb.aggregate", Map.of("connection", id, "collection", "orders",
            "pipeline", List.of(Map.of("$facet", Map.of("x", List.of(Map.of("$merge", "copy")))))));
        assertEquals("Refused: the pipeline writes to the database ($merge).", refused.get("result.error"));
        assertEquals("", row(root(), "Local").getMetadata().get("Status"), "no session was opened");
        assertFalse(client.getDatabase("shop").listCollectionNames().into(new ArrayList<>()).contains("copy"));
    }

    // ---------------------------------------------------------- rules the jobs rest on ---

    @Test
    void answersEveryActionFailureAsAnErrorLine() {
        insertShop();
        String id = addConnection(uri);
        assertEquals("Unknown connection: nope",
            act("mongodb.count", Map.of("connection", "nope", "collection", "orders")).get("result.error"));
        assertEquals("No collection given.", act("mongodb.count", Map.of("connection", id)).get("result.error"));
        assertEquals("No database given, and the connection string names none.",
            act("mongodb.count", Map.of("connection", id, "collection", "orders")).get("result.error"));
        assertTrue(((String) act("mongodb.find", Map.of("connection", id, "database", "shop", "collection", "orders",
            "filter", "qty > 1")).get("result.error")).startsWith("The filter is not valid"));
        assertTrue(((String) act("mongodb.aggregate", Map.of("connection", id, "database", "shop",
            "collection", "orders", "pipeline", List.of(1))).get("result.error")).startsWith("The pipeline is not valid"));
        assertTrue(((String) act("mongodb.aggregate", Map.of("connection", id, "database", "shop",
            "collection", "orders", "pipeline", List.of(Map.of("$nosuchstage", 1)))).get("result.error"))
            .startsWith("The query failed: "));
    }

    @Test
    void aCancelledPasswordPromptGivesAnEmptyListingAndAnError() {
        String id = addConnection("c1", Map.of("name", "Secure", "connectionString", uri, "authType", "DEFAULT",
            "username", "ann"));
        BrivezoResourceData listing = open(row(root(), "Secure"));
        assertTrue(listing.getEntries().isEmpty());
        assertTrue(listing.getColumnNames().isEmpty());
        assertEquals("Cancelled: no password was given.",
            act("mongodb.count", Map.of("connection", id, "database", "shop", "collection", "orders"))
                .get("result.error"));
    }

    @Test
    void capsTheDocsListingWithAMarker() {
        MongoCollection<Document> events = client.getDatabase("log").getCollection("events");
        List<Document> many = new ArrayList<>();
        for (int i = 0; i < MongoFilePanelPlugin.DOC_CAP + 1; i++) {
            many.add(new Document("_id", new ObjectId()).append("n", i));
        }
        events.insertMany(many);
        addConnection(uri);
        BrivezoResource docs = row(open(row(open(row(open(row(root(), "Local")), "log")), "events")), "docs");
        List<BrivezoResource> rows = open(docs).getEntries();
        assertEquals(1 + MongoFilePanelPlugin.DOC_CAP + 1, rows.size());
        BrivezoResource marker = rows.get(rows.size() - 1);
        assertEquals("Showing the newest 500 of 501 documents (by _id)", marker.getName());
        assertFalse(marker.isReadable());
        assertTrue(rows.get(1).getName().equals(many.get(MongoFilePanelPlugin.DOC_CAP).getObjectId("_id") + ".json"));
        assertFalse(rows.get(1).getMetadata().get("Timestamp").isEmpty());
        List<?> found = (List<?>) act("mongodb.find", Map.of("connection", "c1", "database", "log",
            "collection", "events", "limit", 0)).get("result.documents");
        assertEquals(MongoFilePanelPlugin.DOC_CAP, found.size(), "a query without a positive limit gets the cap");
    }

    @Test
    void givesDistinctNamesToIdsThatRenderAlike() {
        MongoCollection<Document> mixed = client.getDatabase("shop").getCollection("mixed");
        mixed.insertOne(new Document("_id", "7"));
        mixed.insertOne(new Document("_id", 7));
        mixed.insertOne(new Document("_id", "a/b"));
        addConnection(uri);
        BrivezoResource docs = row(open(row(open(row(open(row(root(), "Local")), "shop")), "mixed")), "docs");
        List<String> names = names(open(docs));
        assertEquals(4, names.stream().distinct().count(), names.toString());
        assertTrue(names.contains("7.json"));
        assertTrue(names.stream().anyMatch(n -> n.matches("7~[0-9a-f]{8}\\.json")), names.toString());
        assertTrue(names.stream().anyMatch(n -> n.matches("a_b~[0-9a-f]{8}\\.json")), names.toString());
    }

    @Test
    void aCorruptProfileStoreIsReadAsEmptyButNeverOverwritten() {
        settings.set(NS, "profiles.json", "{not json");
        assertTrue(root().getEntries().isEmpty());
        assertThrows(IllegalStateException.class, () -> addConnection(uri));
        ConnectionProfileStore store = new ConnectionProfileStore(settings);
        MongoConnectionProfile profile = MongoConnectionProfile.builder().id("c1").name("New").build();
        assertThrows(IllegalStateException.class, () -> store.add(profile));
        assertThrows(IllegalStateException.class, () -> store.update(profile));
        assertThrows(IllegalStateException.class, () -> plugin.deleteConnections(List.of("c1")));
        assertEquals("{not json", settings.get(NS, "profiles.json"));
    }

    @Test
    void aSavedProfileWithoutAnIdLeavesTheOthersWorking() {
        settings.set(NS, "profiles.json", "[{\"name\":\"Old\"},{\"id\":\"c2\",\"name\":\"Two\",\"connectionString\":\""
            + uri + "\"}]");
        assertEquals(List.of("Old", "Two"), names(root()));
        BrivezoResource old = row(root(), "Old");
        assertFalse(plugin.contextMenuItems(old, List.of(old)).get(4).isEnabled());
        assertTrue(names(open(row(root(), "Two"))).contains(".."));
        new ConnectionProfileStore(settings).update(MongoConnectionProfile.builder().id("c2").name("Renamed").build());
        assertEquals(List.of("Old", "Renamed"), names(root()));
        plugin.deleteConnections(List.of("c2"));
        assertEquals(List.of("Old"), names(root()));
    }
}
