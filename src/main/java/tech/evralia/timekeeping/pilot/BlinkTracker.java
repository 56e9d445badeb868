/*
 * Counts blinks from per-frame left and right eye values and head angles. Eyes are open when both
 * values are at least 0.65 and closed when both are at most 0.35. Non-finite or negative values,
 * yaw over 15 or pitch over 22 reset the count. update returns true whenever the phase advances or
 * a blink is counted.
 */
package tech.evralia.timekeeping.pilot;

final class BlinkTracker {
  // phase: 0 = waiting for open eyes, 1 = eyes open, 2 = eyes closed
  int count; int phase; private long lastBlink = -1000, closedAt;
  void reset() { count = 0; phase = 0; closedAt = 0; lastBlink = -1000; }
  boolean update(float left, float right, float yaw, float pitch, long now) {
    if (!Float.isFinite(left) || !Float.isFinite(right) || left < 0 || right < 0 || Math.abs(yaw) > 15 || Math.abs(pitch) > 22) { reset(); return false; }
    boolean open = Math.min(left, right) >= .65f, closed = Math.max(left, right) <= .35f;
    if (phase == 0 && open) { phase = 1; return true; }
    // A new closure is ignored within 120 ms of the last counted blink.
    if (phase == 1 && closed && now - lastBlink >= 120) { phase = 2; closedAt = now; return true; }
    // Eyes closed longer than 2500 ms reset everything, including the count.
    if (phase == 2 && now - closedAt > 2500) { reset(); return false; }
    if (phase == 2 && open) {
      // A closure shorter than 45 ms returns to open without being counted.
      if (now - closedAt < 45) { phase = 1; return false; }
      count++; lastBlink = now; phase = 1; return true;
    }
    return false;
  }
}
