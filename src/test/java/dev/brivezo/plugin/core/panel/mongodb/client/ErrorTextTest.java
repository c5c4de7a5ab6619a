/*
 * Checks how ErrorText turns MongoDB driver exceptions into the one line of text the panel shows.
 * It covers command errors, authentication failures wrapped in a security exception, exceptions
 * with no message, overlong messages, and a server-selection timeout whose cluster description is
 * split into a reason for each server.
 */
package dev.brivezo.plugin.core.panel.mongodb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoCredential;
import com.mongodb.MongoSecurityException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.ServerAddress;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

/** Driver failures as the one line the panel shows. */
class ErrorTextTest {

    /**
     * Builds a command exception from a server reply written as relaxed JSON; the address only
     * labels the exception, and nothing connects to it.
     */
    private static MongoCommandException command(String json) {
        return new MongoCommandException(BsonDocument.parse(json), new ServerAddress("h1"));
    }

    @Test
    void describesCommandAndAuthenticationFailures() {
        MongoCommandException refused = command("{ok: 0, code: 13, codeName: 'Unauthorized', errmsg: 'not allowed'}");
        // The expected form is codeName, then the numeric code in parentheses, then errmsg:
        // 'Unauthorized' + ' (13): ' + 'not allowed'.
        assertEquals("Unauthorized (13): not allowed", ErrorText.describe(refused));

        MongoSecurityException security = new MongoSecurityException(
            MongoCredential.createCredential("ann", "admin", "x".toCharArray()), "Exception authenticating",
            command("{ok: 0, code: 18, codeName: 'AuthenticationFailed', errmsg: 'bad password'}"));
        // The security exception's own message is not shown; the reason is the errmsg of the
        // command exception it wraps, after a fixed prefix.
        assertEquals("Authentication failed: bad password", ErrorText.describe(security));
        // Detection looks down the cause chain, so a security exception one level below still
        // counts, while a plain command refusal with code 13 does not.
        assertTrue(ErrorText.isAuthenticationFailure(new RuntimeException("wrapped", security)));
        assertFalse(ErrorText.isAuthenticationFailure(refused));

        // With no message, the simple class name stands alone.
        assertEquals("NullPointerException", ErrorText.describe(new NullPointerException()));
        // Long messages are capped: 700 characters in, 603 out.
        assertEquals(603, ErrorText.describe(new IllegalStateException("x".repeat(700))).length());
    }

    @Test
    void namesTheLastReasonForEachUnreachableServer() {
        // Shaped like the driver's timeout text: each server block in the cluster view has an
        // address and may have an exception and a 'caused by' part.
        String message = "Timed out after 15000 ms while waiting to connect. Client view of cluster state is "
            + "{type=UNKNOWN, servers=[{address=h1:27017, type=UNKNOWN, state=CONNECTING, "
            + "exception={com.mongodb.MongoSocketException: h1}, caused by {java.net.UnknownHostException: h1}}, "
            + "{address=h2:27017, type=UNKNOWN, state=CONNECTING, exception={com.mongodb.MongoSocketWriteException: "
            + "Exception sending message}, caused by {javax.net.ssl.SSLHandshakeException: PKIX path building failed}}, "
            + "{address=h3:27017, type=UNKNOWN, state=CONNECTING}]";
        // Each server is described by the simple class name and message of its deepest cause, plus
        // a hint for known cases; h3 has no exception, so it reads 'no answer yet'. The entries
        // are joined by '; '.
        assertEquals("No server could be reached. "
            + "h1:27017: UnknownHostException: h1 (unknown host: check the name, or connect through the SSH tunnel that can see it); "
            + "h2:27017: SSLHandshakeException: PKIX path building failed (the server's certificate is not trusted: "
            + "set its CA certificate on the TLS tab); "
            + "h3:27017: no answer yet", ErrorText.describe(new MongoTimeoutException(message)));
        // When the caller supplies its own reason, the result is the prefix followed by a colon
        // and that reason.
        assertEquals("No server could be reached: gone", ErrorText.serversUnreachable("gone"));
    }
}
