/*
 * Gates the app behind the phone's own authentication, offering biometric unlock, the device
 * credential (PIN, pattern or password) or sign-out, and finishes with RESULT_OK only after a
 * prompt succeeds and the stored session still matches the one captured when the prompt began.
 * BiometricPrompt handles biometric unlock, and credential-only unlock from Android 11; below that
 * the PIN path uses the keyguard confirm intent and its activity result. An attempt counter ties
 * each callback to its prompt, so callbacks from a cancelled or superseded prompt are ignored. A
 * success is acted on only while resumed; otherwise onResume completes it.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Full-screen app gate shown before protected content. It finishes only after
 * biometric or device-credential authentication, or sends the user to sign in.
 */
public final class AppUnlockActivity extends Activity {
    /**
     * Request code used to match the keyguard confirm result in onActivityResult; results with
     * other codes are ignored there.
     */
    private static final int PHONE_PIN = 9401;
    private AccessUi access;
    private MobileUi ui;
    private TextView message;
    private TextView hint;
    private Button biometric;
    private Button pin;
    private CancellationSignal cancellation;
    /**
     * Session stored when the current prompt began; finishAuthorized requires it to still be the
     * stored session, so an unlock cannot carry over to a different sign-in.
     */
    private JSONObject expectedSession;
    private boolean dead;
    /**
     * True while a prompt is open; buttons are disabled and new prompts refused until a result or
     * failure clears it.
     */
    private boolean prompting;
    /**
     * Set on success and cleared as soon as it is used or rejected, so one success unlocks at most
     * once.
     */
    private boolean authorized;
    /**
     * Maintained by onResume and onPause; finishAuthorized waits for it, so a success that arrives
     * while paused is finished on the next resume.
     */
    private boolean resumed;
    /**
     * The intent's preferred method is launched automatically at most once per activity instance.
     */
    private boolean preferredHandled;
    /**
     * Incremented on each prompt start, on sign-out and on destroy; a callback holding an older
     * value returns without acting.
     */
    private int attempt;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Set before any content is drawn so the unlock screen is excluded from screenshots and
        // non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        access = new AccessUi(this); ui = new MobileUi(this);
        // With no stored session there is nothing to unlock, so this goes straight to sign-in and
        // draw never runs.
        if (SecureStore.get(this).session().length() == 0) { signIn(); return; }
        draw();
    }

    private void draw() {
        LinearLayout content = access.page().content;
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout mark = ui.row(); mark.setGravity(Gravity.CENTER);
        mark.setBackground(ui.background(Color.rgb(226, 248, 238), 30));
        mark.addView(new AccessUi.Symbol(this, "Lock", MobileUi.NAVY),
                new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)));
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        access.add(content, mark, ui.dp(52), ui.dp(52), 0, 12);
        // Greets by the first word of profile.employee.name, so "First Last" gives "Welcome back,
        // First"; a missing or blank name gives plain "Welcome back".
        JSONObject profile = SecureStore.get(this).savedSession().optJSONObject("profile");
        JSONObject identity = profile == null ? null : profile.optJSONObject("employee");
        String fullName = identity == null ? "" : identity.optString("name", "").trim();
        // Splits on runs of whitespace; the trim above keeps the first element from being empty.
        String firstName = fullName.isEmpty() ? "" : fullName.split("\\s+")[0];
        access.centered(content,
                firstName.isEmpty() ? "Welcome back" : "Welcome back, " + firstName,
                24, MobileUi.NAVY, 4).setTypeface(null, Typeface.BOLD);
        access.centered(content, "Unlock to continue", 14, MobileUi.MUTED, 8);
        AccessUi.Motion motion = new AccessUi.Motion(this, true);
        access.add(content, motion, ui.dp(176), ui.dp(176), 4, 12);
        message = access.message(content); message.setGravity(Gravity.CENTER);
        biometric = access.button(content, "Unlock with fingerprint", "Fingerprint", true, this::unlockBiometric);
        pin = access.button(content, "Use phone PIN", "Lock", false, this::unlockPin);
        hint = access.centered(content, "Use the screen lock set on this phone.", 12, MobileUi.MUTED, 8);
        TextView logout = access.link("Sign out", "Signout", MobileUi.NAVY, this::signOut);
        access.add(content, logout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4);
        // Replaces the initial button labels with ones matching the phone's current security
        // state.
        refreshOptions();
    }

    private boolean biometricAvailable() {
        // BiometricManager exists from API 29; below that only the device credential path is
        // offered.
        if (Build.VERSION.SDK_INT < 29) return false;
        try {
            BiometricManager manager = getSystemService(BiometricManager.class);
            if (manager == null) return false;
            // API 29 offers only the argument-free canAuthenticate; from API 30 the check asks
            // specifically for strong biometrics, the same authenticator that authenticate
            // requests.
            int result = Build.VERSION.SDK_INT < 30
                    ? manager.canAuthenticate()
                    : manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            return result == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (RuntimeException e) {
            // A missing system biometric service counts as unavailable.
            return false;
        }
    }

    /** Updates the unlock buttons and hint for the phone's current security state. */
    private void refreshOptions() {
        // Returns when draw never ran, for example when onCreate went straight to sign-in, because
        // the views are unset.
        if (biometric == null) return;
        boolean secureDevice = AppSecurity.secureDevice(this);
        // Without a screen lock the main button opens security settings and the PIN button is
        // hidden.
        if (!secureDevice) {
            biometric.setText("Set up phone security");
            biometric.setEnabled(!prompting);
            pin.setVisibility(View.GONE);
            hint.setText("Set a PIN, pattern or password in your phone's security settings, then return here.");
            return;
        }
        boolean biometricReady = biometricAvailable();
        biometric.setText(biometricReady ? "Unlock with fingerprint" : "Unlock with phone PIN");
        biometric.setEnabled(!prompting);
        pin.setEnabled(!prompting);
        // The separate PIN button appears only when biometrics are ready; otherwise the main
        // button already leads to the PIN.
        pin.setVisibility(biometricReady ? View.VISIBLE : View.GONE);
        hint.setText(biometricReady
                ? "Use the screen lock set on this phone."
                : "Biometric unlock is unavailable. Use your phone's screen lock.");
    }

    /** Biometric-first when ready; otherwise it guides the user to device security. */
    private void unlockBiometric() {
        if (prompting || dead) return;
        if (!AppSecurity.secureDevice(this)) {
            try {
                // Opens Android security settings; when the user returns, onResume refreshes the
                // buttons for the new state.
                startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
            } catch (RuntimeException e) {
                AccessUi.message(message, "Open your phone's Settings and set a screen lock, then return here.");
            }
            return;
        }
        // A phone with a screen lock but no usable biometrics falls back to the PIN path.
        if (!biometricAvailable()) { unlockPin(); return; }
        authenticate(false);
    }

    private boolean begin() {
        // Captures the session the prompt must unlock; an empty session sends the user to sign-in
        // and no prompt opens.
        expectedSession = SecureStore.get(this).session();
        if (expectedSession.length() == 0) { signIn(); return false; }
        prompting = true; authorized = false; attempt++;
        // Clears the previous message and disables the buttons, since prompting is now true.
        AccessUi.message(message, ""); refreshOptions();
        return true;
    }

    /** Uses the shared Android screen lock; credentials are never seen by InNOutCam. */
    private void unlockPin() {
        if (prompting || dead) return;
        // Without a screen lock this hands over to unlockBiometric, which opens security settings.
        if (!AppSecurity.secureDevice(this)) { unlockBiometric(); return; }
        // From API 30 BiometricPrompt can be limited to the device credential, so the PIN uses the
        // same callback path; older versions use the keyguard intent.
        if (Build.VERSION.SDK_INT >= 30) {
            authenticate(true);
            return;
        }
        if (!begin()) return;
        try {
            KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // createConfirmDeviceCredentialIntent returns null when no secure lock is set, handled
            // just below.
            Intent prompt = keyguard.createConfirmDeviceCredentialIntent(
                    "Unlock InNOutCam", "Use this phone's PIN, pattern or password");
            if (prompt == null) { failed("Set a phone screen lock first."); return; }
            // The result arrives in onActivityResult under PHONE_PIN.
            startActivityForResult(prompt, PHONE_PIN);
        } catch (RuntimeException e) {
            failed("The phone could not open its screen-lock prompt. Try again or check Android security settings.");
        }
    }

    private void authenticate(boolean deviceCredentialOnly) {
        if (!begin()) return;
        // Captured so each callback can tell whether it still belongs to the latest prompt.
        int current = attempt;
        try {
            cancellation = new CancellationSignal();
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this)
                    .setTitle("Unlock InNOutCam")
                    .setSubtitle("Verify it's you to continue");
            if (Build.VERSION.SDK_INT >= 30) {
                // The credential-only case, reached from unlockPin, allows just PIN, pattern or
                // password; otherwise strong biometrics are offered with the device credential as
                // an alternative.
                builder.setAllowedAuthenticators(deviceCredentialOnly
                        ? BiometricManager.Authenticators.DEVICE_CREDENTIAL
                        : (BiometricManager.Authenticators.BIOMETRIC_STRONG |
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL));
            } else {
                // API 29 has no setAllowedAuthenticators, so the device credential is allowed as a
                // fallback through the older call.
                builder.setDeviceCredentialAllowed(true);
            }
            // The main executor delivers the callbacks on the UI thread, so they can update views
            // and flags directly.
            builder.build().authenticate(cancellation, getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            if (dead || current != attempt) return;
                            prompting = false; authorized = true; cancellation = null;
                            finishAuthorized();
                        }
                        // Errors, including the user cancelling, end the prompt and restore the
                        // buttons with a failure message.
                        @Override public void onAuthenticationError(int code, CharSequence text) {
                            if (dead || current != attempt) return;
                            cancellation = null;
                            failed("Unlock was not completed. Try again or use your phone PIN.");
                        }
                        // A single unrecognized try leaves the prompt open, so prompting stays
                        // true and only the message changes.
                        @Override public void onAuthenticationFailed() {
                            if (!dead && current == attempt)
                                AccessUi.message(message, "Not recognized. Try again or use your phone PIN.");
                        }
                    });
        } catch (RuntimeException e) {
            failed("Biometric unlock is unavailable. Try your phone PIN or check Android security settings.");
        }
    }

    private void failed(String text) {
        // Clears both flags and refreshes the buttons so the user can start another attempt.
        prompting = false; authorized = false; refreshOptions(); AccessUi.message(message, text);
    }

    private void finishAuthorized() {
        // Waits until resumed; onResume calls this again so a success that arrived while paused
        // still completes.
        if (dead || !authorized || !resumed) return;
        if (expectedSession == null) { failed("Unlock was interrupted. Please try again."); return; }
        try {
            // If requireSession throws, the catch below refuses the unlock, locks the app state
            // and sends the user to sign-in.
            SecureStore.get(this).requireSession(expectedSession);
            // A successful prompt authorizes a single unlock.
            authorized = false;
            // Only after the session check does the shared state unlock and the activity return
            // RESULT_OK.
            AppSecurity.state.unlock(); AttendancePreparation.unlocked();
            setResult(RESULT_OK); finish();
        } catch (RuntimeException stale) {
            authorized = false;
            AppSecurity.state.lock(); signIn();
        }
    }

    private void signIn() {
        // NEW_TASK with CLEAR_TASK clears the current task, so MainActivity starts alone and back
        // cannot return to protected screens.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("sign_in", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /** Sensitive local state is cleared only after an explicit sign-out decision. */
    private void signOut() {
        try {
            // Bumping attempt and cancelling any open prompt makes its later callback return, so
            // it cannot unlock after sign-out.
            attempt++; authorized = false;
            if (cancellation != null) cancellation.cancel();
            // The session and app state are locked before sync and browser data are handled.
            SecureStore.get(this).lockSession(); AppSecurity.state.lock();
            AlarmStore.onSessionChanged(this);
            SyncEngine.revokePending(this); SyncJobService.schedule(this);
            // Clear browser storage and cookies left by the signed-out session.
            WebStorage.getInstance().deleteAllData();
            // No callback is passed; flush then persists the cookie removal.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            signIn();
        } catch (RuntimeException e) {
            // Any failure keeps the user on this screen with the message; signIn is not reached.
            failed("Could not complete sign out. Pending records are still protected. Please try again.");
        }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Skips work when the activity is already finishing, for example after onCreate started
        // sign-in.
        if (dead || isFinishing()) return;
        SecureStore store = SecureStore.get(this);
        // The session may have been removed while this screen was paused.
        if (store.session().length() == 0) {
            AppSecurity.state.lock(); signIn();
            return;
        }
        refreshOptions();
        // Completes a success that arrived while the activity was paused.
        finishAuthorized();
        // The preferred method is launched only once and only when no prompt or success is
        // pending.
        if (preferredHandled || prompting || authorized || isFinishing()) return;
        preferredHandled = true;
        String preferred = getIntent().getStringExtra("preferred");
        // Any other value, or no extra, leaves the choice to the user.
        if ("pin".equals(preferred)) unlockPin();
        else if ("biometric".equals(preferred)) unlockBiometric();
    }

    @Override protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PHONE_PIN && !dead) {
            prompting = false;
            if (result == RESULT_OK) { authorized = true; finishAuthorized(); }
            else failed("Unlock cancelled. Try again or use your phone PIN.");
        }
    }

    /**
     * Back sends the task to the background rather than finishing the gate, so the unlock cannot
     * be skipped.
     */
    @Override public void onBackPressed() { moveTaskToBack(true); }
    @Override protected void onDestroy() {
        // attempt is bumped so late prompt callbacks return; cancel closes any open biometric
        // prompt.
        dead = true; attempt++;
        if (cancellation != null) cancellation.cancel();
        super.onDestroy();
    }
}
