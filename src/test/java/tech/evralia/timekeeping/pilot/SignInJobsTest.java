/*
 * Drives sign-in, account setup, password reset, the app lock, switching and suspending companies,
 * update checks and the automatic-time guard through Jobs command lines. Each test starts its own
 * CompanyServer from target/server. The server is kept so that emailedCode can read its outbox for
 * verification codes. status makes bearer calls straight through ApiClient to see which tokens the
 * server still accepts. Some tests also read SecureStore to reach the phone's saved credentials.
 */
package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.device.DeviceRunner;
import stubs.device.Start;
import stubs.server.CompanyServer;

/** Sign-in, account and app-lock jobs, driven as a user drives the start command, against the server stand-in. */
@RunWith(DeviceRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInJobsTest {
    private final Start phone = new Start();
    /**
     * Set in launch for each test, so the helpers read the outbox of the server this phone talks
     * to.
     */
    private CompanyServer server;

    @Before public void launch() throws Exception {
        server = CompanyServer.start(Path.of("target/server"));
        phone.launch(server);
    }

    @Test public void signInRefusesEmptyFieldsShowsTheServersMessageThenOpensTheGate() {
        // With username and password empty, the refusal appears at once, so a plain contains check
        // is enough without waiting.
        Jobs.run(phone, "type COMPANY1 NORTHWIND", "tap Sign in");
        assertTrue(Jobs.screen(phone).contains("Enter your employee username and password."));
        Jobs.run(phone, "type Username maria.santos", "type Password wrong-password", "tap Sign in");
        Jobs.await(phone, "The username or password is incorrect.");
        Jobs.run(phone, "type Password Northwind-pilot-2025", "tap Sign in");
        Jobs.await(phone, "Welcome back, Maria");
    }

    @Test public void onboardingLeadsToTheHomeScreenWhichALaterLaunchOpens() {
        // A fresh launch opens on the sign-in screen.
        assertTrue(Jobs.screen(phone).contains("Employee sign in"));
        Jobs.home(phone);
        Jobs.await(phone, "Bayside Foods Corp. | Online");
        // Back from Home leaves no screen. The resume report then shows MainActivity opening
        // OfflineActivity and closing, so a later launch reaches the onboarded app without signing
        // in.
        assertTrue(Jobs.run(phone, "back").contains("the app has no screen"));
        assertTrue(Jobs.run(phone, "resume").contains("opened MainActivity; opened OfflineActivity; closed MainActivity"));
        Jobs.await(phone, "Client Visits");
    }

    @Test public void signingInToAnotherCompanyAsksToConnectFirst() {
        Jobs.signIn(phone, "NORTHWIND", "maria.santos", "Northwind-pilot-2025");
        Jobs.await(phone, "Welcome back, Maria");
        // Signing out and clearing the company field lets a different company code be typed.
        Jobs.run(phone, "tap Sign out", "clear COMPANY1");
        Jobs.signIn(phone, "BAYSIDE", "carlo.dizon", "Bayside-pilot-2025!");
        // Signing in to a second company on the same phone first asks to connect to it.
        Jobs.await(phone, "Connect to BAYSIDE?");
        Jobs.run(phone, "tap Continue");
        Jobs.await(phone, "Welcome back, Carlo");
    }

    @Test public void newEmployeeSetsUpAnAccountWithTheNoticeAndATypedCode() throws Exception {
        Jobs.run(phone, "tap Set up account", "type COMPANY1 NORTHWIND", "type name@company.com jose.reyes@northwind.example",
                "tap Read and acknowledge");
        Jobs.await(phone, "Northwind Logistics collects");
        Jobs.run(phone, "tap I acknowledge", "tap Send verification code");
        Jobs.await(phone, "Check j***@northwind.example");
        // The field labelled 000000 is filled with the six-digit code taken from the server's
        // outbox.
        Jobs.run(phone, "type 000000 " + emailedCode(), "tap Verify code");
        Jobs.await(phone, "Create your account");
        Jobs.run(phone, "type Choose username jose.reyes", "type Password Jose-reyes-passphrase",
                "type Confirm password Jose-reyes-passphrase", "tap Save & continue");
        Jobs.await(phone, "Welcome back, Jose");
        Jobs.run(phone, "tap Unlock with fingerprint", "biometric ok");
        Jobs.await(phone, "1 · Secure this phone");
    }

    @Test public void passwordResetWithAPastedCodeThenSignInWithTheNewPassword() throws Exception {
        Jobs.run(phone, "tap Forgot password?", "type COMPANY1 NORTHWIND", "type name@company.com maria.santos@northwind.example",
                "tap Send verification code");
        Jobs.await(phone, "Check m***@northwind.example");
        // The code is put on the clipboard with spaces around it, so Paste code has to handle
        // surrounding whitespace for Verify to pass.
        Jobs.run(phone, "clipboard  " + emailedCode() + " ", "tap Paste code", "tap Verify code");
        Jobs.await(phone, "Username: maria.santos");
        Jobs.run(phone, "type Password Maria-new-passphrase", "type Confirm password Maria-new-passphrase", "tap Save & continue");
        Jobs.await(phone, "Account saved. Sign in using your username and new password.");
        // Only the password is typed, so after the reset the sign-in form must still hold the
        // company and username.
        Jobs.run(phone, "type Password Maria-new-passphrase", "tap Sign in");
        Jobs.await(phone, "Welcome back, Maria");
    }

    @Test public void gateUnlocksWithPinOrFingerprintAndLocksAfterTheTimeout() {
        Jobs.signIn(phone, "NORTHWIND", "maria.santos", "Northwind-pilot-2025");
        Jobs.await(phone, "Welcome back, Maria");
        // Each "biometric ok" answers the prompt that the tap before it opened.
        Jobs.run(phone, "tap Use phone PIN", "biometric ok");
        Jobs.await(phone, "1 · Secure this phone");
        // A failed match shows a retry message. The next ok completes the same step.
        Jobs.run(phone, "tap Use phone PIN or biometric", "biometric fail");
        Jobs.await(phone, "Not recognized. Try again or use your phone PIN.");
        Jobs.run(phone, "biometric ok");
        Jobs.await(phone, "2 · Submit your face photo");
        // NORTHWIND locks 60 s after the app leaves the screen.
        Jobs.run(phone, "home");
        // 59 s after leaving is under NORTHWIND's 60 s, so resuming opens no unlock screen. Going
        // home again restarts the count, and a full 60 s brings the unlock screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(Jobs.run(phone, "resume").contains("AppUnlockActivity"));
        Jobs.run(phone, "home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(Jobs.run(phone, "resume").contains("opened AppUnlockActivity"));
        Jobs.await(phone, "Unlock to continue");
    }

    @Test public void quickUnlockOpensTheSavedAccountWhenItChangedDuringThePrompt() throws Exception {
        Jobs.signIn(phone, "NORTHWIND", "maria.santos", "Northwind-pilot-2025");
        Jobs.await(phone, "Welcome back, Maria");
        // The tap opens the prompt and leaves it waiting while the saved credentials change
        // underneath it.
        Jobs.run(phone, "tap Unlock with fingerprint");
        // A background call renews the credentials while the prompt is open.
        SecureStore store = SecureStore.get(RuntimeEnvironment.getApplication());
        ApiClient.request(store.session(), "/mobile/v1/access-status", null);
        // Unlocking a changed session leads to sign-in, which asks to unlock it first.
        Jobs.run(phone, "biometric ok", "tap Unlock with fingerprint", "biometric ok");
        // After the changed session, the app asks for Quick unlock with a biometric before it
        // reaches onboarding.
        Jobs.await(phone, "Quick unlock");
        Jobs.run(phone, "tap Biometric", "biometric ok");
        Jobs.await(phone, "1 · Secure this phone");
    }

    @Test public void securityScreenNoticeDevicesUpdateAndSignOutRevokingTheToken() throws Exception {
        // Every sign-in and renewal lasts 3 s, so the calls below also renew expired sign-ins.
        Jobs.run(phone, "server sign-in-minutes BAYSIDE 0.05");
        Jobs.home(phone);
        Jobs.run(phone, "tap Settings", "tap App security", "tap Save preferences");
        Jobs.await(phone, "Unlock to continue");
        Jobs.run(phone, "tap Unlock with fingerprint", "biometric ok", "tap Employee policy", "tap Company employee notice");
        Jobs.await(phone, "Record your own Time In and Time Out");
        SecureStore store = SecureStore.get(RuntimeEnvironment.getApplication());
        JSONObject mine = store.session();
        // A second sign-in for the same employee with another installation_id shows in the device
        // list as "Other phone".
        JSONObject other = ApiClient.request(new JSONObject().put("server", mine.getString("server")), "/mobile/v1/login",
                new JSONObject().put("company_code", "BAYSIDE").put("username", "carlo.dizon").put("password", "Bayside-pilot-2025!")
                        .put("installation_id", "other-phone").put("device_label", "Other phone"));
        Jobs.run(phone, "tap Done", "wait 3", "tap Load devices");
        Jobs.await(phone, "Other phone");
        Jobs.run(phone, "tap Sign out this device", "tap Revoke");
        // Waits up to about 10 s for the revoked device to leave the list before its token is
        // checked.
        for (int i = 0; i < 50 && Jobs.screen(phone).contains("Other phone"); i++) phone.command("wait 0.2");
        // The other phone's token alone now gets 401.
        assertEquals(401, status(mine.getString("server"), other.getString("token")));
        Jobs.run(phone, "tap Back to Settings");
        Jobs.openHome(phone);
        Jobs.run(phone, "tap Settings", "tap Sign out", "tap Sign out");
        Jobs.await(phone, "Employee sign in");
        // Sign-out puts the token in store.revocations(). Waiting until that list has no entries
        // means it was sent, and then the saved token must get 401.
        for (int i = 0; i < 50 && store.revocations().length() > 0; i++) phone.command("wait 0.2");
        assertEquals(401, status(mine.getString("server"), store.savedSession().getString("token")));
    }

    @Test public void suspendedCompanyThenSignInAgain() {
        Jobs.home(phone);
        // The suspension shows after Refresh. Resuming the company on the server still asks the
        // employee to sign in again.
        Jobs.run(phone, "server suspend BAYSIDE", "tap Settings", "tap Refresh");
        Jobs.await(phone, "Company access suspended");
        Jobs.run(phone, "server resume BAYSIDE", "tap Check company access");
        Jobs.await(phone, "Sign in again to restore company access.");
        Jobs.run(phone, "tap Sign in to the same account");
        Jobs.await(phone, "Employee sign in");
    }

    @Test public void checkForUpdatesShowsARelease() {
        Jobs.run(phone, "tap Check for app updates");
        Jobs.await(phone, "No newer app version is currently published.");
        // The release line publishes 1.0.8, which the second check then reports.
        Jobs.run(phone, "tap OK", "server release 12 1.0.8", "tap Check for app updates");
        Jobs.await(phone, "Update available · 1.0.8");
    }

    @Test public void automaticDateAndTimeOffShowsTheGuard() {
        // Turning automatic date and time off brings up the guard, and turning it back on removes
        // it.
        Jobs.run(phone, "time auto off");
        Jobs.await(phone, "Turn on automatic date & time");
        Jobs.run(phone, "time auto on");
        // This is checked without waiting, so the guard must go as soon as the setting is back on.
        assertFalse(Jobs.screen(phone).contains("Turn on automatic date & time"));
    }

    /** The newest code the server stand-in "emailed", once it has been written. */
    private String emailedCode() throws Exception {
        for (int i = 0; i < 50; i++) {
            // Reads the whole outbox on each try and takes the six digits after "code=" at the end
            // of the file, allowing trailing whitespace. It retries every 0.2 s, 50 times or about
            // 10 s, before failing.
            Matcher code = Pattern.compile("code=(\\d{6})\\s*$").matcher(Files.readString(server.outbox()));
            if (code.find()) return code.group(1);
            phone.command("wait 0.2");
        }
        throw new AssertionError("No code was emailed");
    }

    /** The HTTP status the server gives a bearer call with this token alone. */
    private static int status(String origin, String token) throws Exception {
        try {
            // Only server and token are sent, so nothing else from a saved session affects the
            // call.
            ApiClient.request(new JSONObject().put("server", origin).put("token", token), "/mobile/v1/sessions", null);
            return 200;
        } catch (ApiClient.Failure failure) {
            // Any refusal is returned as its status, and success counts as 200.
            return failure.status;
        }
    }
}
