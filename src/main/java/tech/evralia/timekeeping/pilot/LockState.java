package tech.evralia.timekeeping.pilot;

/**
 * Counts overlapping starts, so the app counts as in the background only after the last matching
 * stop.
 */
final class LockState {
    private int started;
    private boolean unlocked;
    private long background = -1L;

    synchronized void started() { started++; }

    synchronized void stopped(long now) {
        // Clamped at zero so an extra stop cannot drive the count negative.
        started = Math.max(0, started - 1);
        if (started == 0) background = now;
    }

    /**
     * Unlock is required when never unlocked, when the timeout has passed since going to the
     * background, or when the clock reads earlier than the background timestamp.
     */
    synchronized boolean requiresUnlock(long now, long timeoutMillis) {
        return !unlocked || (
            background >= 0
            && (now < background || now - background >= timeoutMillis));
    }

    synchronized void unlock() { unlocked = true; background = -1L; }

    synchronized void lock() { unlocked = false; }
}
