/*
 * Runs a mandatory two-step setup: first secure the phone through its screen lock and the app
 * unlock screen, then submit a face photo through VerificationPanel. Progress is kept in
 * SecureStore as a JSON object with required and secure_setup flags, under a key built from the
 * saved session's scope. required() combines that record with the profile's face fields through
 * OnboardingPolicy. draw rebuilds the whole screen from stored state and is called again after
 * each activity result, so the screen follows whatever was last saved. Without a session the
 * activity hands off to MainActivity for sign-in and finishes, and Back only shows a dialog.
 */
package tech.evralia.timekeeping.pilot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

/** Mandatory mobile setup: secure the phone first, then enroll the face. */
public final class OnboardingActivity extends ProtectedActivity {
    /**
     * Request codes for the app unlock screen and the system security settings; any other result
     * code falls through to VerificationPanel.
     */
    private static final int UNLOCK = 9501, PHONE_SECURITY = 9502;
    private SecureStore store;
    private MobileUi ui;
    private VerificationPanel verification;
    /**
     * awaiting blocks a second security flow while one is open and keeps onResume from asking for
     * unlock meanwhile; dead, set in onDestroy, stops later redraws and dialogs.
     */
    private boolean awaiting, dead;

    /**
     * Progress is stored separately for each scope value of the saved session.
     */
    private static String key(Context c) {
        return "onboarding:" + SecureStore.get(c).savedSession().optString("scope", "");
    }

    /**
     * Overwrites any earlier record, so secure_setup goes back to false and the phone step shows
     * again.
     */
    static void markRequired(Context context) throws Exception {
        SecureStore.get(context).put(key(context), new JSONObject()
                .put("required", true).put("secure_setup", false));
    }

    static boolean required(Context context) {
        SecureStore store = SecureStore.get(context);
        if (store.session().length() == 0) return false;
        JSONObject profile = store.session().optJSONObject("profile");
        JSONObject face = profile == null ? null : profile.optJSONObject("face");
        String status = face == null ? "" : face.optString("status", "");
        // Example: face status approved with a stored required flag of false gives false; with
        // required and secure_setup both true, approved still gives false.
        JSONObject state = store.value(key(context));
        return OnboardingPolicy.required(status, face != null && face.optBoolean("pending_update"),
                state.optBoolean("required", false), state.optBoolean("secure_setup", false));
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        store = SecureStore.get(this);
        ui = new MobileUi(this);
        verification = new VerificationPanel(this, store, this::draw, this::camera);
        getWindow().setStatusBarColor(MobileUi.NAVY);
        getWindow().setNavigationBarColor(android.graphics.Color.WHITE);
        if (store.session().length() == 0) signIn(); else draw();
    }

    private void draw() {
        // Late callbacks can call draw after teardown or sign-out, so it returns early then.
        if (dead || isFinishing() || store.session().length() == 0) return;
        JSONObject profile = store.session().optJSONObject("profile");
        // A session without a profile is handled as a sign-in case.
        if (profile == null) { signIn(); return; }
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(MobileUi.BG);
        // Pads the scroll view by the system window insets so content stays clear of the status
        // and navigation bars.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout root = ui.col(); root.setPadding(ui.dp(22), ui.dp(24), ui.dp(22), ui.dp(24));
        scroll.addView(root);
        ui.brandLogo(root, false, false);
        ui.title(root, "Finish setting up your account", 24);

        // The face step is reachable only once secure_setup is true, which is set only when the
        // unlock screen returns RESULT_OK.
        boolean secured = store.value(key(this)).optBoolean("secure_setup", false);
        if (!secured) {
            LinearLayout step = ui.card(root);
            ui.title(step, "1 \u00b7 Secure this phone", 21);
            ui.para(step, "Use your phone's PIN, pattern, password or supported biometric unlock to protect InNOutCam. Your fingerprint and phone PIN stay managed by Android.");
            ui.button(step, "Use phone PIN or biometric", true, this::securePhone);
            ui.para(step, "If your phone has no screen lock, set one in Android Settings, then return here. Your InNOutCam username and password remain available for account recovery.");
        } else {
            JSONObject face = profile.optJSONObject("face");
            String faceStatus = face == null ? "" : face.optString("status", "");
            // A pending_update counts like a submitted photo, so the user can go on to the app.
            if ("approved".equals(faceStatus) || "pending".equals(faceStatus)
                    || (face != null && face.optBoolean("pending_update"))) {
                JSONObject access = profile.optJSONObject("attendance_access");
                // Ready needs both an approved face and can_capture; an approved face without it
                // shows the server message or the default sync hint.
                boolean ready = "approved".equals(faceStatus) && access != null && access.optBoolean("can_capture");
                LinearLayout done = ui.card(root);
                ui.title(done, ready ? "Ready for Time In / Time Out"
                        : ("approved".equals(faceStatus) ? "Face approved" : "Face photo submitted"), 21);
                if (ready) {
                    ui.para(done, "Your face and this phone are ready for attendance.");
                } else if ("approved".equals(faceStatus)) {
                    ui.para(done, access != null
                            ? access.optString("message", "Sync to check the phone assigned by HR.")
                            : "Sync to check the phone assigned by HR.");
                } else {
                    ui.para(done, "You can open the app while HR reviews your photo.");
                }
                ui.button(done, "Continue to app", true, this::workspace);
            } else {
                LinearLayout step = ui.card(root);
                ui.title(step, "2 \u00b7 Submit your face photo", 21);
                ui.para(step, "Complete the face enrollment required by your company. This is separate from your phone's biometric unlock and does not record attendance.");
                verification.render(root, profile);
            }
        }
        ui.button(root, "Sign out and finish later", false, () ->
                new AlertDialog.Builder(this).setTitle("Finish setup later?")
                        .setMessage("Your account and setup progress will be kept. Sign in again to continue.")
                        .setPositiveButton("Sign out", (d, w) -> {
                            // The session is locked and AlarmStore notified before the sign-in
                            // handoff; on failure the user stays here with a dialog.
                            try { store.lockSession(); AlarmStore.onSessionChanged(this); signIn(); }
                            catch (Exception e) { problem("Could not sign out", e.getMessage()); }
                        }).setNegativeButton("Cancel", null).show());
        ui.brandFooter(root);
        setContentView(scroll);
    }

