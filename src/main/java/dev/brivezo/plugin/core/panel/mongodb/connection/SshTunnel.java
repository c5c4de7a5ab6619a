package dev.brivezo.plugin.core.panel.mongodb.connection;

import dev.brivezo.plugin.core.panel.mongodb.Messages;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.hosts.KnownHostEntry;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.forward.DynamicPortForwardingTracker;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.session.SessionHeartbeatController;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.putty.PuttyKeyUtils;

/**
 * A local dynamic port-forward ("SSH tunnel") established over an
 * {@code apache/sshd} client session.
 *
 * <p>The driver is then pointed at the tunnel's local SOCKS5 endpoint rather
 * than at the server, so the MongoDB wire protocol is carried over SSH. The
 * local port is chosen ephemerally.
 *
 * <p>Authentication uses, in addition:
 * <ol>
 *   <li>the key(s) at {@code sshKeyPath}, when a path is given and not blank;</li>
 *   <li>the secret as an SSH password, when one is given — the same secret
 *       doubles as the key passphrase when key auth is used.</li>
 * </ol>
 *
 * <p>Unknown or changed host keys are only accepted after asking the user.
 */
@Slf4j
public final class SshTunnel implements AutoCloseable {

    /** Upper bound for TCP connect and for authentication, so a black-holed host cannot freeze connect(). */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(20);
    private static final Duration AUTH_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Keepalive interval. A NAT or firewall may drop an idle SSH flow; a periodic
     * packet keeps a quiet tunnel alive.
     */
    private static final Duration HEARTBEAT = Duration.ofSeconds(30);

    /** PuTTY .ppk files start with this header, which is what tells them from PEM keys. */
    private static final String PPK_HEADER = "PuTTY-User-Key-File-";

    private final SshClient client;
    private final ClientSession session;
    private final DynamicPortForwardingTracker tracker;

    private SshTunnel(SshClient client, ClientSession session, DynamicPortForwardingTracker tracker) {
        this.client = client;
        this.session = session;
        this.tracker = tracker;
    }

    /** The local port the driver connects to. */
    public int localPort() {
        return tracker.getBoundAddress().getPort();
    }

    /**
     * Opens the SSH session and the local forward for {@code profile}.
     *
     * @param sshSecret the key passphrase or login password, or {@code null}
     * @throws IOException if the tunnel cannot be established
     */
    public static SshTunnel open(MongoConnectionProfile profile, String sshSecret) throws IOException {
        String host = profile.getProxyHost() == null ? "" : profile.getProxyHost().trim();
        if (host.isEmpty()) {
            throw new IOException(Messages.tr("ssh.error.no.host"));
        }
        int port = parsePort(profile.getProxyPort(), 22);
        // A blank SSH user falls back to the local OS account name.
        String user = (profile.getProxyUsername() == null || profile.getProxyUsername().isBlank())
                ? System.getProperty("user.name") : profile.getProxyUsername().trim();

        SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(verifier());
        // The IGNORE heartbeat sends SSH_MSG_IGNORE packets that the server discards, so they only
        // generate traffic.
        client.setSessionHeartbeat(SessionHeartbeatController.HeartbeatType.IGNORE, HEARTBEAT);
        // The client is started before the try, so a failure in start() is not covered by the
        // cleanup below.
        client.start();

        ClientSession sshSession = null;
        try {
            log.info("Opening SSH tunnel {}@{}:{}", user, host, port);
            sshSession = client.connect(user, host, port).verify(CONNECT_TIMEOUT).getSession();

            String keyPath = profile.getSshKeyPath();
            if (keyPath != null && !keyPath.isBlank()) {
                // The secret is offered as the key passphrase here and as a login password below;
                // the server accepts whichever method succeeds.
                for (KeyPair pair : loadKeys(expandHome(keyPath.trim()), sshSecret)) {
                    sshSession.addPublicKeyIdentity(pair);
                }
            }
            // Password authentication, for servers that have no key in the picture.
            if (sshSecret != null && !sshSecret.isEmpty()) {
                sshSession.addPasswordIdentity(sshSecret);
            }
            // All identities are added before auth(), which tries them within a single 30 s
            // budget.
            sshSession.auth().verify(AUTH_TIMEOUT);

            // Port 0 = let the kernel pick a free ephemeral port, then read it back.
            DynamicPortForwardingTracker tracker = sshSession.createDynamicPortForwardingTracker(
                    new SshdSocketAddress("127.0.0.1", 0));
            return new SshTunnel(client, sshSession, tracker);
        } catch (IOException | RuntimeException e) {
            closeQuietly(sshSession);
            client.stop();
            throw e;
        }
    }

    @Override
    public void close() {
        // Closed in reverse order of creation: forward, then session, then client.
        closeQuietly(tracker);
        closeQuietly(session);
        client.stop();
    }

