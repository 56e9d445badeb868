/*
 * Tracks a wait of up to 30 seconds after start; waiting ends when ready, on timeout, on restored
 * connectivity or if elapsed time runs backwards, and all but ready set recovery.
 */
package tech.evralia.timekeeping.pilot;

final class PreparationWindow {
    static final long MAX_WAIT_MS = 30_000;
    private boolean active, recovery;
    private long started;

    void start(long nowElapsed) { started = nowElapsed; active = true; recovery = false; }
    boolean waiting(long nowElapsed, boolean ready) { return waiting(nowElapsed, ready, false); }

    boolean waiting(long nowElapsed, boolean ready, boolean connectivityRestored) {
        if (!active) return false;
        if (nowElapsed < started) {
            // The clock went backwards; the old start time can no longer be trusted.
            active = false;
            recovery = true;
            return false;
        }
        // Example: started at 1000, checked at 31000 while not ready: elapsed 30000 reaches
        // MAX_WAIT_MS, so it returns false with recovery set.
        long elapsed = nowElapsed - started;
        if (connectivityRestored) {
            active = false;
            recovery = true;
        } else if (ready) active = false;
        else if (elapsed >= MAX_WAIT_MS) {
            active = false;
            recovery = true;
        }
        return active;
    }

    boolean recoveryRequired() { return recovery; }
    /**
     * Stops waiting but keeps any recovery flag; only start clears it.
     */
    void cancel() { active = false; }
}
