package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the offline queue to the company server and refreshes what the phone knows. Network work
 * runs on worker threads and every callback runs on the main thread.
 */
final class SyncEngine {
    private SyncEngine() {}

    interface Done { void done(boolean online, String message); }
    interface Access { void result(boolean allowed, boolean online, String message); }
    interface Changed { void changed(String scope); }

    /**
     * Runs syncs, background jobs and revocations one at a time, so two runs never post the same
     * record together.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /** Capture checks have their own worker, so a long upload never holds up a waiting camera. */
    private static final ExecutorService CHECK = Executors.newSingleThreadExecutor();
    /** Used on the main thread only. A set, because OfflineActivity observes on every resume. */
    private static final Set<Changed> OBSERVERS = new LinkedHashSet<>();

    static void run(Context context, boolean interactive, Done done) {
        run(context, interactive, false, done);
    }

    /**
     * Delivers revocations, posts the pending records oldest first, refreshes the profile, the
     * recent history and the offline face checks, then reports whether the server was reached.
     * interactive marks a run the user asked for or is watching: it posts at once whatever the
     * pacing says, while other runs wait only after a failure. alertNewDenials shows a record the
     * server declined in this run, as after a save.
     */
    static void run(Context context, boolean interactive, boolean alertNewDenials, Done done) {
        Context app = context.getApplicationContext();
        WORK.execute(() -> {
            Outcome outcome = sync(app, true, !interactive, true);
            if (outcome.more) SyncJobService.schedule(app);
            main(() -> {
                if (alertNewDenials && !outcome.declined.isEmpty())
                    Toast.makeText(app, outcome.declined, Toast.LENGTH_LONG).show();
                done.done(outcome.online, outcome.message);
            });
        });
    }

    /**
     * The queue part of a run for SyncJobService. It keeps to the pacing and tells the caller,
     * on the worker thread, whether records or revocations remain.
     */
    static void queue(Context context, Consumer<Boolean> finished) {
        Context app = context.getApplicationContext();
        WORK.execute(() -> finished.accept(sync(app, false, true, false).more));
    }

    /**
     * Refreshes the profile for a capture with short timeouts, keeping the face the caller
     * prepared against. A server refusal fences capture. When the server is not reached, or the
     * pacing holds it back without ignoreCooldown, the capture may go on from the saved profile
     * only if allowCachedWhenBlocked or the phone has no network at all; the caller then enforces
     * the offline lease.
     */
    static void checkCapture(Context context, boolean ignoreCooldown, boolean allowCachedWhenBlocked,
            Access access) {
        Context app = context.getApplicationContext();
        CHECK.execute(() -> {
            boolean allowed = false, online = false;
            String message = "";
            SecureStore store = SecureStore.get(app);
            try {
                JSONObject owner = store.session();
                store.requireSession(owner);
                if (!ignoreCooldown && SyncQueueSchedule.remaining(store, true) > 0
                        || !FaceChallengeClient.hasNetwork(app)) throw new IOException("Offline");
                String scope = owner.getString("scope");
                String refresh = store.attendanceRefreshToken(scope), denial = store.captureDenialToken();
                JSONObject face = owner.getJSONObject("profile").optJSONObject("face");
                JSONObject cache = face == null ? null : face.optJSONObject("cache");
                JSONObject profile = profile(ApiClient.requestCapture(owner, "/mobile/v1/bootstrap", null));
                store.updateCaptureProfile(owner, profile, refresh, denial,
                    cache == null ? null : cache.optString("fingerprint"));
                online = true;
                JSONObject rules = profile.optJSONObject("attendance_access");
                if (rules != null && !rules.optBoolean("can_capture", true)) {
                    store.denyCapture(owner, rules.optString("message"));
                    message = store.captureDenialMessage();
                } else allowed = true;
            } catch (IOException offline) {
                allowed = allowCachedWhenBlocked || !FaceChallengeClient.hasNetwork(app);
                if (!allowed) message = "The company server could not be reached. Check your connection and try again.";
            } catch (Exception refused) {
                online = refused instanceof ApiClient.Failure;
                message = text(refused, "Attendance permission changed. Connect and sync before capturing.");
            }
            boolean ok = allowed, reached = online;
            String result = message;
            main(() -> access.result(ok, reached, result));
        });
    }

    /** Sends the queued sign-out revocations in the background. */
    static void revokePending(Context context) {
        Context app = context.getApplicationContext();
        WORK.execute(() -> revoke(SecureStore.get(app)));
    }

    static void observe(Changed observer) { OBSERVERS.add(observer); }

    static void removeObserver(Changed observer) { OBSERVERS.remove(observer); }

    /** Tells the observers on the main thread that a scope's records changed. Any thread may call. */
    static void changed(String scope) {
        main(() -> { for (Changed observer : new ArrayList<>(OBSERVERS)) observer.changed(scope); });
    }

    private static final class Outcome {
        final boolean online, more;
        final String message, declined;
        Outcome(boolean online, String message, String declined, boolean more) {
            this.online = online; this.message = message; this.declined = declined; this.more = more;
        }
    }

