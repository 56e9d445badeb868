/*
 * Decides which leave configuration snapshot to use and whether a leave application may be
 * submitted. snapshot picks the stored or incoming leave object, and types filters its leave
 * types. applicationsEnabled, contains and canSubmit build on that filtered list, so invalid or
 * duplicate types never enable submission.
 */
package tech.evralia.timekeeping.pilot;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class EmployeeLeavePolicy {
    private EmployeeLeavePolicy() {}
    /** Newest fetched/stored module timestamp wins; equality preserves the stored snapshot. */
    static JSONObject snapshot(JSONObject stored, JSONObject incoming) {
        boolean storedHasLeave = stored.has("leave"), incomingHasLeave = incoming.has("leave");
        // Without a stored leave, incoming is used even if it has none either, which yields an
        // empty object. A stored leave is replaced only by an incoming leave with a strictly
        // larger _module_checked_at.
        JSONObject source = !storedHasLeave || incomingHasLeave && incoming.optLong("_module_checked_at")
                > stored.optLong("_module_checked_at") ? incoming : stored;
        JSONObject leave = source.optJSONObject("leave");
        return leave == null ? new JSONObject() : leave;
    }
    /**
     * Keeps entries whose code is a JSON string that is non-empty after trimming. The first entry
     * for each trimmed code wins, and the original object is kept unchanged.
     */
    static JSONArray types(JSONObject leave) {
        JSONArray input = leave.optJSONArray("types"), output = new JSONArray();
        if (input == null) return output;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < input.length(); i++) {
            JSONObject t = input.optJSONObject(i);
            if (t == null || !(t.opt("code") instanceof String)) continue;
            String code = t.optString("code", "").trim();
            if (!code.isEmpty() && seen.add(code)) output.put(t);
        }
        return output;
    }
    static boolean applicationsEnabled(JSONObject leave) {
        // A missing applications_enabled flag counts as enabled, but an empty valid type list
        // still disables applications.
        return leave.optBoolean("applications_enabled", true) && types(leave).length() > 0;
    }
    static boolean contains(JSONObject leave, String code) {
        JSONArray types = types(leave);
        // Compares the stored code exactly, without trimming, against the selected type.
        for (int i = 0; i < types.length(); i++) if (types.optJSONObject(i).optString("code").equals(code)) return true;
        return false;
    }
    static boolean canSubmit(boolean leaveEnabled, JSONObject leave, String selectedType, boolean awaitingConfirmation) {
        // A retry of an unconfirmed submission skips the application and leave-type checks; the
        // leave module must always be enabled.
        return leaveEnabled && (awaitingConfirmation || applicationsEnabled(leave) &&
                contains(leave, selectedType));
    }
}