    private static void closeQuietly(AutoCloseable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            log.debug("Error closing SSH tunnel: {}", e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------

    /** Parses a port field, falling back to {@code fallback} when it is blank or not a number. */
    static int parsePort(String raw, int fallback) {
        try {
            // Out-of-range numbers such as 70000 or negatives are returned as parsed; only
            // non-numeric input uses the fallback.
            return raw == null || raw.isBlank() ? fallback : Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Expands a leading {@code ~} to the user's home directory. */
    static Path expandHome(String path) {
        // Only "~" alone or "~/" / "~\\" prefixes expand; "~other/x" is kept literally.
        if (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\")) {
            return Path.of(System.getProperty("user.home") + path.substring(1));
        }
        return Path.of(path);
    }

    /**
     * Loads <em>all</em> key pairs in a key file, returning at least one or failing.
     *
     * <p>A PuTTY {@code .ppk} is read by the PuTTY loader; every other format goes
     * through the library's stream loader.
     */
    private static List<KeyPair> loadKeys(Path keyFile, String passphrase) throws IOException {
        if (!Files.isRegularFile(keyFile)) {
            throw new IOException(Messages.tr("ssh.error.key.missing", keyFile.toString()));
        }
        // An empty passphrase is treated as none, so an encrypted key then fails to load instead
        // of being tried with "".
        FilePasswordProvider passwords = passphrase == null || passphrase.isEmpty()
                ? FilePasswordProvider.EMPTY : FilePasswordProvider.of(passphrase);

        Iterable<KeyPair> pairs;
        try {
            if (isPpk(keyFile)) {
                pairs = PuttyKeyUtils.DEFAULT_INSTANCE.loadKeyPairs(null, keyFile, passwords);
            } else {
                try (InputStream in = Files.newInputStream(keyFile)) {
                    pairs = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName(keyFile.toString()), in, passwords);
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IOException(Messages.tr("ssh.error.key.load", keyFile.toString(), e.getMessage()), e);
        }

        List<KeyPair> result = new ArrayList<>();
        if (pairs != null) {
            pairs.forEach(result::add);
        }
        if (result.isEmpty()) {
            throw new IOException(Messages.tr("ssh.error.key.empty", keyFile.toString()));
        }
        return result;
    }

    /** A {@code .ppk} by extension or, failing that, by its header. */
    private static boolean isPpk(Path keyFile) throws IOException {
        // The extension check comes first so a .ppk file is not opened twice.
        if (keyFile.getFileName() != null
                && keyFile.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ppk")) {
            return true;
        }
        try (InputStream in = Files.newInputStream(keyFile)) {
            // A file shorter than the header yields fewer bytes and simply fails the prefix test.
            byte[] head = in.readNBytes(PPK_HEADER.length());
            return new String(head, StandardCharsets.US_ASCII).startsWith(PPK_HEADER);
        }
    }

    // ---------------------------------------------------------------------------------
    // Host-key verification
    // ---------------------------------------------------------------------------------

    /** The host-key database BriveZo records accepted servers in. */
    private static Path knownHostsFile() {
        return Path.of(System.getProperty("user.home"), ".brivezo", "net", "known_hosts");
    }

    private static ServerKeyVerifier verifier() throws IOException {
        Path file = knownHostsFile();
        // The directory and an empty file are created up front so the verifier has a file to
        // append accepted keys to.
        Files.createDirectories(file.getParent());
        if (!Files.exists(file)) {
            Files.createFile(file);
        }

        KnownHostsServerKeyVerifier delegate = new KnownHostsServerKeyVerifier(
                // A key we have never seen: ask, because the alternative is silently
                // trusting whatever answered.
                (ClientSession session, SocketAddress remote, PublicKey key) -> {
                    boolean accepted = confirm(
                            Messages.tr("ssh.hostkey.unknown.title"),
                            Messages.tr("ssh.hostkey.unknown",
                                    address(remote), KeyUtils.getKeyType(key), fingerprint(key)),
                            JOptionPane.QUESTION_MESSAGE);
                    // Outcomes are logged whether accepted or rejected, with the SHA-256
                    // fingerprint.
                    log.info("Unknown host key for {} ({}): {}",
                            remote, fingerprint(key), accepted ? "accepted" : "rejected");
                    return accepted;
                },
                file);

        // A key that CHANGED is the man-in-the-middle signal, so it is only accepted
        // after an explicit ask.
        delegate.setModifiedServerKeyAcceptor((ClientSession session, SocketAddress remote,
                                               KnownHostEntry entry, PublicKey expected,
                                               PublicKey actual) -> {
            boolean accepted = confirm(
                    Messages.tr("ssh.hostkey.changed.title"),
                    Messages.tr("ssh.hostkey.changed", address(remote),
                            fingerprint(expected), fingerprint(actual)),
                    JOptionPane.WARNING_MESSAGE);
            log.warn("CHANGED host key for {} (recorded {}, presented {}): {}",
                    remote, fingerprint(expected), fingerprint(actual),
                    accepted ? "ACCEPTED by user" : "rejected");
            return accepted;
        });
        return delegate;
    }

    private static String fingerprint(PublicKey key) {
        return KeyUtils.getFingerPrint(BuiltinDigests.sha256, key);
    }

    /** The server address without the {@code /} an {@link java.net.InetSocketAddress} prints first. */
    private static String address(SocketAddress address) {
        String text = String.valueOf(address);
        return text.startsWith("/") ? text.substring(1) : text;
    }

    /**
     * Asks whether to trust a host key, on the EDT. A headless JVM has nowhere to
     * ask, so it answers "no" — the only safe default for identity.
     */
    private static boolean confirm(String title, String message, int messageType) {
        // Without a display every unknown or changed key is rejected, so headless SSH connections
        // need a prior known_hosts entry.
        if (GraphicsEnvironment.isHeadless()) {
            log.warn("{}: {} (no display to ask on, so rejected)", title, message);
            return false;
        }
        AtomicBoolean accepted = new AtomicBoolean();
        Runnable ask = () -> {
            Object[] options = {Messages.tr("ssh.hostkey.trust"), Messages.tr("common.cancel")};
            int choice = JOptionPane.showOptionDialog(
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                    message, title, JOptionPane.YES_NO_OPTION, messageType,
                    null, options, options[1]);
            // Closing the dialog returns CLOSED_OPTION, which counts as rejection.
            accepted.set(choice == JOptionPane.YES_OPTION);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            // Called directly on the EDT because invokeAndWait from the EDT would throw.
            ask.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (Exception e) {
                return false;
            }
        }
        return accepted.get();
    }
}
