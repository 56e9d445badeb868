/*
 * Grades one location fix. A missing provider, permission or location service, a mocked fix,
 * non-finite or out-of-range coordinates or accuracy, or an age above
 * LocationReadiness.MAX_AGE_NANOS gives NONE; otherwise the accuracy radius alone picks the bars.
 */
package tech.evralia.timekeeping.pilot;

/** Four-bar signal indicator for a single location fix. */
final class GpsSignalQuality {
    private GpsSignalQuality() {}

    enum Grade {
        STRONG("Strong", 4), GOOD("Good", 3), FAIR("Fair", 2), WEAK("Weak", 1), NONE("No Signal", 0);
        final String label; final int bars;
        Grade(String label, int bars) { this.label = label; this.bars = bars; }
    }

    static Grade grade(boolean provider, boolean permission,
                       boolean servicesEnabled, double latitude, double longitude,
                       float accuracyMetres, long ageNanos, boolean mocked) {
        if (!provider || !permission || !servicesEnabled || mocked
                || !Double.isFinite(latitude) || !Double.isFinite(longitude)
                || latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180
                || !Float.isFinite(accuracyMetres) || accuracyMetres < 0
                || ageNanos < 0 || ageNanos > LocationReadiness.MAX_AGE_NANOS) {
            return Grade.NONE;
        }
        // Bounds are inclusive: 10 m is STRONG, 30 m is FAIR and 50.1 m is WEAK.
        if (accuracyMetres <= 10f) return Grade.STRONG;
        if (accuracyMetres <= 25f) return Grade.GOOD;
        if (accuracyMetres <= 50f) return Grade.FAIR;
        return Grade.WEAK;
    }
}
