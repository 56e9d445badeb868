/*
 * Reads a server location-policy snapshot and, through AttendanceLocationRules, turns a device fix
 * into an allow, review or block decision. evaluate extracts the mode and the office pin and
 * radius, and computes how far outside the geofence the fix lies. It then passes that margin, the
 * fix-quality flags and the offline allowance to the rules; require throws the decision's message
 * when the result is not allowed. The office accessors and sameSnapshot serve
 * AttendanceCaptureSnapshot's start-versus-finish check.
 */
package tech.evralia.timekeeping.pilot;

import org.json.JSONObject;

final class AttendanceLocationPolicy {
    static Decision evaluate(JSONObject snapshot, double latitude, double longitude,
            float accuracyM, long ageMs, boolean mockLocation, boolean permissionGranted,
            boolean permissionAgeTrusted, long nowMs, boolean offlineEvidenceAuthorized) {
        // The mode stays blank unless the version is at least 1 and the protocol matches, and the
        // rules block a blank mode as sync_required.
        String mode = snapshot == null || snapshot.optInt("version") < 1 ||
                !"attendance-location-v1".equals(snapshot.optString("protocol")) ? "" :
                snapshot.optString("mode");
        JSONObject office = snapshot == null ? null : snapshot.optJSONObject("office");
        double officeLatitude = office == null ? Double.NaN : office.optDouble("latitude", Double.NaN);
        double officeLongitude = office == null ? Double.NaN : office.optDouble("longitude", Double.NaN);
        double radius = office == null ? Double.NaN : office.optDouble("radius_m", Double.NaN);
        // A geofence needs the enabled flag, a valid pin, and a finite radius of at least 1 m.
        boolean geofence = office != null && office.optBoolean("geofence_enabled") &&
                AttendanceLocationRules.coordinates(officeLatitude, officeLongitude) &&
                Double.isFinite(radius) && radius >= 1;
        // The margin is the distance minus the radius, so it is positive outside and negative
        // inside: a fix 130 m from the pin with a 100 m radius gives +30. It is NaN when there is
        // no geofence or the fix coordinates are invalid.
        double margin = !geofence || !AttendanceLocationRules.coordinates(latitude, longitude) ?
                Double.NaN : AttendanceLocationRules.distance(
                latitude, longitude, officeLatitude, officeLongitude) - radius;
        return new Decision(AttendanceLocationRules.evaluate(mode, geofence, margin, accuracyM,
                ageMs, AttendanceLocationRules.coordinates(latitude, longitude), mockLocation,
                permissionGranted, permissionAgeTrusted,
                snapshot != null && snapshot.optBoolean("offline_allowed"),
                snapshot == null ? 0 : AttendanceState.parseTime(snapshot.optString("offline_until")),
                nowMs, offlineEvidenceAuthorized));
    }

    static void require(JSONObject snapshot, double latitude, double longitude,
            float accuracyM, long ageMs, boolean mockLocation, boolean permissionGranted,
            boolean permissionAgeTrusted, long nowMs, boolean offlineEvidenceAuthorized) {
        Decision decision = evaluate(snapshot, latitude, longitude, accuracyM, ageMs,
                mockLocation, permissionGranted, permissionAgeTrusted, nowMs,
                offlineEvidenceAuthorized);
        if (!decision.allowed) throw new IllegalStateException(decision.message);
    }

    static long officeId(JSONObject snapshot) {
        JSONObject office = snapshot == null ? null : snapshot.optJSONObject("office");
        // Returns 0 when the snapshot or its office object is absent, and likewise for the office
        // version.
        return office == null ? 0 : office.optLong("id");
    }

    static long officeVersion(JSONObject snapshot) {
        JSONObject office = snapshot == null ? null : snapshot.optJSONObject("office");
        return office == null ? 0 : office.optLong("version");
    }

    static boolean sameSnapshot(JSONObject before, JSONObject after) {
        // Two snapshots match when their positive version, protocol, mode, office id and office
        // version agree. Other fields, such as the office pin, radius or name, are not compared.
        return before != null && after != null && before.optInt("version") > 0 &&
                before.optInt("version") == after.optInt("version") &&
                before.optString("protocol").equals(after.optString("protocol")) &&
                before.optString("mode").equals(after.optString("mode")) &&
                officeId(before) == officeId(after) &&
                officeVersion(before) == officeVersion(after);
    }

    static String officeName(JSONObject snapshot) {
        JSONObject office = snapshot == null ? null : snapshot.optJSONObject("office");
        return office == null ? "No assigned office" : office.optString("name", "Assigned office");
    }

    /**
     * Copies the rules decision field by field for callers of this class.
     */
    static final class Decision {
        final boolean allowed;
        final boolean review;
        final String status;
        final String message;

        Decision(AttendanceLocationRules.Decision decision) {
            allowed = decision.allowed;
            review = decision.review;
            status = decision.status;
            message = decision.message;
        }
    }
}