    /**
     * One run. Each record is posted on its own and its receipt must match it; a final receipt
     * retires the record and a conflict blocks it for HR. The first failure stops the run so the
     * order is kept, and the record stays pending. Without full, only the queue is sent, and
     * nothing at all when it is empty.
     */
    private static Outcome sync(Context app, boolean full, boolean paced, boolean passive) {
        SecureStore store = SecureStore.get(app);
        revoke(store);
        JSONObject owner = store.session();
        if (owner.length() == 0)
            return new Outcome(false, "Signed out. Sign in to resume pending records.", "", more(store, ""));
        String scope = owner.optString("scope"), message = "", declined = "";
        boolean hold = paced && SyncQueueSchedule.remaining(store, passive) > 0, online = true, complete = false;
        int retryAfter = 0;
        if (!full && (hold || store.countQueued(scope) == 0)) return new Outcome(true, "", "", more(store, scope));
        try {
            for (JSONArray next; !hold && (next = store.events(scope, true, 1)).length() > 0; ) {
                JSONObject record = next.getJSONObject(0);
                record.remove("_state");
                record.remove("_sequence");
                JSONObject receipt = SyncReceiptRules.one(record, ApiClient.request(owner, "/mobile/v1/sync",
                    new JSONObject().put("records", new JSONArray().put(record))));
                String state = receipt.optString("state");
                if ("conflict".equals(state)) store.blockConflict(scope, record.getString("request_uuid"), receipt);
                else store.acknowledge(scope, record.getString("request_uuid"), receipt);
                if (declined.isEmpty() && ("conflict".equals(state) || "rejected".equals(state)))
                    declined = (AttendanceState.label(record.optString("type")) + ("rejected".equals(state)
                        ? " declined. " : " needs HR review. ") + receipt.optString("message")).trim();
            }
            complete = !hold;
            if (full) {
                // Read before the fetch: only the profile fetched for this marker may clear it.
                String refresh = store.attendanceRefreshToken(scope), denial = store.captureDenialToken();
                store.updateCaptureProfile(owner, profile(ApiClient.request(owner, "/mobile/v1/bootstrap", null)),
                    refresh, denial, null);
                recent(app, store, owner);
            }
        } catch (IOException unreachable) {
            online = false;
            message = (FaceChallengeClient.hasNetwork(app) ? "Server unreachable. " : "Offline. ")
                + store.countPending(scope) + " saved record(s) stay on this phone and sync when connected.";
        } catch (Exception failed) {
            if (failed instanceof ApiClient.Failure) retryAfter = ((ApiClient.Failure) failed).retryAfter;
            message = text(failed, "The sync did not finish. Saved records stay on this phone.");
        }
        store.markConnection(online, online && message.isEmpty() ? "Connected to your company." : message);
        if (!hold) SyncQueueSchedule.finished(store, owner, complete, retryAfter);
        changed(scope);
        return new Outcome(online, message, declined, more(store, scope));
    }

    /**
     * Saves the current cutoff's server history as the recent snapshot, then fills the offline face
     * check pool. Both are best effort: the next run tries again.
     */
    private static void recent(Context app, SecureStore store, JSONObject owner) {
        try {
            String revision = store.historyRevision(owner.getString("scope"));
            String[] cutoff = DtrCache.currentCutoff();
            JSONObject snapshot = ApiClient.request(owner,
                "/mobile/v1/history?date_from=" + cutoff[0] + "&date_to=" + cutoff[1], null);
            if (!snapshot.has("from")) snapshot.put("from", cutoff[0]).put("to", cutoff[1]);
            store.saveRecentSnapshot(owner, snapshot, revision);
        } catch (Exception ignored) {
        }
        try {
            FaceChallengeClient.refreshPool(app);
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts each queued revocation to its server's logout with the old token. A reply, or a 401 for
     * a token already gone, retires it; anything else keeps it for the next run.
     */
    private static void revoke(SecureStore store) {
        try {
            JSONArray items = store.revocations();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                try {
                    ApiClient.request(new JSONObject().put("server", item.getString("server"))
                        .put("token", item.getString("token")), "/mobile/v1/logout", new JSONObject()
                        .put("refresh_token", item.optString("refresh_token"))
                        .put("installation_id", item.optString("installation_id")));
                    store.revoked(item.getString("token"));
                } catch (ApiClient.Failure failure) {
                    if (failure.status == 401) store.revoked(item.getString("token"));
                } catch (Exception later) {
                    // Unreachable now; kept for the next run.
                }
            }
        } catch (Exception storage) {
            // The store reports its own failures on screen.
        }
    }

    private static boolean more(SecureStore store, String scope) {
        return store.revocations().length() > 0 || !scope.isEmpty() && store.countQueued(scope) > 0;
    }

    /** Bootstrap answers {"profile":{…}} or the bare profile. */
    private static JSONObject profile(JSONObject response) throws Exception {
        return response.has("profile") ? response.getJSONObject("profile") : response;
    }

    private static String text(Exception error, String fallback) {
        return error.getMessage() == null || error.getMessage().isEmpty() ? fallback : error.getMessage();
    }

    private static void main(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
