/*
 * Drives SwivelClient through every action against one AuthServer that runs for the whole class.
 * Its users, sessions, audit list and message list persist across tests, so each test makes fresh
 * users through a counter. The helpers do the user's side of the scheme: otc works out a one-time
 * code from a PIN and a security string, sessionOtc does so on a new session, and lastCode picks
 * the latest six-digit code the server "sent". Most calls use a new client from client(); a test
 * keeps one instance only where it then reads that client's error, warnings, content type or last
 * request.
 */
package com.cylalor.swivelclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalor.swivelclient.SwivelClient.UserRight;
import com.cylalor.swivelclient.dto.UserAudit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AuthServer;

/** Jobs 2 to 20, and the branches they rest on, against the stand-in server of stubs/. */
class SwivelClientTest {
    /**
     * Must equal the secret given to the server in start(); with any other secret the server
     * answers "Wrong secret".
     */
    static final String SECRET = "secret";
    static final String PIN = "2468";
    /**
     * Port 0 lets the system pick a free port, and port() reports the real one.
     */
    static AuthServer server;
    /**
     * Never reset, because names must stay unique on the shared server or createUser fails with
     * "User exists".
     */
    static int users;

    @BeforeAll
    static void start() throws Exception {
        // Arguments: any free port, on-demand messages off (pingless check at isOnDemandMessage
        // expects false), and no keystore, so plain http.
        server = new AuthServer(0, SECRET, false, null, null);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static SwivelClient client() {
        // A fresh client per call, so no error from an earlier call leaks into a later assertion.
        SwivelClient client = new SwivelClient();
        client.setUrlString("http://localhost:" + server.port() + "/ctx");
        client.setSecret(SECRET);
        return client;
    }

    /** A new user with the PIN 2468 and the single-channel right. */
    static String user() {
        // Pre-increment, so the first name is "user1"; lookUsersUp and createAndReadUsers draw on
        // the same counter.
        String name = "user" + ++users;
        // The result is not checked; later logins fail if creation did.
        client().createUser(name, null, null, EnumSet.of(UserRight.SINGLE), PIN);
        return name;
    }

    /** The OTC as the user works it out: for each PIN digit d, the string's digit at position d (0 is 10). */
    static String otc(String pin, String string) {
        // PIN digit d picks index d-1, and 0 picks index 9. With string "3917460258" and PIN 2468,
        // the indexes 1, 3, 5, 7 give the OTC "9762".
        StringBuilder otc = new StringBuilder();
        for (char digit : pin.toCharArray())
            otc.append(string.charAt((digit - '0' + 9) % 10));
        return otc.toString();
    }

    /** The OTC of the PIN on the string of a new session. */
    static String sessionOtc(String name, String pin) {
        // The session is started and read by two separate clients, since the server keeps sessions
        // by id. Each new session replaces the user's current string, which is the only one login
        // accepts, so an OTC must be used before the next session for that user is started.
        return otc(pin, client().getSecurityString(client().startSession(name)));
    }

    /**
     * Keeps the last message addressed to "name: "; the colon stops "user1" from matching
     * "user10". A security-string message also holds six digits, so callers read the code right
     * after the call that sent it.
     */
    static String lastCode(String name) {
        String last = "";
        for (String message : server.messages)
            if (message.startsWith(name + ": "))
                last = message;
        Matcher code = Pattern.compile("\\d{6}").matcher(last);
        // With no six-digit run this returns the whole message, or "" when there is none; either
        // one fails a code check.
        return code.find() ? code.group() : last;
    }

    static boolean isPng(byte[] bytes) throws IOException {
        // True for any bytes that ImageIO can decode; null bytes give false.
        return bytes != null && ImageIO.read(new ByteArrayInputStream(bytes)) != null;
    }

    @Test
    void configureTheClient() throws Exception {
        Properties props = new Properties();
        props.setProperty("server", "localhost");
        props.setProperty("port", String.valueOf(server.port()));
        props.setProperty("context", "ctx");
        props.setProperty("secret", SECRET);
        // The server, port and context properties must produce the same URL as setUrlString.
        SwivelClient client = new SwivelClient(props);
        assertEquals("http://localhost:" + server.port() + "/ctx/AgentXML", client.getURLStringToTarget("AgentXML"));
        assertFalse(client.hasError(), client.getError());
        assertFalse(client.startSession(user()).isEmpty());
        props.setProperty("protocol", "FOO");
        // An unknown protocol is reported through getError at construction, not thrown.
        assertTrue(new SwivelClient(props).getError().startsWith("Invalid protocol: FOO\nValid protocols:\n"));

        client.setUrlString("https://auth.example.com/base");
        // When the URL string has no port, the test expects 443 to be filled in for https.
        assertEquals("https://auth.example.com:443/base/SCImage", client.getURLStringToTarget("SCImage"));
        client.setUrl(new URL("http://localhost:8080/ctx"));
        assertEquals("http://localhost:8080//ctx/AdminXML", client.getURLStringToTarget("AdminXML"));
        client.setUrl(new URL("https://localhost/ctx"));
        assertEquals("https://localhost:443//ctx/AdminXML", client.getURLStringToTarget("AdminXML"));

        client.setCiphers(new String[]{"TLS_NO_SUCH_CIPHER"});
        // setCiphers replaces the list and addCipher appends to it, so both suites get checked.
        client.addCipher("TLS_AES_128_GCM_SHA256");
        client.checkSslSettings();
        // Only the unknown suite is expected in the report that ends the error text.
        assertTrue(client.getError().endsWith("\nUnknown cipher suites:\nTLS_NO_SUCH_CIPHER\n"));
    }

    @Test
    void pingTheServer() {
        SwivelClient client = client();
        assertTrue(client.ping());
        // The second ping checks that one client can be used again.
        assertTrue(client.ping());
    }

    @Test
    void startSessionAndShowSecurityString() throws Exception {
        String name = user();
        // For sessionstart the server reads only Username, so this checks only that the
        // two-argument form still gives a session.
        assertFalse(client().startSession(name, "portal").isEmpty());
        String sessionID = client().startSession(name);
        SwivelClient client = client();
        assertTrue(isPng(client.singleChannelImage(sessionID).readAllBytes()));
        // The content type belongs to the last response, so it must be read on the client that
        // fetched the image.
        assertEquals("image/png", client.getContentType());
        assertTrue(client().getSecurityString(sessionID).matches("\\d{10}"));
        assertTrue(isPng(client().sendImageRequestBySessionId(sessionID)));
        // Without a session id the server makes a new string for the user.
        assertTrue(isPng(client().sendImageRequestByUsername(name)));
        client().createUser("ann lee", null, null, EnumSet.of(UserRight.SINGLE), PIN);
        // The server URL-decodes the query, so this passes only if the space in the name is
        // encoded on the way out.
        assertTrue(isPng(client().sendImageRequestByUsername("ann lee")));
        // For an unknown session the server answers 404 with no body.
        assertNull(client().sendImageRequestBySessionId("no-such-session"));
    }

    @Test
    void sendStringBySecondChannel() {
        String name = user();
        String sessionID = client().startSession(name);
        String string = client().getSecurityString(sessionID);
        assertTrue(client().dualChannelMessage(sessionID));
        // The message carries the session's existing string, not a new one, and it is the newest
        // message.
        assertEquals(name + ": Your security string is " + string, server.messages.get(server.messages.size() - 1));
        assertTrue(client().sendDualChannelMessageRequestBySessionId(sessionID));
        assertTrue(client().sendDualChannelMessageRequestByUsername(name));
        assertFalse(client().sendDualChannelMessageRequestByUsername("nobody"));
        assertFalse(client().isOnDemandMessage());
    }

    @Test
    void logIn() {
        String name = user();
        SwivelClient client = client();
        // A new user's password is empty, so a null password must count as empty for this to pass.
        assertTrue(client.login(name, null, sessionOtc(name, PIN)));
        // The server adds this warning on any login while the password is empty.
        assertEquals(List.of("No password set"), client.getWarnings());
        assertTrue(client().login(name, sessionOtc(name, PIN)));
        assertTrue(client().checkPassword(name, ""));

        // The session was opened for the single channel, so asking for DUAL is refused even with a
        // right OTC. That login still clears the string on the server, so a new session follows.
        assertFalse(client.login(name, "", sessionOtc(name, PIN), "DUAL"));
        assertEquals("ERROR_INCORRECT_CHANNEL", client.getError());
        String sessionID = client().startSession(name);
        String otc = otc(PIN, client().getSecurityString(sessionID));
        // This switches the user's channel to DUAL and resends the same string, so the OTC worked
        // out before it stays valid.
        client().dualChannelMessage(sessionID);
        assertTrue(client().login(name, "", otc, "DUAL"));
    }

    @Test
    void wrongCredentialsFailLogin() {
        String name = user();
        SwivelClient client = client();
        assertFalse(client.login(name, "", "0000"));
        // Two failures here stay under the server's lock limit of three.
        assertEquals("Wrong password or OTC", client.getError());
        assertFalse(client.login(name, "x" + sessionOtc(name, PIN)));
        // Only the start of the error is pinned; more text follows after the newline.
        assertTrue(client.getError().startsWith("Wrong password or OTC\n"));
        assertFalse(client().checkPassword(name, "guess"));
    }

    @Test
    void padImages() throws Exception {
        String sessionID = client().startSession(user());
        // The server serves pad images only for a known session id, so the unknown one at the end
        // gets nothing.
        assertTrue(isPng(client().sendPinPadRequest(sessionID, sessionID, "1")));
        assertTrue(isPng(client().sendPicturePadRequest(sessionID, sessionID, "2")));
        assertNull(client().sendPinPadRequest("no-such-session", "x", "1"));
    }

    @Test
    void pushAuthentication() throws Exception {
        String name = user();
        String sessionID = client().startSession(name);
        // Starting the push makes the server store the OTC for this session, which
        // checkPushRequest then reads back.
        assertTrue(isPng(client().startPushRequest(sessionID)));
        String otc = client().checkPushRequest(sessionID);
        assertEquals(PIN.length(), otc.length());
        assertTrue(client().login(name, "", otc));
        SwivelClient client = client();
        assertNull(client.startPushRequest("no-such-session"));
        // The server's empty 404 reply is expected to show up as this error text.
        assertEquals("404: Not Found", client.getError());
    }

    @Test
    void changeCredentials() {
        String name = user();
        String string = client().getSecurityString(client().startSession(name));
        // Both OTCs must use one string, because the server recovers the new PIN from the new OTC
        // on that string. On "3917460258", PIN 1357 gives "3140", which maps back to 1357.
        assertTrue(client().changePIN(name, "", null, otc(PIN, string), otc("1357", string)));
        assertTrue(client().login(name, "", sessionOtc(name, "1357")));
        assertTrue(client().changePassword(name, "", "first"));
        // The old password is no longer empty, so this change fails.
        assertFalse(client().changePassword(name, "", "second"));
        assertTrue(client().login(name, "first", sessionOtc(name, "1357")));
    }

    @Test
    void lockResetAndEndSessions() {
        String name = user();
        // Three locks reach the server's limit, so even the right OTC below is refused.
        for (int i = 0; i < 3; i++)
            client().increaseLock(name);
        SwivelClient client = client();
        assertFalse(client.login(name, "", sessionOtc(name, PIN)));
        assertEquals("User locked", client.getError());
        assertTrue(client().resetCode(name));
        // The server drops the stored code on any attempt, so a new code is needed before the
        // right one can pass.
        assertFalse(client().resetUser(name, "000000x"));
        assertTrue(client().resetCode(name));
        assertTrue(client().resetUser(name, lastCode(name)));
        assertTrue(client().login(name, "", sessionOtc(name, PIN)));

        client().changePassword(name, "", "kept");
        client().resetCode(name);
        // With false the password is kept; the two-argument form below is expected to clear it.
        assertTrue(client().resetUser(name, lastCode(name), false));
        assertTrue(client().checkPassword(name, "kept"));
        client().resetCode(name);
        assertTrue(client().resetUser(name, lastCode(name)));
        assertTrue(client().checkPassword(name, ""));

        String sessionID = client().startSession(name);
        assertTrue(client().killSession(name));
        // After the user's sessions are ended, the old session's string comes back empty.
        assertEquals("", client().getSecurityString(sessionID));
    }

    @Test
    void threeFailuresLockUntilReset() {
        String name = user();
        for (int i = 0; i < 3; i++)
            client().login(name, "", "0000");
        assertFalse(client().login(name, "", sessionOtc(name, PIN)));
        client().resetCode(name);
        client().resetUser(name, lastCode(name));
        assertTrue(client().login(name, "", sessionOtc(name, PIN)));
    }

    @Test
    void provisioningAndConfirmationCodes() {
        String name = user();
        assertTrue(client().getProvisionCode(name));
        assertTrue(server.messages.contains(name + ": Provision code: " + lastCode(name)));
        // Asking for the URL also replaces the user's stored provision code.
        assertTrue(client().getProvisionCodeURL(name).startsWith("otp://provision/" + name + "?code="));
        assertNull(client().getProvisionCodeURL("nobody"));
        assertTrue(client().sendConfirmationCode(name));
        String code = lastCode(name);
        assertTrue(client().validateConfirmationCode(name, code));
        // A confirmation code works only once.
        assertFalse(client().validateConfirmationCode(name, code));
    }

    @Test
    void oathTokens() {
        String name = user();
        assertTrue(client().addOath("T-" + name, "3132333435", "HOTP"));
        // A serial can be added only once.
        assertFalse(client().addOath("T-" + name, "3132333435", "HOTP"));
        assertTrue(client().getSyncedToken(name, "123456", "654321"));
        // The server takes any two different OTPs of six to eight digits and refuses equal ones.
        assertFalse(client().getSyncedToken(name, "123456", "123456"));
        assertTrue(client().ocraResponseValid(name, "4711", "12345678"));
        assertFalse(client().ocraResponseValid(name, "4711", "12ab"));
        assertTrue(client().deleteOath("T-" + name, null, null));
        assertFalse(client().deleteOath("T-" + name, null, null));
    }

    @Test
    void claims() {
        String name = user();
        String claim = client().generateClaim(name, null, sessionOtc(name, PIN), "https://app/claims");
        // Only a prefix is compared, because the claim ends with the time it was issued.
        assertTrue(claim.startsWith("user=" + name + ";endpoint=https://app/claims;"), claim);
        SwivelClient client = client();
        // Without a right login the claim is null and the login error is kept.
        assertNull(client.generateClaim(name, null, "0000", "https://app/claims"));
        assertEquals("Wrong password or OTC", client.getError());
        assertTrue(client().generateSSoClaim(name, "sso").startsWith("user=" + name + ";endpoint=sso;"));
    }

    @Test
    void lookUsersUp() {
        String name = "lookup" + ++users;
        // Rights are null here; the email holds the name, so the lookup by attribute is unique.
        client().createUser(name, Map.of("email", name + "@example.com"), Set.of("auditors"), null, PIN);
        assertTrue(client().getUserExists(name));
        assertFalse(client().getUserExists("nobody"));
        assertEquals(name, client().getUsernameByAttribute("email", name + "@example.com"));
        // Groups are gathered across all users on the server.
        assertTrue(client().getAllGroups().contains("auditors"));
    }

    @Test
    void createAndReadUsers() throws Exception {
        String name = "reader" + ++users;
        Map<String, String> attrs = Map.of("email", "r@example.com", "phone", "+44 1 2");
        assertTrue(client().createUser(name, attrs, Set.of("staff", "admins"), EnumSet.of(UserRight.SINGLE, UserRight.DUAL), PIN));
        assertTrue(client().readUser(name).contains("<User name=\"" + name + "\">"));
        assertEquals(new TreeMap<>(attrs), client().getUserAttributes(name, null));
        // A key list limits the result to those attributes.
        assertEquals(Map.of("email", "r@example.com"), client().getUserAttributes(name, List.of("email")));
        assertEquals("r@example.com", client().getUserAttribute(name, "email"));
        List<String> groups = new ArrayList<>();
        assertTrue(client().getUserGroups(name, groups));
        // The server keeps groups sorted, so this order is fixed.
        assertEquals(List.of("admins", "staff"), groups);
        Set<UserRight> rights = EnumSet.noneOf(UserRight.class);
        assertTrue(client().loadUserRights(name, rights));
        // The server writes rights in lowercase, and they are expected back as enum values.
        assertEquals(EnumSet.of(UserRight.SINGLE, UserRight.DUAL), rights);

        SwivelClient client = client();
        assertTrue(client.createUser("digitless" + users, null, null, null, "12a4"));
        // A PIN that is not all digits still creates the user, but with no Credentials element and
        // so no PIN.
        assertFalse(client.getRequest().contains("Credentials"));
        assertTrue(client().getUserExists("digitless" + users));
        assertFalse(client.createUser(name, null, null, null, PIN));
        assertEquals("User exists: " + name, client.getError());
    }

    @Test
    void unknownUserFails() throws Exception {
        // readUser returns the raw response, failures included.
        assertTrue(client().readUser("nobody").contains("<Result>FAIL</Result><Error>Unknown user: nobody</Error>"));
        SwivelClient client = client();
        assertNull(client.getUserAttributes("nobody", null));
        assertEquals("Unknown user: nobody", client.getError());
        assertFalse(client().sendMessage("nobody", "hello"));
    }

    @Test
    void wrongSecretIsRefused() {
        String name = user();
        SwivelClient client = client();
        client.setSecret("wrong");
        assertEquals("", client.startSession(name));
        assertEquals("Wrong secret", client.getError());
        // The admin path checks the secret too and keeps the same error.
        assertNull(client.getUserAttributes(name, null));
        assertEquals("Wrong secret", client.getError());
    }

    @Test
    void updateUsers() {
        String name = user();
        assertTrue(client().sendUpdateAttributeRequest(name, "dept", "ops"));
        assertTrue(client().sendUpdateAttributesRequest(name, Map.of("email", "u@example.com", "site", "north")));
        assertTrue(client().sendUpdatePhoneNumberRequest(name, "+44 700"));
        assertFalse(client().sendUpdateAttributeRequest("nobody", "dept", "ops"));
        assertFalse(client().sendUpdateAttributesRequest("nobody", Map.of("dept", "ops")));
        // The phone number is expected under the "phone" attribute, and updates merge with earlier
        // ones.
        assertEquals(Map.of("dept", "ops", "email", "u@example.com", "site", "north", "phone", "+44 700"),
                client().getUserAttributes(name, null));
        assertTrue(client().syncRepository(AuthServer.REPOSITORY));
        assertFalse(client().syncRepository("elsewhere"));
    }

    @Test
    void messageUsers() {
        String name = user();
        assertTrue(client().sendMessage(name, "Hello & 'bye'"));
        // The message text is expected back exactly, with & and ' unescaped.
        assertEquals(name + ": Hello & 'bye'", server.messages.get(server.messages.size() - 1));
        assertTrue(client().sendTestMessageRequest(name));
        assertEquals(name + ": TEST", server.messages.get(server.messages.size() - 1));
    }

    @Test
    void audit() {
        // The report lists only entries at or after this time; the name filter drops other tests'
        // users.
        Timestamp since = new Timestamp(System.currentTimeMillis() - 1000);
        String name = user();
        client().login(name, "", sessionOtc(name, PIN));
        // Only LOGIN_PASSED is asked for, so the failed login must not appear.
        client().login(name, "", "0000");
        List<String> passed = new ArrayList<>();
        for (UserAudit entry : client().getUserAudit(AuthServer.REPOSITORY, since, AuthServer.LOGIN_PASSED)) {
            if (entry.getUserName().equals(name)) {
                passed.add(entry.getActivity());
                // Each timestamp must parse with Timestamp.valueOf.
                assertFalse(Timestamp.valueOf(entry.getTimestamp()).before(since));
            }
        }
        assertEquals(List.of("login passed"), passed);
    }

    @Test
    void licensingIsRefused() {
        SwivelClient client = client();
        assertFalse(client.isLicenseValid("product"));
        assertEquals("Licence refused: this stand-in holds no licence", client.getError());
        assertNull(client().getLicenceInfo("key"));
        assertFalse(client().updateLicence("site", "key", "full", "info"));
        // The server refuses every licence action.
        assertFalse(client().addSiteId("site"));
    }

    @Test
    void thirdPartyStrings() {
        String name = user();
        SwivelClient client = client();
        assertTrue(client.getStrings(name, "portal", "data").contains("<Result>PASS</Result>"));
        // The no-argument getSecurityString reads the string from this client's last getStrings
        // call. Login accepts it because that call made it the user's current string.
        String string = client.getSecurityString();
        assertTrue(string.matches("\\d{10}"));
        assertTrue(client().login(name, "", otc(PIN, string)));
    }
}
