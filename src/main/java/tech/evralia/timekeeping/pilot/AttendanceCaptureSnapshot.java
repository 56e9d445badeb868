/*
 * Checks that the server context recorded when a punch started still matches when it finishes, and
 * throws IllegalStateException with a user-facing message if it does not. The location policies
 * are compared first, through AttendanceLocationPolicy.sameSnapshot. The session, shift and rules
 * entries are then deep-compared with same, which recurses through nested objects and arrays.
 */
package tech.evralia.timekeeping.pilot;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class AttendanceCaptureSnapshot {
    static void requireCompatible(JSONObject started, JSONObject finished) {
        // A null started or finished object is reported as a policy change. A key missing on both
        // sides counts as unchanged.
        if (started == null || finished == null || !AttendanceLocationPolicy.sameSnapshot(
                started.optJSONObject("location_policy"),
                finished.optJSONObject("location_policy"))) {
            throw new IllegalStateException(
                    "Your office policy changed. Return to Home and try again.");
        }
        for (String key : new String[] {"session", "shift", "rules"}) {
            if (!same(started.opt(key), finished.opt(key))) {
                throw new IllegalStateException("Your attendance or shift changed. Return "
                        + "to Home and use the available action.");
            }
        }
    }

    /**
     * A missing value and JSON null equal each other and nothing else. Objects need the same key
     * count and equal values for each key, in any order. Arrays compare element by element.
     * Numbers compare as doubles, so 5 and 5.0 match, but the string "5" does not equal the number
     * 5.
     */
    private static boolean same(Object before, Object after) {
        if (before == null || before == JSONObject.NULL || after == null
                || after == JSONObject.NULL) {
            return before == null || before == JSONObject.NULL
                    ? after == null || after == JSONObject.NULL : before.equals(after);
        }
        if (before instanceof JSONObject && after instanceof JSONObject) {
            JSONObject a = (JSONObject) before;
            JSONObject b = (JSONObject) after;
            if (a.length() != b.length()) return false;
            Iterator<String> keys = a.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!b.has(key) || !same(a.opt(key), b.opt(key))) return false;
            }
            return true;
        }
        if (before instanceof JSONArray && after instanceof JSONArray) {
            JSONArray a = (JSONArray) before;
            JSONArray b = (JSONArray) after;
            if (a.length() != b.length()) return false;
            for (int index = 0; index < a.length(); index++) {
                if (!same(a.opt(index), b.opt(index))) return false;
            }
            return true;
        }
        if (before instanceof Number && after instanceof Number) {
            return Double.compare(((Number) before).doubleValue(),
                    ((Number) after).doubleValue()) == 0;
        }
        return before.equals(after);
    }
}
