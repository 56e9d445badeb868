/*
 * Accepts a server sync response for one sent record only if it holds exactly one result whose
 * returned request id equals the record's request_uuid. Otherwise it throws with a message for the
 * user, and the caller's pending data is kept.
 */
package tech.evralia.timekeeping.pilot;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncReceiptRules {
  static JSONObject one(JSONObject moment, JSONObject response) throws Exception {
    JSONArray results = response.optJSONArray("results");
    // Both a missing results array and a count other than one, such as zero or two, are rejected.
    if (results == null || results.length() != 1) {
      throw new IllegalStateException("The server did not confirm this record. It will be retried.");
    }
    JSONObject result = results.getJSONObject(0);
    // Prefer `request_uuid` and fall back to `uuid`.
    String returned = result.optString("request_uuid", result.optString("uuid", ""));
    // getString throws if the sent record itself lacks request_uuid.
    if (!returned.equals(moment.getString("request_uuid"))) {
      throw new IllegalStateException("A record receipt did not match. Pending data was preserved.");
    }
    return result;
  }
}
