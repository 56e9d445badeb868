/*
 * Drives a four-step face check: a frontal open-eyed frame, the chosen action (a blink or a left
 * or right head turn), a return to the front, and a final frontal frame that is accepted only
 * after a 2400 ms countdown. Callers pick the action with begin, then pass each frame to
 * continuous to reject broken streams and to verified to move stage from 0 to 4. first marks when
 * the proof started, last and lastVerified keep frame times strictly increasing, and tracking pins
 * the face id seen on the first verified frame.
 */
package tech.evralia.timekeeping.pilot;

/**
 * Face-sequence verification. Each attempt must verify neutral, action,
 * neutral, and a three-beat timed countdown.
 */
final class RandomFaceSequence {
    /**
     * The turn checks use TURN and MAX_TURN as a yaw window: a left turn must lie from 15 to 40
     * inclusive, and a right turn from -40 to -15.
     */
    static final double OPEN = .65, CLOSED = .35, FRONT = 12, TURN = 15, MAX_TURN = 40;
    /**
     * The countdown has three beats of DIGIT_MS, so HOLD_MS is 3 × 800. MAX_PROOF_MS limits the
     * time from the first verified frame to any later frame.
     */
    static final long STEP_MS = 800, DIGIT_MS = 800, HOLD_MS = 2400, MAX_PROOF_MS = 15000;

    enum Action { WAIT, KEEP, COMPLETE, EXPIRED, RESET }

    private String action = "";
    private int stage;
    private long first = -1, last = -1, countStarted = -1, lastVerified = -1;
    /**
     * Tracking id taken from the first verified frame; while either side is null, continuous skips
     * the face-change check.
     */
    private Integer tracking;

    void begin(String value) {
        if (!validAction(value)) throw new IllegalArgumentException("Invalid face challenge.");
        // Setting a new action always restarts the proof at stage 0.
        action = value; reset();
    }

    static boolean validAction(String value) {
        return "blink".equals(value) || "left".equals(value) || "right".equals(value);
    }

    String action() { return action; }

    void reset() {
        stage = 0; first = last = countStarted = lastVerified = -1; tracking = null;
    }

    boolean started() { return stage > 0; }
    boolean observing() { return stage < 4; }

    /**
     * Rejects out-of-order frames, proofs exceeding the time limit, a turned face
     * during the countdown, and a change of the tracked face.
     */
    boolean continuous(MotionSignals signals, long now) {
        // Once a proof has begun, continuity breaks on a frame at or before the last accepted
        // time, or on one more than 15000 ms after the first.
        if (first >= 0 && (now <= last || now - first > MAX_PROOF_MS)) return false;
        // Losing a single valid face is tolerated only before the first verified frame.
        if (!signals.single || !signals.poseValid()) return !started();
        if (counting() && !signals.front()) return false;
        if (tracking != null && signals.tracking != null && !tracking.equals(signals.tracking)) {
            return false;
        }
        if (started()) last = now;
        return true;
    }

    boolean candidate(MotionSignals signals, long now) {
        if (!signals.single || !signals.poseValid()) return false;
        if (stage == 0) return signals.frontOpen();
        if (stage == 1) {
            if ("blink".equals(action)) return signals.front() && signals.closed();
            if ("left".equals(action)) return signals.yaw >= TURN && signals.yaw <= MAX_TURN;
            return signals.yaw <= -TURN && signals.yaw >= -MAX_TURN;
        }
        if (stage == 2) return signals.frontOpen();
        // The final frame waits out the hold: with countStarted 10000, a front-open frame counts
        // only at 12400 or later.
        return stage == 3 && now >= countStarted + HOLD_MS && signals.frontOpen();
    }

    Action verified(MotionSignals signals, long frameMs, long nowUptime) {
        // Negative frame times, frames stamped after the current uptime, and frames past the 15000
        // ms limit all end the attempt instead of waiting.
        if (frameMs < 0 || nowUptime < frameMs || (first >= 0 && frameMs - first > MAX_PROOF_MS)) {
            return Action.EXPIRED;
        }
        if (!candidate(signals, frameMs)) return Action.WAIT;
        // A matching frame that is not newer than the last verified one expires the attempt, so
        // one frame never advances two stages.
        if (stage > 0 && frameMs <= lastVerified) return Action.EXPIRED;
        if (stage == 0) {
            first = frameMs;
            tracking = signals.tracking;
        }
        // The countdown starts at the current time when the return-to-front frame is verified.
        if (stage == 2) countStarted = nowUptime;
        last = frameMs;
        lastVerified = frameMs;
        stage++;
        return stage == 4 ? Action.COMPLETE : Action.KEEP;
    }

    long offset(long now) { return now - first; }

    String retainedStage() {
        // Names the most recently verified step; stages 0 and 4 both fall through to final.
        return stage == 1 ? "neutral" : stage == 2 ? "action"
                : stage == 3 ? "return" : "final";
    }

    int proofFrames() { return stage; }
    boolean counting() { return stage == 3 && countStarted >= 0; }

    int visibleCount(long now) {
        if (!counting() || now < countStarted) return 0;
        long elapsed = now - countStarted;
        // Elapsed 0–799 ms shows 3, 800–1599 shows 2, 1600–2399 shows 1, and 2400 or more shows 0.
        return elapsed >= HOLD_MS ? 0 : 3 - (int) (elapsed / DIGIT_MS);
    }

    /**
     * Beat 3 starts at countStarted, beat 2 800 ms later, and beat 1 1600 ms later.
     */
    long beatStartedAt(int beat) { return countStarted + (3L - beat) * DIGIT_MS; }
    long nextTick(long now) { return 80; }

    int progress(long now) {
        if (stage == 4) return 100;
        // During the countdown, progress climbs from 60 to a cap of 95: at 1200 ms elapsed it is
        // 60 + 1200 × 35 / 2400 = 77. Stages 0 to 2 give 0, 20 and 40.
        if (counting()) return (int) Math.min(95, 60 + Math.max(0, now - countStarted)
                * 35 / HOLD_MS);
        return stage * 20;
    }

    String instruction() {
        if (stage == 0) return "Center your face";
        if (stage >= 2) return "Keep facing the camera.";
        return "blink".equals(action) ? "Blink once." : "left".equals(action)
                ? "Turn slightly left." : "Turn slightly right.";
    }

    String hint() {
        return "blink".equals(action)
                ? (stage == 1 ? "One natural blink. Then keep still." : "Keep your full face inside the guide.")
                : "Follow the arrow, then face forward.";
    }

    String status() {
        return stage == 0 ? "Position your face" : stage == 1
                ? ("blink".equals(action) ? "Waiting for blink…" : "Waiting for head turn…")
                : stage == 2 ? "Face forward again." : "Hold still.";
    }
}
