/*
 * Runs the client against AuthServer in https mode. With the self-signed setting it must handle
 * XML actions and an image request against the server's own certificate; without the setting it
 * must fail with a PKIX error. It must also fail with that setting when the certificate was signed
 * by a CA nothing trusts. The class server runs for every test; the last test starts its own
 * server and stops it in finally.
 */
package com.cylalor.swivelclient;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AuthServer;

/** Job 21: TLS against the stand-in's https mode and its self-signed certificate. */
class TlsTest {
    static AuthServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new AuthServer(0, "secret", false, "stubs/localhost.p12", "stand-in");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static SwivelClient client(boolean selfSigned) {
        // A new client per call, with selfSigned set before any request is made.
        SwivelClient client = new SwivelClient();
        client.setUrlString("https://localhost:" + server.port() + "/ctx");
        client.setSecret("secret");
        client.setSelfSigned(selfSigned);
        return client;
    }

    @Test
    void selfSignedWorksOnBothTransports() throws Exception {
        assertTrue(client(true).createUser("tls", null, null, null, "2468"));
        String sessionID = client(true).startSession("tls");
        String string = client(true).getSecurityString(sessionID);
        assertTrue(string.matches("\\d{10}"), string);
        // Reuses the PIN-to-OTC helper from SwivelClientTest.
        assertTrue(client(true).login("tls", "", SwivelClientTest.otc("2468", string)));
        assertTrue(SwivelClientTest.isPng(client(true).sendImageRequestByUsername("tls")));
    }

    @Test
    void certificateIsRefusedWithoutSelfSigned() {
        SwivelClient client = client(false);
        // The ping and the text request are checked separately, so both request paths must report
        // the certificate failure.
        assertFalse(client.ping());
        assertTrue(client.getError().contains("PKIX path building failed"), client.getError());
        client = client(false);
        assertNull(client.singleChannelText("any"));
        assertTrue(client.getError().contains("PKIX path building failed"), client.getError());
    }

    /** unknown-ca.p12 holds a localhost certificate that a CA nothing trusts signed (keytool -gencert). */
    @Test
    void selfSignedRefusesAChainFromAnUnknownCa() throws Exception {
        // A second server on another free port; finally stops it even when an assertion fails.
        AuthServer signed = new AuthServer(0, "secret", false, "src/test/resources/unknown-ca.p12", "stand-in");
        try {
            SwivelClient client = client(true);
            // Only the URL changes; the self-signed setting from client(true) stays.
            client.setUrlString("https://localhost:" + signed.port() + "/ctx");
            assertFalse(client.ping());
            // Even with the self-signed setting, this server's certificate must be refused.
            assertTrue(client.getError().contains("PKIX path building failed"), client.getError());
            assertNull(client.singleChannelText("any"));
            assertTrue(client.getError().contains("PKIX path building failed"), client.getError());
        } finally {
            signed.stop();
        }
    }
}
