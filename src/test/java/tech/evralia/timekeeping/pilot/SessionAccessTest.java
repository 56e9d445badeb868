/*
 * Checks two session rules below the screens. A bearer call refused with 401 empties the saved
 * session. AppSecurity locks only after the auto-lock period has passed since the last visible
 * screen stopped, with the server's period clamped to 30–300 s. The first test signs in through
 * the phone. The second saves a session directly and drives AppSecurity.state's start and stop
 * calls by hand under the shadow clock.
 */
package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.device.DeviceRunner;
import stubs.device.Start;
import stubs.server.CompanyServer;

/** The app-lock timing and the bearer-call access rules that every signed-in screen rests on. */
@RunWith(DeviceRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionAccessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void aRevokedTokenGets401AndLocksTheSession() throws Exception {
        Start phone = new Start();
        phone.launch(CompanyServer.start(Path.of("target/server")));
        Jobs.signIn(phone, "NORTHWIND", "maria.santos", "Northwind-pilot-2025");
        Jobs.await(phone, "Welcome back, Maria");
        SecureStore store = SecureStore.get(app);
        JSONObject session = store.session();
        // With live credentials, access-status answers active before they are revoked.
        assertEquals("active", ApiClient.request(session, "/mobile/v1/access-status", null).optString("state"));
        // Signed out elsewhere: the server revokes this phone's credentials.
        ApiClient.request(new JSONObject().put("server", session.getString("server")).put("token", session.getString("token")),
                "/mobile/v1/logout", new JSONObject());
        // store.session() is read again, after the logout. The refused call must throw a Failure
        // that carries its HTTP status.
        ApiClient.Failure failure = assertThrows(ApiClient.Failure.class,
                () -> ApiClient.request(store.session(), "/mobile/v1/sessions", null));
        assertEquals(401, failure.status);
        // An empty JSONObject shows that the refused call cleared the stored session.
        assertEquals(0, store.session().length());
    }

    @Test public void autoLockFollowsThePolicyClampedTo30Through300SecondsAfterTheLastScreenStops() throws Exception {
        // Each pair is the policy's value and the period expected after clamping: 10 rises to 30,
        // and 900 falls to 300.
        for (int[] policy : new int[][] {{10, 30}, {900, 300}}) {
            SecureStore.get(app).saveSession("https://web.company.example:443", "a".repeat(64), new JSONObject()
                    .put("company", new JSONObject().put("id", 1).put("code", "ACME").put("name", "Acme"))
                    .put("employee", new JSONObject().put("id", 7).put("name", "Ana Cruz"))
                    .put("server_epoch_ms", System.currentTimeMillis())
                    .put("security", new JSONObject().put("auto_lock_seconds", policy[0])));
            // A newly saved session starts locked until unlock is called.
            assertTrue(AppSecurity.locked(app));
            AppSecurity.state.unlock();
            AppSecurity.state.started();
            // Two starts stand for two screens. After the first stop, one is still shown, so no
            // amount of time locks the app.
            AppSecurity.state.started();
            AppSecurity.state.stopped(SystemClock.elapsedRealtime());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(policy[1]));
            assertFalse("one screen still shows", AppSecurity.locked(app));
            // The second stop is the last screen leaving, and the period counts from here. One
            // second short stays unlocked, and the full period locks.
            AppSecurity.state.stopped(SystemClock.elapsedRealtime());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(policy[1] - 1));
            assertFalse(AppSecurity.locked(app));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            assertTrue(AppSecurity.locked(app));
        }
    }
}
