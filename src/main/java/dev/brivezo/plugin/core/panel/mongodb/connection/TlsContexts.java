package dev.brivezo.plugin.core.panel.mongodb.connection;

import dev.brivezo.plugin.core.panel.mongodb.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Builds the server-trust store and the client-certificate material into an {@link SSLContext}.
 *
 * <p>BouncyCastle is used to read the PEM files and turn the client certificate into a PKCS12
 * keystore that {@code KeyManagerFactory} accepts.
 */
public final class TlsContexts {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final char[] NO_PASSWORD = new char[0];

    private TlsContexts() {
    }

    /** True when the profile needs a custom trust store or client certificate. */
    public static boolean needed(MongoConnectionProfile profile) {
        // Any one of these three settings calls for a custom SSLContext; when all are unset the
        // caller can keep the driver's default TLS setup.
        return !MongoConnectionProfile.isBlank(profile.getTlsCaFile())
                || profile.hasClientCertificate()
                || profile.isTlsAllowInvalidCertificates();
    }

    /** Builds the SSL context. {@code certificatePassword} is the decrypted password, may be {@code null}. */
    public static SSLContext build(MongoConnectionProfile profile, String certificatePassword)
            throws IOException, GeneralSecurityException {
        TrustManager[] trust = null;
        // Allowing invalid certificates takes precedence, so a configured CA file is ignored while
        // that flag is set.
        if (profile.isTlsAllowInvalidCertificates()) {
            trust = new TrustManager[] {new TrustEverything()};
        } else if (!MongoConnectionProfile.isBlank(profile.getTlsCaFile())) {
            trust = trustManagers(SshTunnel.expandHome(profile.getTlsCaFile().trim()));
        }

        KeyManager[] keys = null;
        if (profile.hasClientCertificate()) {
            // Reached only when the profile has a client certificate; otherwise keys stays null
            // and init() falls back to the platform key managers.
            keys = keyManagers(SshTunnel.expandHome(profile.getTlsCertificateFile().trim()), certificatePassword);
        }

        // A null array tells init() to use the platform default; only pass what we actually built.
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes init() use the default source of randomness.
        context.init(keys, trust, null);
        return context;
    }

    // -------------------------------------------------------- server trust (CA bundle)

