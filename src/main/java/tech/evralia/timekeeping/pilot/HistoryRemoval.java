/*
 * Parses a server instruction that names attendance history entries to remove, and applies it.
 * parse returns null on any shape, range or consistency failure, so a non-null result holds 1 to
 * 500 distinct items keyed by request UUID, plus a set of empty days, each of which is some item's
 * work date. matches checks that a submitted request, together with its source and response,
 * agrees with one listed item. cleanSnapshot edits a cached snapshot in place, removing listed
 * events, covered UUIDs and rows for emptied days.
 */
package tech.evralia.timekeeping.pilot;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validated server instruction to remove attendance history items and emptied days. */
final class HistoryRemoval {
    /**
     * Both ids are positive and equal the payload's top-level company.id and employee.id.
     */
    final long company;
    final long employee;
    /**
     * Exactly 64 lowercase hexadecimal characters.
     */
    final String revision;
    /**
     * Keyed by the item's request_uuid string as received; the value is the raw item object.
     */
    final Map<String, JSONObject> items = new HashMap<>();
    final Set<String> emptyDays = new HashSet<>();

    private HistoryRemoval(long company, long employee, String revision) {
        this.company = company;
        this.employee = employee;
        this.revision = revision;
    }

    static HistoryRemoval parse(JSONObject data) {
        try {
            JSONObject cleanup = data.optJSONObject("attendance_history_cleanup");
            // Any version other than 1 is rejected. A missing key throws, and the catch below
            // turns that into null.
            if (cleanup == null || cleanup.getInt("version") != 1) return null;
            long company = cleanup.getLong("company_id");
            long employee = cleanup.getLong("employee_id");
            if (company <= 0 || employee <= 0
                    || data.getJSONObject("company").getLong("id") != company
                    || data.getJSONObject("employee").getLong("id") != employee) return null;
            String revision = cleanup.getString("revision");
            if (!revision.matches("[0-9a-f]{64}")) return null;
            JSONArray items = cleanup.getJSONArray("items");
            JSONArray emptyDays = cleanup.getJSONArray("empty_days");
            // Requires 1 to 500 items and no more empty days than items.
            if (items.length() == 0 || items.length() > 500
                    || emptyDays.length() > items.length()) return null;
            HistoryRemoval result = new HistoryRemoval(company, employee, revision);
            Set<String> sourceDays = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String uuid = item.getString("request_uuid");
                String date = item.getString("work_date");
                // Short-circuiting means the put runs only for an item that passed every other
                // check; a non-null return marks a duplicate UUID and rejects the whole
                // instruction. The LocalDate round trip accepts only dates already written in
                // canonical ISO form.
                if (!uuid.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
                        || !StrictFaceRules.attendanceType(item.getString("type"))
                        || item.getLong("server_record_id") <= 0
                        || !LocalDate.parse(date).toString().equals(date)
                        || result.items.put(uuid, item) != null) return null;
                sourceDays.add(date);
            }
            for (int i = 0; i < emptyDays.length(); i++) {
                String date = emptyDays.getString(i);
                // Every empty day must be the work date of at least one listed item.
                if (!sourceDays.contains(date)) return null;
                result.emptyDays.add(date);
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True only for one of the four listed statuses when the UUID and type agree across item,
     * source and response. The response must also carry the item's server_record_id and this
     * instruction's company and employee, with visit_id absent or 0.
     */
    boolean matches(String retryKey, String status, JSONObject source, JSONObject response) {
        JSONObject item = items.get(retryKey);
        if (item == null || response == null || source == null) return false;
        if (!"accepted".equals(status) && !"for_review".equals(status)
                && !"rejected".equals(status) && !"held_locked".equals(status)) {
            return false;
        }
        String expectedType = item.optString("type");
        return retryKey.equals(source.optString("request_uuid"))
                && retryKey.equals(response.optString("request_uuid"))
                && expectedType.equals(source.optString("type"))
                && expectedType.equals(response.optString("type"))
                && response.optLong("server_record_id") == item.optLong("server_record_id")
                && response.optLong("company_id") == company
                && response.optLong("employee_id") == employee
                && response.optLong("visit_id", 0) == 0;
    }

    /**
     * Returns whether anything was removed. The backward loops keep remove(i) from shifting
     * entries that have not yet been visited.
     */
    boolean cleanSnapshot(JSONObject snapshot) throws Exception {
        boolean changed = false;
        JSONArray events = snapshot.optJSONArray("events");
        if (events != null) {
            for (int i = events.length() - 1; i >= 0; i--) {
                JSONObject event = events.optJSONObject(i);
                if (event == null) continue;
                // An event is removed only when its UUID is listed, its type matches the item, and
                // it has no nonzero visit_id.
                JSONObject expected = items.get(event.optString("request_uuid"));
                if (expected != null && expected.optString("type").equals(event.optString("type"))
                        && event.optLong("visit_id", 0) == 0) {
                    events.remove(i);
                    changed = true;
                }
            }
        }
        // Covered UUIDs are dropped on the key alone, with no type check.
        JSONArray covered = snapshot.optJSONArray("_covered_local_uuids");
        if (covered != null) {
            for (int i = covered.length() - 1; i >= 0; i--) {
                if (items.containsKey(covered.optString(i))) {
                    covered.remove(i);
                    changed = true;
                }
            }
        }
        // Rows in these two arrays go only when their work_date is one of the emptied days.
        for (String field : new String[]{"daily", "premium_reviews"}) {
            JSONArray rows = snapshot.optJSONArray(field);
            if (rows == null) continue;
            for (int i = rows.length() - 1; i >= 0; i--) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && emptyDays.contains(row.optString("work_date"))) {
                    rows.remove(i);
                    changed = true;
                }
            }
        }
        if (changed) {
            // Drop derived fields once rows have been removed.
            snapshot.remove("summary");
            snapshot.remove("premiums");
            snapshot.remove("cached_at");
        }
        return changed;
    }
}
