/*
 * Runs the backend client against a local StubServer under Robolectric: register, log in and a
 * call made with the stored token, a wrong password, reaching a host name through a DNS responder,
 * and a port where nothing listens. setUp points the app at the stub before each test. tearDown
 * stops the stub and clears all three system properties a test can set, so a server address or
 * resolver set by one test never reaches the next.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;
import standins.DnsResponder;

/** The backend client against the stub server, as AccountActivity and the family dialog use it. */
@RunWith(RobolectricTestRunner.class)
public class ObnoVanApiTest {
    private StubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub take any free port; pointAppHere returns the stub itself, so one
        // line both starts it and aims the client at it.
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    /**
     * Sends the action without a token, then lets handleAuthResponse turn the reply into a
     * Session; on success the token is stored, which getToken reads back below.
     */
    private static Session signIn(Context ctx, String action, Map<String, ?> body) {
        return ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, action, null, body, 2));
    }

    @Test
    public void registerThenLogInThenACallWithTheToken() throws Exception {
        Session created = signIn(ctx, "register", Map.of("email", "parent@example.com", "password", "secret-1", "phone", "+15550100"));
        assertTrue(created.error, created.ok);

        Session session = signIn(ctx, "login", Map.of("email", "parent@example.com", "password", "secret-1"));
        assertTrue(session.error, session.ok);
        // Each sign-in gets a fresh token, so the login token differs from the one register gave.
        assertNotEquals(created.token, session.token);
        assertEquals(session.token, ObnoVanApi.getToken(ctx));
        assertTrue(ObnoVanApi.isSignedIn(ctx));

        JSONObject family = ObnoVanApi.fetchJson(ObnoVanApi.instance, "family_code", ObnoVanApi.getToken(ctx), null, 12);
        assertTrue(family.optBoolean("ok"));
        assertEquals(8, family.getString("code").length());
        // The same call with a token the server never issued is refused.
        assertFalse(ObnoVanApi.fetchJson(ObnoVanApi.instance, "family_code", "forged", null, 12).optBoolean("ok"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertTrue(signIn(ctx, "register", Map.of("email", "kid@example.com", "password", "right-pass", "phone", "")).ok);
        String token = ObnoVanApi.getToken(ctx);

        // A refused login must leave the token stored by register in place, not clear or replace
        // it.
        Session refused = signIn(ctx, "login", Map.of("email", "kid@example.com", "password", "wrong-pass"));
        assertFalse(refused.ok);
        assertEquals("Wrong email or password", refused.error);
        assertEquals(token, ObnoVanApi.getToken(ctx));
    }

    @Test
    public void aNameTheSystemCannotResolveIsReachedThroughTheDnsFallback() throws Exception {
        // No system resolver knows a name under the reserved .invalid domain, so a connection can
        // only open through the fallback resolver mapped here.
        try (DnsResponder dns = new DnsResponder(Map.of("api.obnovan.invalid", "127.0.0.1"))) {
            System.setProperty("obnovan.dns", dns.hostPort());
            HttpsURLConnection conn = SecureConnector.INSTANCE.openSecureConnection(5000, 0, "https://api.obnovan.invalid/obnovan-api.php?action=ping");
            // The host is swapped for the address the responder gave and the https port is written
            // out, and the responder saw exactly one query.
            assertEquals("https://127.0.0.1:443/obnovan-api.php?action=ping", conn.getURL().toString());
            assertEquals(List.of("api.obnovan.invalid"), dns.queries());
            // an http URL without a port is retried over https, on https's port
            assertEquals(443, SecureConnector.INSTANCE.openSecureConnection(5000, 0, "http://api.obnovan.invalid/x").getURL().getPort());
        }
    }

    @Test
    public void unreachableServerGivesNull() throws Exception {
        // The socket takes a free port and try-with-resources closes it, so the port the client is
        // sent to below has nothing listening.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("obnovan.api", "http://127.0.0.1:" + closed + "/obnovan-api.php");
        JSONObject reply = ObnoVanApi.callApi(ObnoVanApi.instance, "login", null, Map.of("email", "a@example.com", "password", "x"), 2);
        assertNull(reply);
        // A null reply still yields a Session, marked failed, and no token is saved.
        Session session = ObnoVanApi.handleAuthResponse(ctx, reply);
        assertFalse(session.ok);
        assertNull(ObnoVanApi.getToken(ctx));
    }
}
