/*
 * Decides whether the app must be unlocked and whether its screens block capture. It combines the
 * server policy in the signed-in profile's security object with per-scope local preferences.
 * ensureUnlocked is the gate activities call: with no session it sends them to sign-in, when a
 * lock applies it opens AppUnlockActivity, and otherwise it marks the shared LockState unlocked.
 * risks lists build traits as string tags.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.Window;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppSecurity {
    static final LockState state = new LockState();

    static JSONObject policy(Context context) {
        JSONObject profile = SecureStore.get(context).savedSession().optJSONObject("profile");
        JSONObject value = profile == null ? null : profile.optJSONObject("security");
        return value == null ? new JSONObject() : value;
    }
    /**
     * Preferences are keyed by session scope, so each signed-in scope keeps its own lock and
     * privacy choices.
     */
    static String key(Context context) {
        return "app-security:" + SecureStore.get(context).savedSession().optString("scope", "");
    }
    static JSONObject preferences(Context context) {
        return SecureStore.get(context).value(key(context));
    }
    static boolean enabled(Context context) {
        // A lock applies when the device has a secure lock screen, when the policy requires one,
        // or when the user opted in.
        return secureDevice(context) || "required".equals(policy(context).optString("app_lock"))
                || preferences(context).optBoolean("lock", false);
    }
    static boolean secureDevice(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
    }
    static boolean privateScreen(Context context) {
        return policy(context).optBoolean("screen_protection", false)
                || preferences(context).optBoolean("privacy", false);
    }
    static boolean locked(Context context) {
        if (SecureStore.get(context).session().length() == 0 || !enabled(context)) return false;
        // With a lock enabled but no secure device lock, every check reports locked, and the
        // timeout is never consulted.
        if (!secureDevice(context)) return true;
        // auto_lock_seconds defaults to 60 and is clamped to 30..300, so 10 gives 30000 ms and 900
        // gives 300000 ms.
        long timeout = Math.max(30, Math.min(300, policy(context).optInt("auto_lock_seconds", 60))) * 1000L;
        return state.requiresUnlock(SystemClock.elapsedRealtime(), timeout);
    }
    static void applyScreen(Activity activity) {
        boolean secure = privateScreen(activity);
        Window window = activity.getWindow();
        if (secure) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
    static boolean ensureUnlocked(Activity activity) {
        if (SecureStore.get(activity).session().length() == 0) {
            // MainActivity handles sign-in itself; any other activity restarts the task into
            // MainActivity with the sign_in extra and clears the back stack.
            if (activity instanceof MainActivity) return true;
            if (activity instanceof ProtectedActivity) ((ProtectedActivity) activity).cover();
            activity.startActivity(new Intent(activity, MainActivity.class).putExtra("sign_in", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
            return false;
        }
        if (!locked(activity)) {
            // LockState is refreshed only when a lock is enabled, so it does not record unlocks
            // while locking is off.
            if (enabled(activity)) state.unlock();
            return true;
        }
        if (activity instanceof ProtectedActivity) ((ProtectedActivity) activity).cover();
        activity.startActivity(new Intent(activity, AppUnlockActivity.class));
        return false;
    }
    static void save(Context context, boolean lock, boolean privacy) throws Exception {
        SecureStore.get(context).put(key(context), new JSONObject().put("lock", lock).put("privacy", privacy));
    }
    static JSONArray risks(Context context) {
        JSONArray values = new JSONArray();
        // Adds tags for a debuggable build, an emulator-like fingerprint or model, and test-keys
        // build tags.
        if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            values.put("debug_build");
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        if (fingerprint.startsWith("generic") || fingerprint.contains("emulator") || Build.MODEL.contains("sdk_gphone"))
            values.put("emulator");
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) values.put("test_keys");
        return values;
    }
}
