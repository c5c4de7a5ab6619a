package dev.brivezo.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Stand-in for the host's settings API (the real one comes with Brivezo Commander): values by
 * namespace and key, kept in a properties file so they survive a restart.
 */
public class BrivezoSettings {

    private final Path file;
    private final Properties values = new Properties();

    public BrivezoSettings(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public synchronized Object get(String namespace, String key) {
        return values.getProperty(namespace + "/" + key);
    }

    public synchronized void set(String namespace, String key, Object value) {
        if (value == null) {
            values.remove(namespace + "/" + key);
        } else {
            values.setProperty(namespace + "/" + key, String.valueOf(value));
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            values.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
