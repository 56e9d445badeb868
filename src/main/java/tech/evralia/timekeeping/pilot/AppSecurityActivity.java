/*
 * Builds a settings screen where the user turns app lock and screenshot blocking on or off, sees
 * the company policy limits, opens an employee policy dialog, and lists or revokes signed-in
 * device sessions. Network calls run on one single-thread executor, so a revoke and the reload it
 * triggers run in submit order. Results come back through runOnUiThread and are dropped once
 * onDestroy sets the dead flag. The policy dialog is kept in a field so onPause can dismiss it,
 * and its loaded notice is checked against the current session before it is shown.
 */
package tech.evralia.timekeeping.pilot;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppSecurityActivity extends ProtectedActivity {
    private MobileUi ui;
    private LinearLayout body;
    private LinearLayout sessions;
    private TextView status;
    /**
     * Holds the policy dialog only while it is showing; its dismiss listener clears the field, so
     * onPause never dismisses a stale dialog.
     */
    private AlertDialog employeePolicyDialog;
    /**
     * Set in onDestroy; every callback posted to the UI thread checks it, so results that arrive
     * after teardown do not touch the views.
     */
    private boolean dead;
    /**
     * One background thread serves the load, revoke and notice requests, so they run one at a time
     * in submit order; shutdownNow in onDestroy interrupts the running task and drops queued ones.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new MobileUi(this); draw();
    }

    @Override protected void onResume() {
        super.onResume();
        // When ensureUnlocked reports false, the screen flag is not applied on this resume.
        if (!AppSecurity.ensureUnlocked(this)) return;
        AppSecurity.applyScreen(this);
    }

    private void draw() {
        LinearLayout root = ui.col(); root.setBackgroundColor(MobileUi.BG);
        // Pads the root by the system window insets so the header and content are not drawn under
        // the status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, inset) -> {
            view.setPadding(inset.getSystemWindowInsetLeft(), inset.getSystemWindowInsetTop(),
                    inset.getSystemWindowInsetRight(), inset.getSystemWindowInsetBottom());
            return inset;
        });
        LinearLayout header = ui.col(); header.setBackgroundColor(MobileUi.NAVY);
        header.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
        root.addView(header); ui.brandLogo(header, true, true);
        ui.title(header, "App security", 23).setTextColor(Color.WHITE);
        // The session may lack a profile or company object; optJSONObject then yields null and the
        // company line is omitted.
        JSONObject profile = SecureStore.get(this).session().optJSONObject("profile");
        JSONObject company = profile == null ? null : profile.optJSONObject("company");
        if (company != null) header.addView(ui.text(company.optString("name") + " · " + company.optString("code"), 12, 0xFFC8DCE7));
        ScrollView scroll = new ScrollView(this); body = ui.col();
        body.setPadding(ui.dp(15), ui.dp(12), ui.dp(15), ui.dp(16));
        // Width -1 (match parent), height 0 with weight 1 lets the scroll view take all the height
        // left below the header.
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        ui.button(body, "Back to Settings", false, this::finish);

        // Policy keys read below fall back to defaults when absent: auto-lock 60 seconds, offline
        // 24 hours, screen protection false.
        JSONObject policy = AppSecurity.policy(this); AppSecurity.preferences(this);
        LinearLayout card = ui.card(body); ui.title(card, "Lock & privacy", 20);
        CheckBox lock = new CheckBox(this); lock.setText("Fingerprint or device PIN");
        lock.setChecked(AppSecurity.enabled(this));
        // The lock box can be changed only when the phone has a screen lock and the policy's
        // app_lock is not "required"; with "required" it stays disabled, showing the saved
        // setting.
        lock.setEnabled(AppSecurity.secureDevice(this) && !"required".equals(policy.optString("app_lock")));
        card.addView(lock);
        CheckBox screen = new CheckBox(this); screen.setText("Block screenshots on private screens");
        screen.setChecked(AppSecurity.privateScreen(this));
        // When the policy sets screen_protection true, the user cannot change the screenshot box.
        screen.setEnabled(!policy.optBoolean("screen_protection", false));
        card.addView(screen);
        ui.para(card, "Auto-lock: " + policy.optInt("auto_lock_seconds", 60) +
                " seconds after leaving the app. Your phone PIN/pattern is supported on Android 8–9; newer phones also offer biometrics.");
        ui.button(card, "Save preferences", true, () -> {
            try {
                // Checked again at save time because the phone's screen lock may have been removed
                // after this screen was drawn.
                if (lock.isChecked() && !AppSecurity.secureDevice(this)) {
                    Toast.makeText(this, "Set a phone screen lock in Android Settings first.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Saves first, then applies the screen flag so the new screenshot choice takes
                // effect on this window at once.
                AppSecurity.save(this, lock.isChecked(), screen.isChecked());
                AppSecurity.applyScreen(this);
                // Turning the lock on locks the app state immediately and requests an unlock in
                // place of the saved toast; the toast appears only when the lock is off.
                if (lock.isChecked()) { AppSecurity.state.lock(); AppSecurity.ensureUnlocked(this); }
                else Toast.makeText(this, "Security preferences saved.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure in saving or applying ends here with a single generic message.
                Toast.makeText(this, "Could not save. Pending records are retained.", Toast.LENGTH_LONG).show();
            }
        });

        LinearLayout assurance = ui.card(body); ui.title(assurance, "Protected records", 20);
        ui.para(assurance, "Encrypted storage is always on. Offline authorization: up to " +
                policy.optInt("offline_hours", 24) + " hours, subject to your company’s shorter permission. Changes from the administrator apply after your next server connection.");
        ui.para(assurance, "All company connections use HTTPS. Device risk checks can flag suspicious conditions for review; they do not certify that a phone is untampered.");

        LinearLayout employeePolicy = ui.settingsGroup(body);
        // Tapping this row runs employeePolicy, which opens the dialog.
        ui.settingsRow(employeePolicy, "Request", "Employee policy",
                "Attendance, privacy & corrections", 0xFF117567, 0xFFE6F6F2,
                this::employeePolicy);

        sessions = ui.card(body); ui.title(sessions, "Your signed-in devices", 20);
        // drawSessions replaces this paragraph with a new one and reassigns status, so later
        // errors are written into the rebuilt card.
        status = ui.para(sessions, "Connect to the server to view sessions.");
        ui.button(sessions, "Load devices", false, this::load);
        setContentView(root);
    }

    private void employeePolicy() {
        SecureStore store = SecureStore.get(this);
        JSONObject startupSession = store.session();
        // The dialog opens only when the session has a scope, the tenant is not blocked and the
        // app is unlocked; otherwise the tap does nothing. The session captured here is used for
        // the request and compared with the current one when the result arrives.
        if (startupSession.optString("scope").isEmpty() ||
                store.tenantBlocked() || AppSecurity.locked(this)) return;
        ScrollView scroll = new ScrollView(this); LinearLayout dialogBody = ui.col();
        dialogBody.setPadding(ui.dp(20), ui.dp(10), ui.dp(20), ui.dp(6)); scroll.addView(dialogBody);
        JSONObject profile = startupSession.optJSONObject("profile");
        JSONObject company = profile == null ? null : profile.optJSONObject("company");
        if (company != null) ui.para(dialogBody, company.optString("name"));
        ui.title(dialogBody, "Recording attendance", 16);
        ui.para(dialogBody, "Use your own account and the device assigned by HR. " +
                "Tap Time In when you start work and Time Out when you finish.");
        ui.title(dialogBody, "Your attendance records", 16);
        ui.para(dialogBody, "Each punch records the date and time. It may include a " +
                "selfie or location when your company requires it. For a punch saved offline, " +
                "reconnect on the same device to upload it.");
        ui.title(dialogBody, "Corrections and privacy", 16);
        ui.para(dialogBody, "Check DTR Record for missing or incorrect punches. Give HR " +
                "the work date and correct time for review. You can also ask HR who can " +
                "see your records and how long the company keeps them.");
        // Empty and hidden until a notice or an error is loaded; selectable so the user can copy
        // the text.
        TextView notice = ui.para(dialogBody, "");
        notice.setTextIsSelectable(true); notice.setVisibility(View.GONE);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Employee policy").setView(scroll)
                .setPositiveButton("Done", null).create();
        // The click handler is set separately because it needs the button reference, which exists
        // only after button() returns.
        Button loadNotice = ui.button(dialogBody, "Company employee notice", false, () -> {});
        loadNotice.setOnClickListener(v -> {
            // Disabled while loading so one tap queues one request; it is re-enabled only in the
            // UI callback below, which is skipped if the dialog has closed.
            loadNotice.setEnabled(false); loadNotice.setText("Loading notice…");
            worker.execute(() -> {
                String message = "", error = "";
                try {
                    // Requests with the session captured when the dialog opened, not whatever
                    // session is current later.
                    JSONObject fresh = ApiClient.request(startupSession,
                            "/mobile/v1/employee-policy", null);
                    // getString throws when "notice" is absent, and a missing version or blank
                    // notice throws below; both reach the generic catch, so the user sees the load
                    // error rather than the exception text.
                    message = fresh.getString("notice").trim();
                    if (fresh.optString("version").isEmpty() || message.isEmpty()) {
                        throw new IllegalStateException("The company notice is unavailable. Contact HR.");
                    }
                    // Both checks and the write run inside one block synchronized on the store; if
                    // either check throws, nothing is cached.
                    synchronized (store) {
                        store.requireCredentialOwner(startupSession); store.requireTenantAccess();
                        // Cache key is "employee-notice:" plus the scope, so scope "s1" gives
                        // "employee-notice:s1"; the whole response is stored and the fallback
                        // below reads its notice field.
                        store.put("employee-notice:" + startupSession.getString("scope"), fresh);
                    }
                } catch (IOException networkFailure) {
                    try {
                        // The same checks guard the cached read; if either throws, the user is
                        // asked to sign in again instead of seeing the copy.
                        store.requireCredentialOwner(startupSession); store.requireTenantAccess();
                        String cached = store.value("employee-notice:" +
                                startupSession.getString("scope")).optString("notice").trim();
                        // A missing or blank cached notice gives the reconnect error; otherwise
                        // the copy is shown behind a prefix marking it as saved.
                        if (cached.isEmpty()) error = "Reconnect to read your company’s employee notice.";
                        else message = "Saved copy · Reconnect for updates\n\n" + cached;
                    } catch (Exception notAllowed) {
                        error = "Sign in again to view the employee notice.";
                    }
                } catch (Exception ignored) {
                    // Clears notice text read before the failure, for example when the version
                    // check throws after message was set, so only the error shows.
                    message = "";
                    error = "The company notice could not be loaded. Reconnect or contact HR.";
                }
                // An error takes priority over a message; exactly one of them is displayed.
                String displayed = error.isEmpty() ? message : error;
                runOnUiThread(() -> {
                    // Dropped when the activity was destroyed or the dialog closed, for example by
                    // onPause, while the request ran.
                    if (dead || !dialog.isShowing()) return;
                    JSONObject now = store.session();
                    // If the scope or auth_generation changed, the tenant became blocked or the
                    // app locked during the request, the dialog closes instead of showing text
                    // loaded for the earlier session.
                    if (!now.optString("scope").equals(startupSession.optString("scope")) ||
                            !now.optString("auth_generation").equals(startupSession.optString("auth_generation")) ||
                            store.tenantBlocked() || AppSecurity.locked(this)) { dialog.dismiss(); return; }
                    notice.setText("Company employee notice\n\n" + displayed);
                    notice.setVisibility(View.VISIBLE);
                    loadNotice.setEnabled(true); loadNotice.setText("Refresh company notice");
                    // Posted so the scroll runs after layout, when notice.getTop() reflects the
                    // newly visible text.
                    scroll.post(() -> scroll.smoothScrollTo(0, notice.getTop()));
                });
            });
        });
        employeePolicyDialog = dialog;
        // Clears the field on every dismissal, whether from Done, onPause or the session check
        // above.
        dialog.setOnDismissListener(ignored -> employeePolicyDialog = null);
        dialog.show();
        // FLAG_SECURE goes on the dialog's own window, which is separate from the activity window.
        if (AppSecurity.privateScreen(this)) {
            dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override protected void onPause() {
        // Closes the policy dialog whenever the activity leaves the foreground, so its contents do
        // not remain open.
        if (employeePolicyDialog != null) employeePolicyDialog.dismiss();
        super.onPause();
    }

    private void load() {
        // Shows loading at once; the request itself runs on the worker thread.
        status.setText("Loading…");
        worker.execute(() -> {
            try {
                // Uses the session stored at the moment the task runs.
                JSONObject result = ApiClient.request(
                        SecureStore.get(this).session(), "/mobile/v1/sessions", null);
                runOnUiThread(() -> { if (!dead) drawSessions(result); });
            } catch (Exception e) {
                runOnUiThread(() -> { if (!dead) status.setText(e.getMessage()); });
            }
        });
    }

    private void drawSessions(JSONObject result) {
        // Rebuilds the card from scratch on each load, removing the old Load devices button and
        // any earlier rows.
        sessions.removeAllViews(); ui.title(sessions, "Your signed-in devices", 20);
        status = ui.para(sessions, "Revocation takes effect at the next server request. Offline permission expires on that phone; pending evidence stays saved.");
        JSONArray rows = result.optJSONArray("sessions");
        // Each row whose id equals this value is labelled as this phone and gets no sign-out
        // button; with current 12, row 12 is marked and row 15 gets a button. A missing value
        // gives 0.
        long current = result.optLong("current_session_id");
        // Without a sessions array, only the title, the revocation note and Refresh are shown.
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            // Entries that are not JSON objects are skipped.
            JSONObject row = rows.optJSONObject(i); if (row == null) continue;
            long id = row.optLong("id");
            ui.para(sessions, row.optString("label") + (id == current ? " · This phone" : "") +
                    "\nLast activity: " + row.optString("last_seen_at"));
            // Other devices get a button that opens a confirmation dialog; revoke runs only on
            // Revoke.
            if (id != current) ui.button(sessions, "Sign out this device", false, () ->
                    new AlertDialog.Builder(this).setTitle("Revoke this session?")
                            .setMessage("The phone will need to sign in again on its next connection.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Revoke",
                                    (dialog, button) -> revoke(id)).show());
        }
        ui.button(sessions, "Refresh", false, this::load);
    }

    private void revoke(long id) {
        worker.execute(() -> {
            try {
                ApiClient.request(SecureStore.get(this).session(), "/mobile/v1/sessions/revoke",
                        new JSONObject().put("session_id", id));
                // After a successful revoke, the list is reloaded from the server.
                runOnUiThread(() -> { if (!dead) load(); });
            } catch (Exception e) {
                runOnUiThread(() -> { if (!dead) status.setText(e.getMessage()); });
            }
        });
    }

    /**
     * dead is set before the worker stops so callbacks already posted to the UI thread see it and
     * return.
     */
    @Override protected void onDestroy() { dead = true; worker.shutdownNow(); super.onDestroy(); }
}