    private void securePhone() {
        if (awaiting) return;
        // With no device screen lock, the system security settings open; on return, PHONE_SECURITY
        // re-enters securePhone if a lock now exists.
        if (!AppSecurity.secureDevice(this)) {
            try { awaiting = true;
                startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), PHONE_SECURITY);
            }
            catch (Exception e) { awaiting = false;
                problem("Set up phone security", "Open Android Settings and set a PIN, pattern or password, then return to InNOutCam.");
            }
            return;
        }
        try {
            // Turns on app security while keeping the current private-screen setting, locks the
            // state, then asks the unlock screen to prefer biometric.
            AppSecurity.save(this, true, AppSecurity.privateScreen(this));
            AppSecurity.state.lock(); awaiting = true;
            startActivityForResult(new Intent(this, AppUnlockActivity.class).putExtra("preferred", "biometric"), UNLOCK);
        } catch (Exception e) { awaiting = false;
            problem("Could not enable quick unlock", "Your account is saved. Retry phone security setup.");
        }
    }

    private void camera() {
        // When permission is missing, the grant is handled in onRequestPermissionsResult, which
        // calls camera again.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, VerificationPanel.CAMERA_PERMISSION);
        else verification.launchCamera();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == VerificationPanel.CAMERA_PERMISSION) {
            // Checks the live permission rather than the results array before retrying.
            if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera();
            else problem("Camera access needed", "Allow Camera in Android Settings to submit your enrollment selfie.");
        }
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == UNLOCK) {
            awaiting = false;
            if (result == RESULT_OK) {
                // required stays true, so the policy still checks the face after the phone step is
                // done.
                try { store.put(key(this), new JSONObject().put("required", true).put("secure_setup", true)); draw(); }
                catch (Exception e) { problem("Could not save setup", "Retry to finish phone security setup."); }
            } else draw();
            return;
        }
        if (request == PHONE_SECURITY) {
            awaiting = false;
            if (AppSecurity.secureDevice(this)) securePhone(); else draw();
            return;
        }
        // Any other request code belongs to the face enrollment flow.
        verification.onActivityResult(request, result, data);
    }

    private void workspace() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing OfflineActivity above which this screen is
        // cleared.
        startActivity(new Intent(this, OfflineActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
    private void signIn() { startActivity(new Intent(this, MainActivity.class).putExtra("sign_in", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish(); }
    private void problem(String title, String message) {
        if (!dead && !isFinishing()) new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Losing the session sends the user to sign-in; otherwise the app unlock is enforced unless a
     * security flow is in progress.
     */
    @Override protected void onResume() { super.onResume(); if (store != null && store.session().length() == 0) signIn(); else if (!awaiting && store != null) AppSecurity.ensureUnlocked(this); }
    @Override public void onBackPressed() { new AlertDialog.Builder(this).setTitle("Account setup").setMessage("Complete phone security and face photo setup, or choose Sign out and finish later.").setPositiveButton("Continue setup", null).show(); }
    /**
     * Marked dead before closing the panel, so callbacks during teardown skip draw and problem.
     */
    @Override protected void onDestroy() { dead = true; if (verification != null) verification.close(); super.onDestroy(); }
}
