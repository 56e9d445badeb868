/*
 * Decides, frame by frame, whether a live-face capture is progressing. It steps through eyes open,
 * eyes closed, eyes open again, a timed hold and completion, and tells the caller to wait, keep
 * the frame, finish, restart or abandon. Any frame leaving the guide, changing face tracking or
 * arriving after a long gap sends the sequence back to its first phase. reset() must be called
 * before reusing it for a new attempt.
 */
package tech.evralia.timekeeping.pilot;

/** Time-debounced frame challenge that prevents one held blink from advancing several steps. */
final class EnrollmentCaptureSequence {
    /**
     * The hold after reopening the eyes equals three DIGIT_MS countdown beats, 3 x 800 = 2,400 ms.
     */
    static final long HOLD_MS = 2_400;
    static final long DIGIT_MS = 800;
    /**
     * Minimum spacing between frames kept without a phase change.
     */
    static final long KEEP_INTERVAL_MS = 650;
    static final long MAX_FRAME_GAP_MS = 2_000;

    enum Result { WAIT, KEEP, COMPLETE, RESET, EXPIRED }

    /**
     * Number of kept frames, capped at 20 by keep().
     */
    private int retained;
    private int phase;
    /**
     * Timestamps are -1 until set. first anchors offset() and the MAX_CAPTURE_MS limit.
     */
    private long countAt = -1, closedAt = -1, kept = -1, last = -1, first = -1;
    /**
     * The tracking id from the first open-eye frame; a later frame reporting a different id resets
     * the sequence.
     */
    private Integer tracking;

    void reset() { phase = retained = 0; countAt = closedAt = kept = last = first = -1; tracking = null; }
    boolean counting() { return phase == 3; }
    boolean complete() { return phase == 4; }
    /**
     * For example, 1,000 ms into the hold gives 3 - 1 = 2, and from 2,400 ms on it gives 0.
     */
    int count(long now) { return !counting() || now < countAt ? 0 : Math.max(0, 3 - (int) ((now - countAt) / DIGIT_MS)); }
    long beatStartedAt(int number) { return countAt + (3 - number) * DIGIT_MS; }
    long offset(long now) { return now - first; }
    int retained() { return retained; }

    int progress(long now) {
        if (complete()) return 100;
        // Climbs from 60 to 95 over the hold; 1,200 ms in gives 60 + 17 = 77. Earlier phases show
        // 0, 20 or 40.
        if (counting()) return (int) Math.min(95, 60 + Math.max(0, now - countAt) * 35 / HOLD_MS);
        return phase * 20;
    }

    String instruction() {
        if (phase == 0) return "Look straight at the camera";
        if (phase == 1) return "Close both eyes briefly, then open them";
        if (phase == 2) return "Open your eyes and look straight ahead";
        return "Hold still and face forward.";
    }

    String status() {
        if (phase == 0) return "Position your face";
        if (phase == 1) return "Waiting for eye challenge…";
        if (phase == 2) return "Open your eyes again";
        return "Challenge complete · Hold steady";
    }

    /**
     * Finishing with fewer than 6 kept frames returns EXPIRED even though phase is already 4.
     */
    private Result keep(long frameTime, boolean finish) {
        if (retained >= 20) return Result.EXPIRED;
        retained++;
        kept = frameTime;
        if (finish) {
            phase = 4;
            return retained >= 6 ? Result.COMPLETE : Result.EXPIRED;
        }
        return Result.KEEP;
    }

    Result observe(MotionSignals signals, boolean inGuide, long frameTime, long now) {
        if (complete()) return Result.WAIT;
        // Frames out of order, stale by over 2 s, or beyond MAX_CAPTURE_MS from the first kept
        // frame abandon the attempt.
        if (frameTime < 0 || now < frameTime || now - frameTime > MAX_FRAME_GAP_MS
                || (first >= 0 && (frameTime <= last || now - first > EnrollmentPolicy.MAX_CAPTURE_MS))) return Result.EXPIRED;
        // A frame out of guide or not single, frontal with valid eyes, a changed tracking id, or a
        // gap restarts from phase 0.
        if (!inGuide || !signals.single || !signals.front() || !signals.validEyes()
                || (tracking != null && signals.tracking != null && !tracking.equals(signals.tracking))
                || (last >= 0 && frameTime - last > MAX_FRAME_GAP_MS)
                || (kept >= 0 && frameTime - kept > 2_500)) {
            reset(); return Result.RESET;
        }
        last = frameTime;
        if (phase == 0) {
            if (!signals.open()) return Result.WAIT;
            first = frameTime; tracking = signals.tracking; phase = 1;
            return keep(frameTime, false);
        }
        if (phase == 1 && signals.closed()) { closedAt = frameTime; phase = 2; return keep(frameTime, false); }
        if (phase == 2) {
            if (frameTime - closedAt > MAX_FRAME_GAP_MS) { reset(); return Result.RESET; }
            if (signals.open()) {
                // Reopening within 45 ms of the closed frame is rejected and restarts the
                // sequence.
                if (frameTime - closedAt < 45) { reset(); return Result.RESET; }
                // The countdown starts from the processing time now, matching the clock count() is
                // later called with.
                phase = 3; countAt = now; return keep(frameTime, false);
            }
        }
        // Finishing needs the full hold, open eyes and at least 5 kept frames, so the final keep
        // makes at least 6.
        if (phase == 3 && frameTime >= countAt + HOLD_MS && signals.open() && retained >= 5) {
            return keep(frameTime, true);
        }
        // Between phase changes, a frame is kept only once 650 ms have passed since the last kept
        // one.
        return frameTime - kept >= KEEP_INTERVAL_MS ? keep(frameTime, false) : Result.WAIT;
    }
}
