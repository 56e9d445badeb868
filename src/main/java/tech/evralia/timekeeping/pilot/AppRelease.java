/*
 * Checks a public release endpoint for a newer app build and shows the result on a link TextView.
 * add creates that link and bind wires its click. bind shows the cached result if the last check
 * is under five minutes old, and otherwise starts a background load. load allows one fetch at a
 * time in the process, validates and caches the release, then posts UI updates to the main thread;
 * explicit clicks also get dialogs for failure, no update, or an available update with a download
 * action gated by allowed.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class AppRelease {
    static final String PUBLIC_SERVER = "https://web.timeclock.example:443";
    /**
     * The window is measured from checked, which also advances after a failed fetch, so binds
     * within five minutes of a failure do not query the server again.
     */
    private static final long CACHE_MS = 5 * 60_000;
    /**
     * cached and checked are written on the worker thread and read on the UI thread; fetching is
     * read and written only under the AppRelease.class lock.
     */
    private static volatile JSONObject cached;
    private static volatile long checked;
    private static boolean fetching;

    private static boolean live(Activity activity) { return !activity.isFinishing() && !activity.isDestroyed(); }

    static void add(Activity activity, LinearLayout root) {
        // The link's own action does nothing; bind installs the real click listener.
        TextView link = new AccessUi(activity).link("Check for app updates", MobileUi.ORANGE, () -> {});
        root.addView(link, new LinearLayout.LayoutParams(-1, -2));
        bind(activity, link, "Check for app updates");
    }

    static void bind(Activity activity, TextView link, String idleText) {
        link.setOnClickListener(ignored -> load(activity, link, true, idleText));
        if (System.currentTimeMillis() - checked < CACHE_MS) show(link, cached, idleText);
        else load(activity, link, false, idleText);
    }

    private static void show(TextView link, JSONObject release, String idleText) {
        // Shows the update text only when the release's version_code is above the installed code;
        // a null release or an equal code shows idleText.
        boolean newer = release != null && release.optInt("version_code", 0) > AppVersion.code(link.getContext());
        link.setText(newer ? "Update available · " + release.optString("version_name", "new version") : idleText);
    }

    private static void load(Activity activity, TextView link, boolean explicit, String idleText) {
        synchronized (AppRelease.class) {
            // When a fetch is already running, this caller only shows the cached result and
            // returns, without disabling its link or showing any dialog.
            if (fetching) {
                show(link, cached, idleText);
                return;
            }
            fetching = true;
        }
        link.setEnabled(false);
        if (explicit) link.setText("Checking for updates…");
        new Thread(() -> {
            JSONObject release = null;
            String error = "";
            try {
                // The session holds only a server, with no scope or token, so request sends it
                // straight through requestRaw without bearer handling.
                release = ApiClient.request(new JSONObject().put("server", PUBLIC_SERVER), "/mobile/v1/app-release", null).optJSONObject("release");
                // A release with version_code below 1, an empty name or a disallowed download URL
                // counts as a failure; a null release, meaning none is published, is cached as a
                // valid answer.
                if (release != null && (release.optInt("version_code", 0) < 1
                        || release.optString("version_name", "").isEmpty()
                        || !allowed(activity, release.optString("download_url", "")))) {
                    throw new IllegalStateException();
                }
                synchronized (AppRelease.class) {
                    cached = release;
                    checked = System.currentTimeMillis();
                }
            } catch (Exception ignored) {
                error = "Update information is unavailable. Check your connection and try again. Your installed app and saved records are unchanged.";
            }
            JSONObject result = release;
            String failure = error;
            synchronized (AppRelease.class) {
                fetching = false;
                // A failure keeps the previous cached release but still advances checked.
                if (!failure.isEmpty()) checked = System.currentTimeMillis();
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // The activity may have finished while the fetch ran, so its views are not
                // touched.
                if (!live(activity)) return;
                link.setEnabled(true);
                // After a failure the link falls back to the previously cached release.
                show(link, failure.isEmpty() ? result : cached, idleText);
                if (!explicit) return;
                if (!failure.isEmpty()) {
                    new AlertDialog.Builder(activity).setTitle("Could not check updates").setMessage(failure)
                            .setPositiveButton("OK", null).show();
                    return;
                }
                if (result == null || result.optInt("version_code", 0) <= AppVersion.code(activity)) {
                    new AlertDialog.Builder(activity).setTitle("App updates").setMessage("No newer app version is currently published.")
                            .setPositiveButton("OK", null).show();
                    return;
                }
                // Defaults to API level 26 when the release gives no minimum.
                int minimumAndroid = result.optInt("min_android", 26);
                boolean supported = Build.VERSION.SDK_INT >= minimumAndroid;
                String notes = result.optString("notes", "");
                // Notes are cut to 6000 characters to keep the dialog bounded.
                if (notes.length() > 6_000) notes = notes.substring(0, 6_000);
                String message = supported
                        ? "TimeClock " + result.optString("version_name") + " is available.\n\n" + notes
                        + "\n\nSync pending records first. Install the update over this app so your saved records are retained."
                        : "This update needs a newer Android version. Your installed app and records remain available.";
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                        .setTitle("App update available").setMessage(message)
                        .setNegativeButton("Later", null);
                if (supported) dialog.setPositiveButton("Download update", (ignored, button) -> {
                    String url = result.optString("download_url");
                    // The URL is checked again at click time because the saved server may have
                    // changed since the fetch.
                    if (!allowed(activity, url)) return;
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception openFailure) {
                        new AlertDialog.Builder(activity).setMessage("Open your company sign-in page in a browser and select Download app.")
                                .setPositiveButton("OK", null).show();
                    }
                });
                dialog.show();
            });
        }, "TimeClock-update-check").start();
    }

    /**
     * Accepts a URL only if ConnectionPolicy allows it for the public server or the saved
     * session's server.
     */
    static boolean allowed(Activity activity, String url) {
        String saved = SecureStore.get(activity).savedSession().optString("server", "");
        return ConnectionPolicy.downloadAllowed(url, PUBLIC_SERVER, saved);
    }
}
