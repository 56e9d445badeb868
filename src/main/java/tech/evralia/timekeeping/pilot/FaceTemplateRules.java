/*
 * Accepts a face template only with exactly 128 finite values, each within ±1,000, whose squared
 * magnitude is at least 1e-9, so an all-zero vector fails.
 */
package tech.evralia.timekeeping.pilot;

final class FaceTemplateRules {
    private FaceTemplateRules() {}

    static boolean valid(double[] values) {
        if (values == null || values.length != 128) return false;
        double magnitude = 0d;
        for (double value : values) {
            if (!Double.isFinite(value) || Math.abs(value) > 1_000d) return false;
            magnitude += value * value;
        }
        return Double.isFinite(magnitude) && magnitude >= 1e-9d;
    }
}
