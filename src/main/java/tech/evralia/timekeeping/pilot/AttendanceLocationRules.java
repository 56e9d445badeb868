/*
 * Holds the location checks behind attendance punches: coordinate validation, great-circle
 * distance, capture freshness, and the ordered decision table in evaluate. evaluate returns the
 * first outcome that applies, so earlier checks win over later ones. The order is: synced policy,
 * permission, mock location, fix quality, office configuration, geofence position, offline
 * permission. Each Decision carries whether the punch is allowed, whether it needs HR review, a
 * status code, and a message.
 */
package tech.evralia.timekeeping.pilot;

final class AttendanceLocationRules {
    static final String OUTSIDE = "You are not allowed to punch outside your designated office.";

    static final class Decision {
        final boolean allowed;
        final boolean review;
        final String status;
        final String message;

        Decision(boolean allowed, boolean review, String status, String message) {
            this.allowed = allowed;
            this.review = review;
            this.status = status;
            this.message = message;
        }
    }

    // The location fix may be at most 30 s older or 5 s newer than the capture.
    static boolean captureLocationFresh(long capturedAtMs, long locationTimeMs) {
        // A non-positive timestamp on either side counts as not fresh.
        if (capturedAtMs <= 0 || locationTimeMs <= 0) return false;
        long delta = capturedAtMs - locationTimeMs;
        // Example: a capture at 100000 with a fix at 70000 gives a delta of 30000 and passes,
        // while a fix at 69999 fails.
        return delta >= -5_000 && delta <= 30_000;
    }

    private static Decision block(String status, String message) {
        return new Decision(false, false, status, message);
    }

    /**
     * The range bounds are inclusive, and NaN or infinite values fail.
     */
    static boolean coordinates(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude) &&
                latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    /**
     * Haversine distance in metres on a sphere of radius 6 371 000 m; 0.001° of latitude comes to
     * about 111 m. Clamping a to [0, 1] keeps rounding from feeding a negative value to sqrt.
     */
    static double distance(double startLatitude, double startLongitude,
                           double endLatitude, double endLongitude) {
        double radius = 6_371_000;
        double startLat = Math.toRadians(startLatitude);
        double endLat = Math.toRadians(endLatitude);
        double deltaLat = Math.toRadians(endLatitude - startLatitude);
        double deltaLng = Math.toRadians(endLongitude - startLongitude);
        double a = Math.pow(Math.sin(deltaLat / 2), 2) + Math.cos(startLat) *
                Math.cos(endLat) * Math.pow(Math.sin(deltaLng / 2), 2);
        return radius * 2 * Math.atan2(Math.sqrt(Math.max(0, Math.min(1, a))),
                Math.sqrt(Math.max(0, 1 - a)));
    }

    static Decision evaluate(String mode, boolean geofence, double marginMeters,
            float accuracyMeters, long locationAgeMs, boolean coordinates, boolean mock,
            boolean permission, boolean freshPermission, boolean serverOfflineAllowed,
            long offlineUntilMs, long nowMs, boolean offlineSnapshotVerified) {
        // A blank or unknown mode blocks before anything else is checked.
        if (!"field_based".equals(mode) && !"office_based".equals(mode) &&
                !"strict_office".equals(mode)) {
            return block("sync_required",
                    "Connect and sync your attendance location policy before punching.");
        }
        boolean strict = "strict_office".equals(mode);
        if (!permission) {
            return block("permission_needed",
                    "Allow precise location for InNOutCam before recording attendance.");
        }
        if (mock) {
            return block("mock_location",
                    "A real GPS location is required. Turn off mock location and try again.");
        }
        // The fix must have valid coordinates, a finite accuracy between 0 and
        // LocationReadiness.MAX_ACCURACY_METERS, and an age from 0 to 30 s.
        if (!coordinates || !Float.isFinite(accuracyMeters) || accuracyMeters < 0 ||
                accuracyMeters > LocationReadiness.MAX_ACCURACY_METERS || locationAgeMs < 0 || locationAgeMs > 30_000) {
            return block("unverified", "Unable to confirm your location. Please retry.");
        }
        if (strict && !geofence) {
            return block("config_missing",
                    "Your assigned office location is incomplete. Ask HR to check the map pin, radius and geofence.");
        }
        // Field-based mode skips the position test. Otherwise the accuracy circle is tested
        // against the boundary. With a 100 m radius, a fix 130 m away and 20 m accuracy gives 30 −
        // 20 > 0, which is outside. With 40 m accuracy the circle straddles the edge, which is
        // boundary_uncertain. A fix 70 m away with 20 m accuracy lies inside and passes.
        if (geofence && !"field_based".equals(mode)) {
            if (!Double.isFinite(marginMeters)) {
                return block("unverified", "Unable to confirm your location. Please retry.");
            }
            if (marginMeters - accuracyMeters > 0) {
                // Strict mode blocks an outside punch, while office-based mode allows it but flags
                // it for review.
                return strict ? block("outside", OUTSIDE) : new Decision(
                        true, true, "outside", "Outside your assigned office — for HR review.");
            }
            if (marginMeters + accuracyMeters > 0) {
                return block("boundary_uncertain", "Unable to confirm your location. Please retry.");
            }
        }
        // Strict mode without a fresh permission needs a verified, unexpired offline allowance.
        if (strict && !freshPermission && (!offlineSnapshotVerified ||
                !serverOfflineAllowed || offlineUntilMs <= nowMs)) {
            return block("permission_expired",
                    "Connect and sync to renew your office attendance permission.");
        }
        // Office-based mode without a usable geofence is allowed but flagged for review. Every
        // other mode reaching here passes without review and with an empty message.
        if (!"field_based".equals(mode) && !geofence) {
            return new Decision(true, true, "config_missing", "Office location setup needs HR review.");
        }
        return new Decision(true, false,
                "field_based".equals(mode) ? "authorized_field" : "within", "");
    }
}
