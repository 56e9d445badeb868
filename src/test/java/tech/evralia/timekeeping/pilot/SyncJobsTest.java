/*
 * Drives the app end to end under a device runner, against a company server started from
 * target/server. Control goes through text commands sent to the Start helper: taps, typing, waits,
 * network toggles and server stop, start, suspend and resume. Every test begins at Home; checks
 * read screen text through Jobs.await and the server's stored records through records(). The visit
 * helper stops at the confirmation screen before saving, so each test decides whether the server
 * or network is up when Save record is tapped. Some tests also call SecureStore, ApiClient and
 * FaceChallengeClient directly to build states the screens alone do not reach.
 */
package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.device.DeviceRunner;
import stubs.device.Start;
import stubs.server.CompanyServer;

/** Home, the offline queue, sync and company access, driven as a user drives the start command. */
@RunWith(DeviceRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SyncJobsTest {
    /**
     * JUnit 4 makes a new test-class instance per test, so each test gets its own Start.
     */
    private final Start phone = new Start();

    /**
     * The server starts before the phone launches, and the wait for Home makes every test begin
     * from the same screen.
     */
    @Before public void launch() throws Exception {
        phone.launch(CompanyServer.start(Path.of("target/server")));
        Jobs.home(phone);
    }

    /** Client Visits → site name → selfie → the confirmation, where the record is saved. */
    private void visit() {
        Jobs.run(phone, "tap Client Visits", "type Client / site name Jollibee Makati", "tap Take selfie");
        // The capture button only appears once the camera screen is up, so the wait must come
        // before tapping it.
        Jobs.await(phone, "Capture selfie");
        Jobs.run(phone, "tap Capture selfie");
        Jobs.await(phone, "Save record");
    }

    /**
     * Read fresh on each call, so polling loops see records as soon as the server stores them.
     */
    private String records() { return phone.command("server records BAYSIDE carlo.dizon"); }

    @Test public void homeShowsStatusActionsClockPendingCountAndConnection() {
        String home = Jobs.await(phone, "Online · Approved face ready");
        // The clock shows as hh:mm AM/PM between pipe separators; only the format is checked,
        // since the time depends on when the test runs.
        assertTrue(home, home.matches(".*\\| \\d\\d:\\d\\d [AP]M \\|.*"));
        // Before any punch, Time In is the only enabled punch and the queue is empty.
        assertTrue(home, home.contains("Time In | Time Out (disabled) | Ready for Time In | No pending punches"));
    }

    @Test public void aSavedVisitIsSyncedOnceAndItsReceiptShows() {
        visit();
        Jobs.run(phone, "tap Save record");
        Jobs.await(phone, "Submitted | ");
        Jobs.await(phone, "Received. HR will review it");
        Jobs.run(phone, "tap Back to Home", "tap Recent activity");
        Jobs.await(phone, "Client visit · Check in");
        Jobs.await(phone, "Submitted for HR review");
        // Exactly one record is stored on the server, of type visit_in and in state for_review.
        assertTrue(records(), records().contains("1 record(s) stored. visit_in for_review"));
    }

    @Test public void syncWhileTheServerIsStoppedKeepsTheRecordAndSyncNowDeliversItOnce() {
        visit();
        // Stopping the server before saving makes the first delivery fail, so the record stays
        // queued on the phone.
        Jobs.run(phone, "server stop", "tap Save record");
        Jobs.await(phone, "Saved on this phone");
        Jobs.run(phone, "tap Back to Home");
        Jobs.await(phone, "Offline · 1 saved on this phone, pending sync");
        Jobs.run(phone, "tap Recent activity", "tap Sync now");
        Jobs.await(phone, "Server unreachable. 1 saved record(s) stay on this phone");
        Jobs.run(phone, "server start", "tap Sync now");
        Jobs.await(phone, "Submitted for HR review");
        // A further Sync now after delivery, followed by a 2 s wait, must not resend: the server
        // still reports one record.
        Jobs.run(phone, "tap Sync now", "wait 2");
        assertTrue(records(), records().contains("1 record(s) stored."));
    }

    @Test public void theBackgroundJobDeliversARecordWithoutTheScreen() {
        visit();
        Jobs.run(phone, "server stop", "tap Save record");
        Jobs.await(phone, "Saved on this phone");
        // home sends the app to the background, so delivery has to come from the scheduled job.
        Jobs.run(phone, "home", "server start");
        // The failed sync paces the next try by 15 to 19 s; the job then runs without the app.
        for (int i = 0; i < 150 && !records().contains("1 record(s)"); i++) Jobs.run(phone, "wait 0.2");
        // The poll above gives up after 150 waits of 0.2 s, 30 s in all, which covers the paced
        // retry; the assertion message then shows the server's records.
        assertTrue(records(), records().contains("1 record(s) stored. visit_in for_review"));
        Jobs.run(phone, "resume");
        // Back in the app, the confirmation shows the receipt that the background job obtained.
        Jobs.await(phone, "Received. HR will review it");
    }

    @Test public void aVisitSavedWithoutNetworkIsDeliveredOnceWhenTheNetworkReturns() {
        Jobs.run(phone, "network off");
        visit();
        Jobs.run(phone, "tap Save record");
        Jobs.await(phone, "Saved on this phone");
        Jobs.run(phone, "tap Back to Home");
        Jobs.await(phone, "Offline · 1 saved on this phone, pending sync");
        // Only the network returns here, with no Sync now tap, so delivery must start by itself
        // within the same 30 s poll.
        Jobs.run(phone, "network on");
        for (int i = 0; i < 150 && !records().contains("1 record(s)"); i++) Jobs.run(phone, "wait 0.2");
        Jobs.await(phone, "No pending punches");
        assertTrue(records(), records().contains("1 record(s) stored. visit_in for_review"));
    }

    @Test public void aRecordWhoseIdTheServerHoldsWithOtherContentIsBlockedForHr() throws Exception {
        visit();
        Jobs.run(phone, "server stop", "tap Save record");
        Jobs.await(phone, "Saved on this phone");
        Jobs.run(phone, "server start");
        // Another copy of the account sends the same request ID with other remarks first.
        SecureStore store = SecureStore.get(RuntimeEnvironment.getApplication());
        // Takes the signed-in session and one queued record from the phone's store, then posts
        // that record with changed remarks. The server thus already holds its request ID with
        // other content before the phone syncs.
        JSONObject owner = store.session(), copy = store.events(owner.getString("scope"), true, 1).getJSONObject(0);
        ApiClient.request(owner, "/mobile/v1/sync", new JSONObject().put("records", new JSONArray().put(copy.put("remarks", "other"))));
        Jobs.run(phone, "tap Back to Home", "tap Recent activity", "tap Sync now");
        // The phone's sync meets the clash and shows the record as needing HR review, while the
        // server keeps only the first copy.
        Jobs.await(phone, "Record needs HR review");
        assertTrue(records(), records().contains("1 record(s) stored."));
    }

    @Test public void aSuspendedCompanyShowsTheAccessScreensUntilTheUserSignsInAgain() {
        Jobs.run(phone, "tap Recent activity");
        Jobs.await(phone, "Sync now");
        // The suspension shows up once the app returns to the foreground.
        Jobs.run(phone, "server suspend BAYSIDE", "home", "resume");
        Jobs.await(phone, "Company access suspended");
        // Resuming the company does not restore access by itself; the access check leads to a
        // fresh sign-in.
        Jobs.run(phone, "server resume BAYSIDE", "tap Check company access");
        Jobs.await(phone, "Sign in to the same account");
        Jobs.run(phone, "tap Sign in to the same account");
        Jobs.await(phone, "Employee sign in");
    }

    @Test public void syncFillsTheOfflineFaceCheckPool() throws Exception {
        Jobs.run(phone, "tap Recent activity");
        Jobs.await(phone, "Sync now");
        // After a sync, a face challenge started for Time In runs in offline mode, which shows
        // that the sync filled the offline pool.
        JSONObject ticket = FaceChallengeClient.start(RuntimeEnvironment.getApplication(), "in", "", true);
        assertEquals("offline", ticket.getString("mode"));
    }
}
