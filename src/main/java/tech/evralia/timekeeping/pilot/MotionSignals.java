/*
 * Holds one frame's values and classifies them. front, open and closed compare against thresholds
 * in RandomFaceSequence, and each first requires a valid pose or valid eyes. The NaN values from
 * missing() therefore make every check false.
 */
package tech.evralia.timekeeping.pilot;

/** Head pose, eye-openness and position signals of a single face in one camera frame. */
final class MotionSignals {
    final boolean single;
    final double left, right, yaw, pitch, roll;
    final double centerX, centerY;
    final Integer tracking;
    MotionSignals(boolean single, double left, double right, double yaw, double pitch,
          double roll, double centerX, double centerY, Integer tracking) {
        this.single = single;
        this.left = left;
        this.right = right;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.centerX = centerX;
        this.centerY = centerY;
        this.tracking = tracking;
    }
    static MotionSignals missing() {
        return new MotionSignals(false, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
            Double.NaN, 0, 0, null);
    }
    /**
     * Requires finite angles with pitch and roll within 22 degrees and yaw within 40 either way,
     * so yaw 35, pitch 10, roll 5 passes while pitch 23 fails.
     */
    boolean poseValid() {
        return Double.isFinite(yaw) && Double.isFinite(pitch) && Double.isFinite(roll)
            && Math.abs(pitch) <= 22 && Math.abs(roll) <= 22 && Math.abs(yaw) <= 40;
    }
    boolean front() { return poseValid() && Math.abs(yaw) <= RandomFaceSequence.FRONT; }
    /**
     * open tests the lower of the two eyes against the threshold, and closed tests the higher, so
     * both eyes must agree.
     */
    boolean open() { return validEyes() && Math.min(left, right) >= RandomFaceSequence.OPEN; }
    boolean closed() { return validEyes() && Math.max(left, right) <= RandomFaceSequence.CLOSED; }
    boolean validEyes() {
        return Double.isFinite(left) && Double.isFinite(right)
            && left >= 0 && left <= 1 && right >= 0 && right <= 1;
    }
    boolean frontOpen() {
        return front() && open();
    }
}