    static TrustManager[] trustManagers(Path caFile) throws IOException, GeneralSecurityException {
        List<X509Certificate> certificates = readCertificates(caFile);
        // An empty result means neither the PEM nor the DER parse found a certificate, so it gets
        // one clear error here.
        if (certificates.isEmpty()) {
            throw new IOException(Messages.tr("tls.error.no.ca", caFile.toString()));
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from a null stream initialises an empty keystore; setCertificateEntry throws if
        // this step is skipped.
        store.load(null, null);
        int n = 0;
        for (X509Certificate certificate : certificates) {
            // Each certificate gets a unique alias (ca-0, ca-1, ...) so later entries in the
            // bundle do not overwrite earlier ones.
            store.setCertificateEntry("ca-" + (n++), certificate);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        return factory.getTrustManagers();
    }

    // ---------------------------------------------------- client certificate + key

    /** Key managers for the client-certificate file, which is a PKCS12 store or a PEM certificate. */
    static KeyManager[] keyManagers(Path file, String password) throws IOException, GeneralSecurityException {
        if (!Files.isRegularFile(file)) {
            throw new IOException(Messages.tr("tls.error.missing", file.toString()));
        }
        // A null password becomes an empty array. The same array protects the key entry and
        // unlocks it in factory.init(), so the two must stay identical.
        char[] pass = password == null ? NO_PASSWORD : password.toCharArray();
        KeyStore store;
        if (isPkcs12(file)) {
            store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in, pass);
            } catch (IOException e) {
                throw new IOException(Messages.tr("tls.error.pkcs12", file.toString(), e.getMessage()), e);
            }
        } else {
            List<X509Certificate> chain = readCertificates(file);
            // In the PEM case the certificate chain and the private key must both come from this
            // same file.
            PrivateKey key = readPrivateKey(file, password);
            if (chain.isEmpty() || key == null) {
                throw new IOException(Messages.tr("tls.error.pem", file.toString()));
            }
            // Re-home the PEM material into an in-memory PKCS12 store for the key manager factory.
            store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("client", key, pass, chain.toArray(new Certificate[0]));
        }

        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, pass);
        return factory.getKeyManagers();
    }

    private static boolean isPkcs12(Path file) {
        // getFileName() is null for a root path, which is then treated as PEM. The extension check
        // ignores case, so "CLIENT.P12" loads as PKCS12.
        String name = file.getFileName() == null ? "" : file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".p12") || name.endsWith(".pfx");
    }

    // ----------------------------------------------------------------- PEM reading

    /** Reads every certificate from a PEM bundle, falling back to the JDK X.509 parser. */
    static List<X509Certificate> readCertificates(Path file) throws IOException, GeneralSecurityException {
        if (!Files.isRegularFile(file)) {
            throw new IOException(Messages.tr("tls.error.missing", file.toString()));
        }
        // BouncyCastle parses the PEM; only certificates are collected here.
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(BC);
        List<X509Certificate> certificates = new ArrayList<>();
        // ISO-8859-1 maps every byte to a character, so a binary DER file does not fail with a
        // charset error before the fallback below.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1);
                PEMParser parser = new PEMParser(reader)) {
            Object object;
            while ((object = parser.readObject()) != null) {
                if (object instanceof X509CertificateHolder holder) {
                    certificates.add(converter.getCertificate(holder));
                }
            }
        } catch (IOException ignored) {
            // Not readable as PEM: fall through to the DER attempt below.
        }
        if (certificates.isEmpty()) {
            // DER (binary) certificate, or a PEM the BouncyCastle parser did not recognise.
            try (InputStream in = Files.newInputStream(file)) {
                // The JDK X.509 factory accepts both DER and PEM input, and everything it returns
                // is an X509Certificate.
                for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    certificates.add((X509Certificate) cert);
                }
            } catch (GeneralSecurityException ignored) {
                // Leave the list empty; the caller reports a single clear error.
            }
        }
        return certificates;
    }

    /** Reads the first private key from a PEM file, decrypting it when it is encrypted. */
    static PrivateKey readPrivateKey(Path file, String password) throws IOException {
        // Returns the first key block in the file and null when there is none. Unencrypted keys
        // are returned even when no password is given.
        JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter().setProvider(BC);
        char[] pass = password == null ? NO_PASSWORD : password.toCharArray();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1);
                PEMParser parser = new PEMParser(reader)) {
            Object object;
            while ((object = parser.readObject()) != null) {
                switch (object) {
                    case PEMKeyPair keyPair -> {
                        return keyConverter.getPrivateKey(keyPair.getPrivateKeyInfo());
                    }
                    case PrivateKeyInfo info -> {
                        return keyConverter.getPrivateKey(info);
                    }
                    case PEMEncryptedKeyPair encrypted -> {
                        // Checked before decrypting, so a missing password produces the same
                        // password error as a wrong one.
                        requirePassword(password, file);
                        PEMKeyPair keyPair = encrypted.decryptKeyPair(
                                new JcePEMDecryptorProviderBuilder().setProvider(BC).build(pass));
                        return keyConverter.getKeyPair(keyPair).getPrivate();
                    }
                    case PKCS8EncryptedPrivateKeyInfo encrypted -> {
                        requirePassword(password, file);
                        try {
                            PrivateKeyInfo info = encrypted.decryptPrivateKeyInfo(
                                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(pass));
                            return keyConverter.getPrivateKey(info);
                        } catch (Exception e) {
                            throw new IOException(Messages.tr("tls.error.key.password", file.toString()), e);
                        }
                    }
                    default -> {
                        // Certificates and other blocks in the same file are not the key; keep looking.
                    }
                }
            }
        } catch (EncryptionException e) {
            throw new IOException(Messages.tr("tls.error.key.password", file.toString()), e);
        }
        return null;
    }

    private static void requirePassword(String password, Path file) throws IOException {
        if (password == null || password.isEmpty()) {
            throw new IOException(Messages.tr("tls.error.key.password", file.toString()));
        }
    }

    // ---------------------------------------------------------------- trust-all

    /** Accepts any certificate — used only for explicitly-ignored invalid certificates. */
    private static final class TrustEverything implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns an empty array, never null.
            return new X509Certificate[0];
        }
    }
}
