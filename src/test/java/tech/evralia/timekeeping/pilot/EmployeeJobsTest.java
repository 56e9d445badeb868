/*
 * Drives the signed-in employee's tabs through Jobs command lines against a CompanyServer started
 * from target/server. The tabs covered are DTR records, overtime, leave and OB requests, profile,
 * settings, password, update checks and attendance reminders. Each test starts on Home, reached by
 * Jobs.home in launch, and calls open to reach a tab before tapping in it. Changes on the server
 * side, such as punches, a lost reply or a new release, are issued as "server" command lines on
 * the same phone. The assertions wait for text in the screen's texts joined with " | ".
 */
package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.device.DeviceRunner;
import stubs.device.Start;
import stubs.server.CompanyServer;

/** The employee tabs and reminders, driven as a user drives the start command, against the server stand-in. */
@RunWith(DeviceRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmployeeJobsTest {
    /**
     * JUnit builds a new instance for each test method, so every test launches its own phone.
     */
    private final Start phone = new Start();

    /**
     * Every test needs the seeded employee signed in, onboarded and on Home before open can find
     * the tab bar.
     */
    @Before public void launch() throws Exception {
        phone.launch(CompanyServer.start(Path.of("target/server")));
        Jobs.home(phone);
    }

    /** The tab, from Home. */
    private void open(String tab) {
        // Home redraws as its sync ends; a tap that lands on the old page is tapped again.
        for (int i = 0; i < 3 && !Jobs.screen(phone).contains(") | " + tab + " | Refresh"); i++) Jobs.run(phone, "tap " + tab, "wait 1");
        // If the tab header never appears within await's limit, the test fails here rather than at
        // a later tap.
        Jobs.await(phone, ") | " + tab + " | Refresh");
    }

    /** A reminder of this kind at the time, every day. */
    private void addReminder(String kind, LocalTime at) {
        // Formats the time as a US 12-hour clock and splits it into hour, minute and AM/PM. For
        // example, 7:05 PM becomes "7", "05" and "PM".
        String[] time = at.format(DateTimeFormatter.ofPattern("h mm a", Locale.US)).split(" ");
        // Switches the picker to text input and replaces the default 7 and 45 with the target hour
        // and minute, then sets AM/PM. Saturday and Sunday are added to Mon – Fri so the reminder
        // repeats on all seven days.
        Jobs.run(phone, "tap +  Add alarm", "tap Time In", "tap " + kind, "tap 7:45 AM",
                "tap Switch to text input mode for the time input.", "type 7 " + time[0], "type 45 " + time[1],
                "tap AM", "tap " + time[2], "tap OK", "tap Mon – Fri", "tap Saturday", "tap Sunday", "tap Done",
                "tap Add to list");
    }

    @Test public void dtrShowsTheServersDayAfterARefreshAndAnotherCutoff() {
        // Today is taken in Asia/Manila so that the punch dates below fall on that zone's current
        // day, not on the host's.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Manila"));
        Jobs.run(phone, "server punch BAYSIDE carlo.dizon in " + today + "T09:12");
        open("DTR Record");
        Jobs.await(phone, "Time in | 09:12 AM | (Time out —)");
        // The out punch reaches the screen only after Refresh, which the next awaits depend on.
        Jobs.run(phone, "server punch BAYSIDE carlo.dizon out " + today + "T17:40", "tap Refresh");
        // Shift 09:00–18:00: 8h 28m worked, 12 minutes late, 20 minutes early, in the summary and the day.
        Jobs.await(phone, "(Worked, 8h 28m) | 8h 28m | Worked | (Late, 12m) | 12m | Late | (Undertime, 20m)");
        Jobs.await(phone, "Complete | (Time in 09:12 AM) | Time in | 09:12 AM | (Time out 05:40 PM)");
        // Picks the half-month cutoff before the current one. On the 20th this is the 1st–15th of
        // this month. On the 10th it is the 16th to the last day of the previous month.
        LocalDate before = today.getDayOfMonth() > 15 ? today.withDayOfMonth(1) : today.minusMonths(1).withDayOfMonth(16);
        // The label that is tapped and awaited is built by DtrPanel.range from the same start and
        // end dates, so it matches the picker's entry.
        String cutoff = DtrPanel.range(before.toString(), (before.getDayOfMonth() == 1 ? before.withDayOfMonth(15)
            : before.withDayOfMonth(before.lengthOfMonth())).toString());
        Jobs.run(phone, "tap Cutoff");
        Jobs.await(phone, "Select cutoff");
        Jobs.run(phone, "tap " + cutoff);
        Jobs.await(phone, cutoff + " | Timekeeping Summary");
        // No punches were made in the earlier cutoff, so its list is empty.
        Jobs.await(phone, "0 records | No saved records for this cutoff yet.");
    }

    @Test public void workRequestNeedsReasonAndFormThenARetryAfterALostReplyIsTheSameSuccess() {
        open("Request");
        // Submitting with no reason shows the first refusal. The form check comes only after a
        // reason is typed.
        Jobs.run(phone, "tap Add schedule", "tap Add schedule", "tap Submit request");
        Jobs.await(phone, "Reason needed | Enter at least 5 characters describing your request.");
        Jobs.run(phone, "tap OK", "type Describe your request Inventory count after hours", "tap Submit request");
        Jobs.await(phone, "Signed form needed");
        // The camera line sets the image the scanner will capture, so it must come before the
        // scanner opens.
        Jobs.run(phone, "tap OK", "camera target/photos/page.png", "tap Scan signed form");
        Jobs.await(phone, "Scan signed OT form");
        Jobs.run(phone, "tap Capture");
        Jobs.await(phone, "Use scan");
        Jobs.run(phone, "tap Use scan");
        Jobs.await(phone, "Signed form attached | signed-OT.jpg");
        // Makes the server drop its reply to the requests call. The phone can't confirm the
        // submission and offers a retry of the same one.
        Jobs.run(phone, "server lose-reply requests", "tap Submit request");
        Jobs.await(phone, "Request not confirmed | The server did not answer in time.");
        Jobs.run(phone, "tap OK", "tap Retry same submission");
        Jobs.await(phone, "Request submitted | Signed form received. HR will review it.");
        Jobs.run(phone, "tap OK");
        String screen = Jobs.screen(phone);
        // Counts "(Overtime, " on the screen. Splitting with limit -1 keeps trailing empties, so
        // the count is pieces minus one. A count of exactly one means the lost-reply attempt and
        // its retry produced a single request.
        assertEquals(screen, 1, screen.split("\\(Overtime, ", -1).length - 1);
        Jobs.run(phone, "tap Overtime");
        Jobs.await(phone, "Status: Received");
        Jobs.await(phone, "Signed form: signed-OT.jpg");
    }

    @Test public void leaveRequestWithAFileChosenFromThePhone() {
        open("Request");
        Jobs.run(phone, "tap Leave");
        Jobs.await(phone, "4.0d | Available");
        Jobs.run(phone, "type Describe your request Family matter out of town", "tap Scan signed form");
        Jobs.await(phone, "Choose file");
        // The picked file keeps its own name, page.png. Camera scans are named signed-OT.jpg or
        // signed-OB-form.jpg instead.
        Jobs.run(phone, "tap Choose file", "pick target/photos/page.png");
        Jobs.await(phone, "Signed form attached | page.png");
        Jobs.run(phone, "tap Submit request");
        Jobs.await(phone, "Request submitted | Leave request sent for HR review.");
        Jobs.await(phone, "(Service Incentive Leave, ");
        // The one-day request moves 1.0 day from the 4.0 available to pending.
        Jobs.await(phone, "3.0d | Available | (Pending, 1.0 days)");
    }

    @Test public void obFormWithAScannedPage() {
        open("Request");
        // As in the overtime test, the camera image is set before Scan signed form opens the
        // scanner.
        Jobs.run(phone, "tap OB / Form", "tap Add schedule", "tap Request type, Official Business", "tap Attendance explanation",
            "tap Include working hours", "tap Add schedule", "type Describe your request Gate pass was not scanned",
            "camera target/photos/page.png", "tap Scan signed form");
        Jobs.await(phone, "Scan signed OB");
        Jobs.run(phone, "tap Capture");
        Jobs.await(phone, "Use scan");
        Jobs.run(phone, "tap Use scan");
        Jobs.await(phone, "signed-OB-form.jpg");
        Jobs.run(phone, "tap Submit request");
        Jobs.await(phone, "Request submitted | Signed form received. HR will review it.");
        Jobs.await(phone, "(Attendance Explanation, ");
    }

    @Test public void profileShowsTheEmployeeFromTheServer() {
        open("Profile");
        Jobs.await(phone, "Carlo Dizon | BS-0001 | Active");
        Jobs.await(phone, "Position | Line Supervisor | Work schedule | 9:00 AM – 6:00 PM");
        Jobs.run(phone, "tap Emergency contact");
        // The parenthesised text gives the row's expanded state as the screen texts report it.
        Jobs.await(phone, "(Emergency contact, expanded)");
    }

    @Test public void settingsChangePasswordCheckUpdatesAndSignOut() {
        open("Settings");
        Jobs.run(phone, "tap Offline attendance ready");
        Jobs.await(phone, "Your approved face is saved on this phone.");
        // A wrong current password is refused first. The change then succeeds only with the
        // current one.
        Jobs.run(phone, "back", "tap Change password", "type Current password wrong-password-123",
            "type New password Bayside-new-passphrase-2026", "type Confirm new password Bayside-new-passphrase-2026",
            "tap Update password");
        Jobs.await(phone, "The current password is incorrect.");
        Jobs.run(phone, "tap Cancel", "tap Change password", "type Current password Bayside-pilot-2025!",
            "type New password Bayside-new-passphrase-2026", "type Confirm new password Bayside-new-passphrase-2026",
            "tap Update password");
        Jobs.await(phone, "Password updated | Your password was changed.");
        // The release line publishes a newer version on the server, so the next check shows the
        // update dialog.
        Jobs.run(phone, "tap OK", "server release 12 1.0.8", "tap Check for updates");
        Jobs.await(phone, "App update available");
        Jobs.run(phone, "tap Later", "tap App security");
        Jobs.await(phone, "Lock & privacy");
        Jobs.run(phone, "back");
        Jobs.await(phone, "BAYSIDE | ● Online");
        Jobs.run(phone, "tap Sign out");
        Jobs.await(phone, "Sign out of this account?");
        Jobs.run(phone, "tap Sign out");
        Jobs.await(phone, "Employee sign in");
        // Signing in with the new password gets past sign-in, which shows that the change was
        // stored on the server.
        Jobs.run(phone, "type Username carlo.dizon", "type Password Bayside-new-passphrase-2026", "tap Sign in");
        Jobs.await(phone, "Unlock with fingerprint");
    }

    @Test public void remindersFireSnoozeFiveMinutesAndDismiss() {
        open("Settings");
        // Due at the start of a minute 20 to 80 seconds away: setting both takes less.
        LocalTime at = LocalTime.now().plusSeconds(80);
        Jobs.run(phone, "tap Attendance alarms");
        addReminder("Time In", at);
        addReminder("Time Out", at);
        Jobs.await(phone, "Every day");
        Jobs.run(phone, "tap Save alarms");
        Jobs.await(phone, "Attendance alarms | 2 on");
        // Both reminders are due in the same minute. The loop waits up to 90 one-second steps
        // until the Time Out one shows, so both have fired before the snooze and dismiss taps.
        for (int i = 0; i < 90 && !Jobs.screen(phone).contains("Time Out reminder"); i++) Jobs.run(phone, "wait 1");
        Jobs.await(phone, "notification: Time In reminder");
        // Recorded just before the snooze so that the next trigger minus this time is about five
        // minutes. Integer division drops the sub-second part: 300 400 ms gives 300.
        long snoozed = System.currentTimeMillis();
        Jobs.run(phone, "tap Snooze 5 min", "tap Dismiss");
        assertFalse(Jobs.screen(phone).contains("notification:"));
        // The snoozed one is due again in five minutes; the dismissed one waits for tomorrow.
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // peekNextScheduledAlarm gives the earliest pending alarm, which is the snoozed one.
        assertEquals(300, (shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - snoozed) / 1000);
        // Exactly two alarms remain scheduled, so dismissing neither dropped its alarm nor added
        // one.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }
}
