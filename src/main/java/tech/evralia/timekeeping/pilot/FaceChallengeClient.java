/*
 * Obtains a blink challenge ticket for a clock action. It asks the server first and falls back to
 * a stored pool of offline tickets when there is no network, offlineOnly is set, or the request
 * throws an IOException. refreshPool tops up that pool for each action type with a maintenance
 * request that excludes ticket ids already used. Pools and used-id lists live in SecureStore under
 * keys built from the session scope, auth generation and type, so a session change points at
 * different entries. POOL_LOCK serializes the read-modify-write of those entries, and every ticket
 * must pass AttendanceProofRules plus the local capture_flow and "blink" checks.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class FaceChallengeClient {
    static final String CAPTURE_FLOW = "blink-queue-v1";
    private static final String ENDPOINT = "/mobile/v1/face/random-challenge";
    /**
     * Held around each read-modify-write of a pool or used-id entry in start and refreshPool; the
     * network call in refreshPool happens outside it.
     */
    private static final Object POOL_LOCK = new Object();

    static JSONObject start(Context context, String type,
            String requestUuid) throws Exception {
        return start(context, type, requestUuid, false);
    }

    static JSONObject start(Context context, String type,
            String requestUuid, boolean offlineOnly) throws Exception {
        SecureStore store = SecureStore.get(context);
        JSONObject identity = store.session();
        store.requireTenantAccess();
        store.requireSession(identity);
        store.requireCaptureAllowed();
        try {
            // offlineOnly raises the same IOException as a missing network, so both take the pool
            // fallback below.
            if (offlineOnly || !hasNetwork(context)) {
                throw new IOException("Offline");
            }
            JSONObject response = ApiClient.requestCapture(identity, ENDPOINT,
                    new JSONObject().put("type", type)
                            .put("request_uuid", requestUuid)
                            .put("capture_flow", CAPTURE_FLOW)
                            .put("app_version_code", versionCode(context)));
            // The response protocol is checked before the challenge is validated against type,
            // request uuid, "online" mode and the capture clock; the caller gets a copy parsed
            // from the ticket's string form.
            JSONObject challenge = response.optJSONObject("challenge");
            requireResponse(response);
            requireTicket(challenge, type, requestUuid, "online", now(store));
            return new JSONObject(challenge.toString());
        } catch (IOException ignored) {
            synchronized (POOL_LOCK) {
                // Owner and tenant access are checked again inside the lock before the stored pool
                // is touched.
                store.requireCredentialOwner(identity);
                store.requireTenantAccess();
                long now = now(store);
                String key = key(store, type);
                JSONArray pool = store.value(key).optJSONArray("tickets");
                if (pool == null) throw new IllegalStateException(
                        "Connect and sync to prepare an offline face check.");
                String usedKey = key + ":used";
                JSONObject used = store.value(usedKey);
                JSONArray usedIds = used.optJSONArray("ids");
                if (usedIds == null) usedIds = new JSONArray();

                // Tickets that fail validation or whose id is already used are dropped; the first
                // survivor is handed out and the rest are kept. Example: pool [A expired, B used,
                // C, D] selects C and saves [D].
                JSONArray live = new JSONArray();
                JSONObject selected = null;
                for (int i = 0; i < pool.length(); i++) {
                    JSONObject item = pool.optJSONObject(i);
                    try {
                        // Offline tickets are checked with an empty request uuid.
                        requireTicket(item, type, "", "offline", now);
                    } catch (Exception expired) {
                        continue;
                    }
                    String id = item.optString("id");
                    if (contains(usedIds, id)) continue;
                    if (selected == null) selected = item;
                    else live.put(item);
                }
                // The pruned pool is saved even when nothing was selected, so dead tickets are
                // gone before the exception below.
                store.put(key, new JSONObject().put("tickets", live));
                if (selected == null) throw new IllegalStateException(
                        "Offline face checks have expired or been used. Connect and sync before trying again.");
                usedIds.put(selected.getString("id"));
                // Only the newest 1,024 used ids are kept: with 1,025 entries, trim is 1 and the
                // oldest id is dropped.
                int trim = Math.max(0, usedIds.length() - 1024);
                JSONArray kept = new JSONArray();
                for (int i = trim; i < usedIds.length(); i++) kept.put(usedIds.optString(i));
                store.put(usedKey, new JSONObject().put("ids", kept));
                return new JSONObject(selected.toString());
            }
        }
    }

    /**
     * Refills the offline pools of the four clock types one after another, asking for up to 8
     * tickets for any type with fewer than 4 live ones.
     */
    static void refreshPool(Context context) throws Exception {
        SecureStore store = SecureStore.get(context);
        JSONObject identity = store.session();
        store.requireTenantAccess();
        store.requireSession(identity);
        for (String type : new String[] {"in", "out", "break_in", "break_out"}) {
            // Checked before each type, so any pending record for this scope stops the refill of
            // all remaining types.
            if (store.countPending(identity.optString("scope")) > 0) return;
            JSONArray excluded = new JSONArray();
            String key = key(store, type);
            synchronized (POOL_LOCK) {
                long refreshNow = now(store);
                JSONArray current = store.value(key).optJSONArray("tickets");
                int live = 0;
                if (current != null) for (int i = 0; i < current.length(); i++) {
                    try {
                        // Validated against a time one minute ahead, so tickets that expire within
                        // that minute do not count as live.
                        requireTicket(current.optJSONObject(i), type, "",
                                "offline", refreshNow + 60_000L);
                        live++;
                    } catch (Exception ignored) {
                    }
                }
                // Math.max(2, 8 / 2) is 4, so a type with 4 or more live tickets is skipped.
                if (live >= Math.max(2, 8 / 2)) continue;
                JSONArray used = store.value(key + ":used").optJSONArray("ids");
                if (used == null) used = new JSONArray();
                int first = Math.max(0, used.length() - 1024);
                for (int i = first; i < used.length(); i++) excluded.put(used.optString(i));
            }
            // Made outside the lock with the newest used ids as exclude_ids; the pool can change
            // while the request runs.
            JSONObject response = ApiClient.requestMaintenance(identity, ENDPOINT,
                    new JSONObject().put("offline", true).put("type", type)
                            .put("count", 8).put("exclude_ids", excluded)
                            .put("capture_flow", CAPTURE_FLOW)
                            .put("app_version_code", versionCode(context)));
            requireResponse(response);
            JSONArray tickets = response.optJSONArray("challenges");
            // A missing list, or more than the 8 requested tickets, fails the whole refresh.
            if (tickets == null || tickets.length() > 8) {
                throw new IllegalStateException("Offline face check permission is invalid.");
            }
            synchronized (POOL_LOCK) {
                store.requireCredentialOwner(identity);
                store.requireTenantAccess();
                // The key is rebuilt from the current session; a change of scope or auth
                // generation during the request aborts instead of writing into the new account's
                // pool.
                if (!key.equals(key(store, type))) {
                    throw new IllegalStateException(
                            "Your account changed while preparing offline face checks.");
                }
                String usedKey = key + ":used";
                // The used list is reread inside the lock, so ids consumed by start while the
                // request ran are also filtered out.
                JSONArray used = store.value(usedKey).optJSONArray("ids");
                if (used == null) used = new JSONArray();
                JSONArray filtered = new JSONArray();
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject item = tickets.optJSONObject(i);
                    // One invalid ticket throws and aborts the refresh, leaving the stored pool as
                    // it was.
                    requireTicket(item, type, "", "offline", now(store));
                    if (!contains(used, item.optString("id"))) filtered.put(item);
                }
                // Replaces the stored pool with the new tickets; old tickets are not merged in.
                store.put(key, new JSONObject().put("tickets", filtered));
            }
        }
    }


    /**
     * Rechecks a ticket under the mode it carries; a null challenge is passed on with an empty
     * mode.
     */
    static void requireFresh(
            JSONObject challenge, String type, String requestUuid, long now)
            throws Exception {
        requireTicket(challenge, type, requestUuid,
                challenge == null ? "" : challenge.optString("mode"), now);
    }

    /**
     * True only when the active network reports the INTERNET capability. If the lookup throws,
     * true is returned, so the online request is tried and an IOException from it still falls back
     * to the pool.
     */
    static boolean hasNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null
                    : manager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception failed) {
            return true;
        }
    }

    private static boolean contains(JSONArray values, String needle) {
        for (int i = 0; i < values.length(); i++) {
            if (needle.equals(values.optString(i))) return true;
        }
        return false;
    }

    private static int versionCode(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionCode;
    }

    private static void requireResponse(JSONObject response) {
        if (!AttendanceProofRules.PROTOCOL.equals(response.optString("protocol"))) {
            throw new IllegalStateException(
                    "Update the company server before using this app version.");
        }
    }

    /**
     * Adds two checks to the shared rules: capture_flow must be blink-queue-v1 and action must be
     * "blink".
     */
    private static void requireTicket(JSONObject ticket, String type,
            String requestUuid, String mode, long now) throws Exception {
        AttendanceProofRules.requireTicket(ticket, type, requestUuid, mode, now);
        if (!CAPTURE_FLOW.equals(ticket.optString("capture_flow"))
                || !"blink".equals(ticket.optString("action"))) {
            throw new IllegalStateException(
                    "Update the company server, then sync this app to prepare a blink-only capture.");
        }
    }

    /**
     * Refuses any time after the capture clock reports a clock change or reboot; otherwise returns
     * its epoch_ms.
     */
    private static long now(SecureStore store) throws Exception {
        JSONObject clock = store.captureClock();
        if (clock.optBoolean("clock_changed") || clock.optBoolean("rebooted")) {
            throw new IllegalStateException(
                    "Connect to refresh the server clock before a face check.");
        }
        return clock.getLong("epoch_ms");
    }

    /**
     * Built as "blink-face-pool-v1:<scope>:<auth_generation>:<type>"; a session without scope
     * makes getString throw.
     */
    private static String key(SecureStore store, String type) throws Exception {
        return "blink-face-pool-v1:" + store.session().getString("scope") + ":"
                + store.session().optString("auth_generation") + ":" + type;
    }
}
