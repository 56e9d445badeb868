/*
 * Pure decision helpers for whether a location fix is usable and what to tell the user. fresh
 * accepts a fix only if location is on and permitted, not mocked, with valid coordinates, accuracy
 * within 100 meters and age within 30 seconds. prefer ranks two fixes, and problem and label turn
 * state into user-facing text.
 */
package tech.evralia.timekeeping.pilot;

final class LocationReadiness {
  static final float MAX_ACCURACY_METERS = 100f;
  /**
   * 30 seconds in nanoseconds.
   */
  static final long MAX_AGE_NANOS = 30_000_000_000L;

  private LocationReadiness() {
  }

  static boolean fresh(boolean enabled, boolean permitted, double latitude, double longitude,
                       float accuracyMeters, long ageNanos, boolean mock) {
    return enabled && permitted && !mock && Double.isFinite(latitude)
        && Double.isFinite(longitude) && latitude >= -90d && latitude <= 90d
        && longitude >= -180d && longitude <= 180d
        && Float.isFinite(accuracyMeters) && accuracyMeters >= 0f
        && accuracyMeters <= MAX_ACCURACY_METERS
        && ageNanos >= 0L && ageNanos <= MAX_AGE_NANOS;
  }

  /**
   * Returns true when the right fix should replace the left. Tests run in order: valid accuracy
   * and not mock, then freshness, then accuracy within the limit, then age. Example: left at 20 m
   * and 40 s old, right at 150 m and 5 s old; both are valid and only the right is fresh, so the
   * right wins despite worse accuracy.
   */
  static boolean prefer(float leftAccuracyMeters, long leftAgeNanos, boolean leftMock,
                        float rightAccuracyMeters, long rightAgeNanos, boolean rightMock) {
    boolean leftValid = Float.isFinite(leftAccuracyMeters)
        && leftAccuracyMeters >= 0f && !leftMock;
    boolean rightValid = Float.isFinite(rightAccuracyMeters)
        && rightAccuracyMeters >= 0f && !rightMock;
    if (leftValid != rightValid) return rightValid;

    boolean leftFresh = leftAgeNanos >= 0L && leftAgeNanos <= MAX_AGE_NANOS;
    boolean rightFresh = rightAgeNanos >= 0L && rightAgeNanos <= MAX_AGE_NANOS;
    if (leftFresh != rightFresh) return rightFresh;

    boolean leftGood = leftFresh && leftValid
        && leftAccuracyMeters <= MAX_ACCURACY_METERS;
    boolean rightGood = rightFresh && rightValid
        && rightAccuracyMeters <= MAX_ACCURACY_METERS;
    if (leftGood != rightGood) return rightGood;
    // Both fresh: the newer fix wins, and at equal age the right wins if it is at least as
    // accurate.
    if (leftFresh) {
      return rightAgeNanos < leftAgeNanos
          || rightAgeNanos == leftAgeNanos && rightAccuracyMeters <= leftAccuracyMeters;
    }
    // Neither fresh: a negative age counts as unknown, so the right wins only if its age is known
    // and the left's is unknown or older.
    return rightAgeNanos >= 0L
        && (leftAgeNanos < 0L || rightAgeNanos < leftAgeNanos);
  }

  /**
   * Checks run in a fixed order so the first unmet condition picks the message. The last message
   * is returned when every listed condition holds.
   */
  static String problem(boolean enabled, boolean permitted, boolean hasLocation,
                        boolean mock, boolean accurate, long ageNanos) {
    if (!enabled) return "Turn on GPS in Android Location Settings.";
    if (!permitted) return "Allow precise location for InNOutCam in Android Settings.";
    if (!hasLocation) {
      return "No location reading was received. Move near a window or outdoors and retry.";
    }
    if (mock) return "A real GPS location is required. Turn off mock location and retry.";
    if (ageNanos < 0L || ageNanos > MAX_AGE_NANOS) {
      return "The last location reading is too old. Refresh your location and retry.";
    }
    if (!accurate) return "Weak location accuracy. Move near a window or outdoors and retry.";
    return "Unable to confirm your location. Please retry.";
  }

  /**
   * Once GPS is on and permitted, prepared outranks checking.
   */
  static String label(boolean enabled, boolean permitted, boolean checking, boolean prepared) {
    if (!enabled) return "GPS Off";
    if (!permitted) return "Permission needed";
    if (prepared) return "Location ready";
    return checking ? "Checking location" : "Location needed";
  }
}
