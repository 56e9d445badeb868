/*
 * Tracks one face-proof attempt through numbered steps. Each verified frame time can advance
 * proofSteps to 1 at the first proof, 2 once 500 ms have passed since then, and 3 once 1,000 ms
 * have passed, which also starts a 2.4 s countdown on the uptime clock; a frame after that
 * countdown ends returns COMPLETE. Frame times must strictly increase and stay within 15 s of the
 * first proof, or EXPIRED is returned. visibleCount, nextTick and progress all read the same
 * countdown state, and reset clears it for a new attempt.
 */
package tech.evralia.timekeeping.pilot;

final class FaceCaptureSequence {
    static final long MAX_PROOF_MS = 15_000L;
    static final long HOLD_MS = 2_400L;
    static final long DIGIT_MS = 800L;

    enum Action { WAIT, KEEP, COMPLETE, EXPIRED }

    private long firstProofAt = -1L;
    private long lastProofAt = -1L;
    private long countdownStartedAt = -1L;
    private int proofSteps;

    void reset() {
        firstProofAt = -1L;
        lastProofAt = -1L;
        countdownStartedAt = -1L;
        proofSteps = 0;
    }

    Action verified(long frameMs, long nowUptime) {
        // Rejects a negative frame time, a frame stamped later than the current uptime, or a frame
        // not strictly newer than the last accepted one; none of these change any field.
        if (frameMs < 0 || nowUptime < frameMs
                || (lastProofAt >= 0 && frameMs <= lastProofAt)) {
            return Action.EXPIRED;
        }
        if (firstProofAt >= 0 && frameMs - firstProofAt > MAX_PROOF_MS) {
            return Action.EXPIRED;
        }
        // Recorded before the step checks, so even a frame that only yields WAIT raises the bar
        // for the next frame.
        lastProofAt = frameMs;
        if (proofSteps == 0) {
            firstProofAt = frameMs;
            proofSteps = 1;
            return Action.KEEP;
        }
        if (proofSteps == 1 && frameMs - firstProofAt >= 500L) {
            proofSteps = 2;
            return Action.KEEP;
        }
        if (proofSteps == 2 && frameMs - firstProofAt >= 1_000L) {
            proofSteps = 3;
            countdownStartedAt = nowUptime;
            return Action.KEEP;
        }
        if (proofSteps == 3 && nowUptime >= countdownStartedAt + HOLD_MS) {
            proofSteps = 4;
            return Action.COMPLETE;
        }
        return Action.WAIT;
    }

    long offset(long frameMs) { return frameMs - firstProofAt; }
    int proofFrames() { return proofSteps; }

    boolean counting() {
        return countdownStartedAt >= 0 && proofSteps == 3;
    }

    /**
     * Example: countdown started at 10,000 and now is 10,900, so ahead is 900, 900 / 800 = 1 and
     * the digit shown is 2; from 12,400 on, ahead reaches HOLD_MS and 0 is returned.
     */
    int visibleCount(long nowUptime) {
        if (!counting() || nowUptime < countdownStartedAt) return 0;
        long ahead = nowUptime - countdownStartedAt;
        return ahead < HOLD_MS ? 3 - (int) (ahead / DIGIT_MS) : 0;
    }

    long beatStartedAt(int count) {
        return countdownStartedAt + (3 - count) * DIGIT_MS;
    }

    /**
     * Schedules the next redraw at most 100 ms ahead, or sooner at a digit boundary: ahead 750
     * gives 800 - 750 = 50 ms. Outside the countdown it is always 100 ms.
     */
    long nextTick(long nowUptime) {
        long ahead = Math.max(0L, nowUptime - countdownStartedAt);
        return counting() && ahead < HOLD_MS
                ? Math.min(100L, DIGIT_MS - (ahead % DIGIT_MS)) : 100L;
    }

    /**
     * Before the countdown each step is worth 12 points, so step 3 is 36. During the countdown it
     * runs from 40 toward a cap of 95: ahead 1,200 gives 40 + 66,000 / 2,400 = 40 + 27 = 67. Only
     * a completed sequence reports 100.
     */
    int progress(long nowUptime) {
        if (proofSteps >= 4) return 100;
        if (counting()) {
            long ahead = Math.max(0L, nowUptime - countdownStartedAt);
            return (int) Math.min(95L, 40L + (ahead * 55L / HOLD_MS));
        }
        return proofSteps * 12;
    }
}
