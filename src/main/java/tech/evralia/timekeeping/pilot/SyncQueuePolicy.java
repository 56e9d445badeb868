package tech.evralia.timekeeping.pilot;

/**
 * Delays of the offline queue in milliseconds. Every result is bounded for any random int, and a
 * wall clock moved back can hold the queue for at most the longest delay this policy sets.
 */
final class SyncQueuePolicy {
    private SyncQueuePolicy() {}

    /** The longest delay: a server Retry-After, which ApiClient caps at one hour. */
    private static final long MAX_DELAY_MS = 3_600_000L;

    /** 2 to 5 s after a save or a completed run, so phones that punch in the same minute spread out. */
    static long initialDelay(int random) {
        return 2_000L + Math.floorMod(random, 3_001);
    }

    /**
     * Time left until notBeforeMs, 0 once it has passed. For example, a clock moved back by a day
     * still waits at most one hour.
     */
    static long remaining(long nowMs, long notBeforeMs) {
        return Math.max(0L, Math.min(MAX_DELAY_MS, notBeforeMs - nowMs));
    }

    /**
     * Doubles from 15 s with each failure up to 10 minutes, adds up to a quarter of that at random,
     * and never waits less than the server's Retry-After.
     */
    static long retryDelay(int failures, int retryAfterSeconds, int random) {
        long backoff = Math.min(600_000L, 15_000L << Math.max(0, Math.min(6, failures - 1)));
        return Math.max(retryAfterSeconds * 1000L, backoff + Math.floorMod(random, backoff / 4 + 1));
    }
}
