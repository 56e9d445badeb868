/*
 * Sends JSON requests to the mobile API over HttpURLConnection and, for signed-in bearer sessions,
 * keeps credentials and tenant access in step with SecureStore. request decides whether a call
 * needs bearer handling. If it does, checkAccess queries access-status under RENEWAL_LOCK, renew
 * refreshes personal refresh tokens when they are due or forced, and requestRaw performs the HTTP
 * exchange. The caller's session JSONObject is changed in place: copyCredentials writes the stored
 * token, profile and refresh fields into it whenever the saved session has moved on. Thread-local
 * flags set by requestCapture and requestMaintenance shorten timeouts, and non-2xx replies surface
 * as Failure.
 */
package tech.evralia.timekeeping.pilot;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
    /**
     * Serializes access checks and renewals across threads so two callers cannot spend the same
     * refresh token at once; Java monitors are reentrant, so checkAccess can call renew while
     * already holding this lock.
     */
    private static final Object RENEWAL_LOCK = new Object();
    /**
     * Each flag is set only while requestCapture or requestMaintenance runs on the current thread;
     * requestRaw reads both to choose the short connect and read timeouts.
     */
    private static final ThreadLocal<Boolean> CAPTURE_CALL = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> MAINTENANCE_CALL = new ThreadLocal<>();

    static JSONObject requestMaintenance(JSONObject session, String path, JSONObject body) throws Exception {
        // The flag is removed in finally so a thrown exception cannot leave later requests on this
        // thread with the short timeouts.
        MAINTENANCE_CALL.set(Boolean.TRUE);
        try {
            return request(session, path, body);
        } finally {
            MAINTENANCE_CALL.remove();
        }
    }

    static JSONObject requestCapture(JSONObject session, String path, JSONObject body) throws Exception {
        CAPTURE_CALL.set(Boolean.TRUE);
        try {
            return request(session, path, body);
        } finally {
            CAPTURE_CALL.remove();
        }
    }

    /**
     * Bearer handling applies only when the session has both a scope and a token, and never to
     * logout, which goes out directly with whatever token it holds. For bearer calls the order is:
     * access check, possible renewal, the request, and on a 401 with a refresh token one forced
     * renewal and a single retry.
     */
    static JSONObject request(JSONObject session, String path, JSONObject body) throws Exception {
        boolean bearer = !session.optString("scope", "").isEmpty()
                && !session.optString("token", "").isEmpty() && !"/mobile/v1/logout".equals(path);
        if (!bearer) return requestRaw(session, path, body);
        SecureStore store = SecureStore.current();
        try {
            checkAccess(session);
            // checkAccess has just queried access-status, so this path is answered from
            // store.tenantAccess() instead of making a second request.
            if ("/mobile/v1/access-status".equals(path)) return store.tenantAccess();
            renew(store, session, false);
            try {
                return requestRaw(session, path, body);
            } catch (Failure authFailure) {
                // Retries only once; a second 401 after the forced renewal falls through to the
                // outer handler below.
                if (authFailure.status == 401 && !session.optString("refresh_token", "").isEmpty()) {
                    renew(store, session, true);
                    return requestRaw(session, path, body);
                }
                throw authFailure;
            }
        } catch (Failure error) {
            if (store != null) {
                // A suspended-tenant code is recorded first; otherwise SessionRules decides from
                // the status whether the stored session is dropped. The Failure is rethrown either
                // way, while IllegalStateException from renew passes through this handler
                // untouched.
                if ("TENANT_SUSPENDED".equals(error.code)) store.confirmTenantSuspended(session);
                else if (SessionRules.invalidate(error.status, bearer)) store.invalidateSession(session);
            }
            throw error;
        }
    }

    /**
     * Holds RENEWAL_LOCK for the whole check so the status fetch and any renewal see one saved
     * session. Two server states trigger a forced renewal and a re-fetch: an expired session the
     * server allows refreshing, and an active account allowed to enroll personally on a protected
     * phone. Both also need a refresh token and no tenant block. The final status is applied to
     * the store, and a blocked result becomes a 403 Failure.
     */
    static void checkAccess(JSONObject session) throws Exception {
        SecureStore store = SecureStore.current();
        if (store == null) throw new IllegalStateException("Protected account storage is unavailable.");
        synchronized (RENEWAL_LOCK) {
            store.requireCredentialOwner(session);
            JSONObject current = store.savedSession();
            // Another thread may have renewed since this caller copied the session; adopting the
            // saved credentials avoids sending a token that has already been replaced.
            if (!current.optString("token").equals(session.optString("token"))) copyCredentials(current, session);
            JSONObject status;
            try {
                status = requestRaw(session, "/mobile/v1/access-status", null);
                store.validateTenantAccess(session, status);
                if ("reauth_required".equals(status.optString("state"))
                        && "session_expired".equals(status.optString("reason"))
                        && status.optBoolean("refresh_allowed", false) && !store.tenantBlocked()
                        && !session.optString("refresh_token").isEmpty()) {
                    renew(store, session, true);
                    status = requestRaw(session, "/mobile/v1/access-status", null);
                } else if ("active".equals(status.optString("state"))
                        && status.optBoolean("can_enroll_personal", false)
                        && store.protectedPhone() && !store.tenantBlocked()
                        && !session.optString("refresh_token").isEmpty()) {
                    renew(store, session, true);
                    status = requestRaw(session, "/mobile/v1/access-status", null);
                }
            } catch (Failure error) {
                // Unlike request, any 401 here invalidates the stored session directly, without
                // consulting SessionRules.
                if ("TENANT_SUSPENDED".equals(error.code)) store.confirmTenantSuspended(session);
                else if (error.status == 401) store.invalidateSession(session);
                throw error;
            }
            String access = store.applyTenantAccess(session, status);
            // A suspended tenant maps to TENANT_SUSPENDED so request's handler confirms the
            // suspension; every other blocked state is reported as REAUTH_REQUIRED.
            if (TenantAccessPolicy.blocked(access))
                throw new Failure(403, TenantAccessPolicy.message(access),
                        0, "suspended".equals(access) ? "TENANT_SUSPENDED" : "REAUTH_REQUIRED");
        }
    }

    /**
     * Only a stored refresh token of exactly 64 lowercase hex characters is ever renewed. Without
     * force, SessionRules.needsRenewal decides from the profile's sign_in_expires_at, which is 0
     * when there is no profile. A reply with access_needs_renewal causes a second, forced pass; if
     * that reply asks again, the method gives up.
     */
    private static void renew(SecureStore store, JSONObject session, boolean force) throws Exception {
        if (store == null) return;
        synchronized (RENEWAL_LOCK) {
            for (int pass = 0; pass < 2; pass++) {
                JSONObject current = store.savedSession();
                // Aborts when the saved session is locked or no longer matches this caller's
                // scope, server or auth generation, because a sign-out or new sign-in happened in
                // the meantime.
                if (current.optBoolean("locked", false)
                        || !current.optString("scope").equals(session.optString("scope"))
                        || !current.optString("server").equals(session.optString("server"))
                        || !current.optString("auth_generation").equals(session.optString("auth_generation")))
                    throw new IllegalStateException("This phone was signed out. Pending records are preserved.");
                if (!current.optString("token").equals(session.optString("token"))) copyCredentials(current, session);
                JSONObject profile = current.optJSONObject("profile");
                long expiresAt = profile == null ? 0 : AttendanceState.parseTime(profile.optString("sign_in_expires_at", ""));
                boolean personal = current.optString("refresh_token", "").matches("[a-f0-9]{64}");
                // Parsed as !personal || (!force && !needsRenewal): a non-personal token always
                // returns here, and a personal one returns only when it is neither forced nor due.
                if (!personal || !force && !SessionRules.needsRenewal(true, expiresAt, System.currentTimeMillis())) return;
                // The request UUID sent with the refresh comes from the store for the current
                // saved session, not from a fresh local value.
                String requestUuid = store.renewalRequest(current);
                JSONObject payload = new JSONObject().put("refresh_token", current.getString("refresh_token"))
                        .put("installation_id", store.installationId()).put("request_uuid", requestUuid)
                        .put("protected_personal_phone", store.protectedPhone())
                        .put("app_version_code", store.installedVersionCode());
                JSONObject response;
                try {
                    // Sent with the saved session rather than the caller's copy, so the stored
                    // token authorizes the refresh.
                    response = requestRaw(current, "/mobile/v1/session/refresh", payload);
                } finally {
                    // Removes the refresh token from the payload object once the call ends,
                    // whether it succeeded or failed.
                    payload.remove("refresh_token");
                }
                // Writing the applied renewal back into the caller's session makes the following
                // requestRaw use the new token.
                copyCredentials(store.applyRenewal(current, response), session);
                if (!response.optBoolean("access_needs_renewal", false)) return;
                force = true;
            }
            // Reached only after two refreshes in a row both reported access_needs_renewal.
            throw new IllegalStateException("Your session renewal is still pending. Reconnect again; saved attendance is preserved.");
        }
    }

    /**
     * Token and profile must be present, because getString and getJSONObject throw JSONException
     * otherwise. The three refresh fields are copied when present and removed from the target when
     * absent, so old refresh data does not survive a copy.
     */
    private static void copyCredentials(JSONObject source, JSONObject target) throws Exception {
        target.put("token", source.getString("token"))
                .put("profile", source.getJSONObject("profile"));
        for (String name : new String[]{"refresh_token", "refresh_expires_at", "persistent_personal"}) {
            if (source.has(name)) target.put(name, source.get(name));
            else target.remove(name);
        }
    }

    /**
     * Resolves the session's server through ConnectionPolicy and ServerAddress, and rejects paths
     * outside /mobile/v1/ or endpoints the server does not allow. It makes one GET when there is
     * no body and one POST with a JSON body otherwise, without following redirects. The reply must
     * parse as a JSON object even on error statuses.
     */
    private static JSONObject requestRaw(JSONObject session, String path, JSONObject body) throws Exception {
        ServerAddress server = ServerAddress.parse(ConnectionPolicy.approvedHttpsOrigin(session.getString("server")));
        String endpoint = server.base + path;
        if (!path.startsWith("/mobile/v1/") || !server.allows(endpoint)) throw new IllegalArgumentException("Invalid API origin.");
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            boolean interactiveCapture = Boolean.TRUE.equals(CAPTURE_CALL.get())
                    || Boolean.TRUE.equals(MAINTENANCE_CALL.get());
            connection.setConnectTimeout(interactiveCapture ? 2500 : 6000);
            // Read timeouts in milliseconds: 4000 for any capture or maintenance call, otherwise
            // 3000 for access-status, 45000 for sync, 60000 for enrollment, 40000 for face and
            // 20000 for the rest; a sync made inside requestCapture therefore gets 4000.
            connection.setReadTimeout(interactiveCapture ? 4000
                    : "/mobile/v1/access-status".equals(path) ? 3000
                    : "/mobile/v1/sync".equals(path) ? 45000
                    : path.startsWith("/mobile/v1/enrollment/") ? 60000
                    : path.startsWith("/mobile/v1/face/") ? 40000 : 20000);
            connection.setRequestMethod(body == null ? "GET" : "POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Punch-Device-Control", "1");
            if (!session.optString("token", "").isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"));
            }
            connection.setRequestProperty("User-Agent", "TimekeepingAndroid/1.0.7");
            connection.setRequestProperty("Cache-Control", "no-store");
            SecureStore current = SecureStore.current();
            // The installation ID header is sent only when a SecureStore instance exists.
            if (current != null) connection.setRequestProperty("X-Installation-ID", current.installationId());
            if ("/mobile/v1/login".equals(path) && !session.optString("legacy_cookie", "").isEmpty()) {
                connection.setRequestProperty("Cookie", session.getString("legacy_cookie"));
            }
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Content-Length is the UTF-8 byte count, which differs from the character count
                // for non-ASCII text.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream. That stream can be null,
            // which leaves the text empty.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String responseText = "";
            if (input != null) {
                try (InputStream reader = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    int limit = "/mobile/v1/access-status".equals(path) ? 16 * 1024 : 3_000_000;
                    while ((read = reader.read(chunk)) != -1) {
                        // The size is checked before each write, so with 8192-byte chunks the 16
                        // KiB access-status limit admits exactly two full chunks and fails on any
                        // further byte.
                        if (buffer.size() + read > limit) throw new Failure(status, "The server response was too large.");
                        buffer.write(chunk, 0, read);
                    }
                    responseText = buffer.toString("UTF-8");
                }
            }
            JSONObject response;
            try {
                // An empty body, including one with no error stream, fails here and becomes the
                // "not readable" Failure with the HTTP status.
                response = new JSONObject(responseText);
            } catch (Exception malformedResponse) {
                throw new Failure(status, "The server response was not readable. Contact HR to check the company server.");
            }
            if (status < 200 || status >= 300) {
                String message = response.optString("message", status == 401
                        ? "This phone needs to sign in again. Pending records are preserved."
                        : "The server could not process this request.");
                // Validation errors replace the message: the first entry of each field's array is
                // joined with newlines, in JSONObject key order, and fields whose value is not a
                // non-empty array are skipped.
                JSONObject errors = response.optJSONObject("errors");
                if (errors != null) {
                    StringBuilder validation = new StringBuilder();
                    for (Iterator<String> names = errors.keys(); names.hasNext();) {
                        JSONArray messages = errors.optJSONArray(names.next());
                        if (messages != null && messages.length() > 0) {
                            if (validation.length() > 0) validation.append("\n");
                            validation.append(messages.optString(0));
                        }
                    }
                    if (validation.length() > 0) message = validation.toString();
                }
                int retryAfter = 0;
                try {
                    // Retry-After is read as whole seconds and clamped to 0..3600, so "7200" gives
                    // 3600. A missing header makes parseInt(null) throw, and a non-numeric value
                    // such as an HTTP date also throws, so either leaves 0.
                    retryAfter = Math.max(0, Math.min(3600, Integer.parseInt(connection.getHeaderField("Retry-After"))));
                } catch (Exception ignored) {
                }
                // Messages longer than 700 characters are cut to their first 700.
                throw new Failure(status, message.length() > 700 ? message.substring(0, 700) : message,
                        retryAfter, response.optString("code", ""));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Carries the HTTP status (checks made without a network reply still use 403 or the response
     * status), a retry delay in seconds, and the server's error code, which is empty when the
     * server sent none.
     */
    static final class Failure extends Exception {
        final int status, retryAfter;
        final String code;
        Failure(int status, String message) { this(status, message, 0, ""); }
        Failure(int status, String message, int retryAfter) { this(status, message, retryAfter, ""); }
        Failure(int status, String message, int retryAfter, String code) {
            super(message);
            this.status = status;
            this.retryAfter = retryAfter;
            this.code = code;
        }
    }
}
