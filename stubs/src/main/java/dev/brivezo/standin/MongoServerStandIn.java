package dev.brivezo.standin;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;

/**
 * Stand-in for a MongoDB server: the served mongo-java-server with its in-memory backend, on
 * 127.0.0.1. Arguments: {@code [port] [data folder]}; the port is 27017 when none is given, and
 * every {@code <database>.<collection>.json} file of the folder (a JSON array of documents,
 * extended JSON allowed) is loaded at start.
 */
public final class MongoServerStandIn {

    private MongoServerStandIn() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        // Data lives only in memory and is lost when this process stops, unlike a real MongoDB
        // server, which keeps it on disk.
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        String uri = "mongodb://127.0.0.1:" + port;
        if (args.length > 1) {
            try (MongoClient client = MongoClients.create(uri); Stream<Path> files = Files.list(Path.of(args[1]))) {
                for (Path file : files.sorted().toList()) {
                    String name = file.getFileName().toString();
                    int dot = name.indexOf('.');
                    if (!name.endsWith(".json") || dot <= 0 || dot == name.length() - ".json".length()) {
                        continue;
                    }
                    String database = name.substring(0, dot);
                    String collection = name.substring(dot + 1, name.length() - ".json".length());
                    List<Document> documents = Document.parse("{\"v\": " + Files.readString(file) + "}")
                        .getList("v", Document.class);
                    client.getDatabase(database).getCollection(collection).insertMany(documents);
                    System.out.printf("Loaded %d documents into %s.%s%n", documents.size(), database, collection);
                }
            }
        }
        System.out.println("MongoDB stand-in listening on " + uri + " (Ctrl+C stops it)");
        Thread.currentThread().join();
    }
}
