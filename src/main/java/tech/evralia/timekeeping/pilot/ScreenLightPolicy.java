/*
 * Decides when to light the screen during capture and when the light has settled, using periodic
 * luminance samples from the frame center. begin starts a session. observe is fed frames and
 * returns true only on the sample where AUTO mode switches the light on. ready, settlingExpired
 * and tooDark report the resulting state until end.
 */
package tech.evralia.timekeeping.pilot;

/** Camera-independent state for automatic screen illumination. */
final class ScreenLightPolicy {
    enum Mode { AUTO, ON, OFF }

    static final long SETTLE_MS = 1_000;
    static final long SETTLE_LIMIT_MS = 6_000;
    static final long SAMPLE_MS = 100;

    private Mode mode = Mode.AUTO;
    private boolean active, lit, settled;
    private long changedAt, lastSample = -1;
    private int stableSamples, darkSamples, samples;
    private double previous = Double.NaN, luminance = Double.NaN;

    Mode mode() { return mode; }
    boolean lit() { return active && lit; }

    void mode(Mode value) { mode = value == null ? Mode.AUTO : value; }

    void begin(long now) {
        // ON mode starts lit, so it goes through the same settling wait as an automatic switch-on.
        active = true; lit = mode == Mode.ON; settled = false; changedAt = now;
        lastSample = -1; stableSamples = darkSamples = samples = 0;
        previous = luminance = Double.NaN;
    }

    void end() { active = lit = false; stableSamples = darkSamples = samples = 0; }

    /**
     * Requires ambient darkness persist before light turns on, then requires a
     * short stable luminance plateau after light changes.
     */
    boolean observe(byte[] luma, int width, int height, long now, boolean faceVisible) {
        // Samples at most once per 100 ms; a skipped frame returns false and leaves the state
        // untouched.
        if (!active || lastSample >= 0 && now - lastSample < SAMPLE_MS) return false;
        double value = sample(luma, width, height);
        if (Double.isNaN(value)) return false;
        lastSample = now; luminance = value; samples++;
        // Counts consecutive dark samples; any sample at 65 or above resets the count to zero.
        darkSamples = value < 65 ? darkSamples + 1 : 0;
        // The light turns on only after three dark samples in a row with no face visible, and it
        // never turns off within a session.
        if (mode == Mode.AUTO && !lit && !faceVisible && darkSamples >= 3) {
            lit = true; settled = false; changedAt = now;
            stableSamples = 0; previous = Double.NaN;
            return true;
        }
        // Once 1000 ms have passed since the change, each sample within 8 of the previous one
        // extends the run. The first sample only seeds previous, so settling needs four samples,
        // at least about 1.3 s at 100 ms spacing.
        if (lit && now - changedAt >= SETTLE_MS) {
            stableSamples = !Double.isNaN(previous)
                    && Math.abs(value - previous) <= 8 ? stableSamples + 1 : 0;
            previous = value;
            if (stableSamples >= 3) settled = true;
        }
        return false;
    }

    boolean ready(long now) {
        if (!active) return false;
        if (lit) return settled;
        // While unlit, AUTO waits for three samples, the same count that dark detection needs,
        // before reporting ready.
        return mode != Mode.AUTO || samples >= 3;
    }

    boolean settlingExpired(long now) {
        // Lighting that has not settled within 6000 ms of the change counts as expired.
        return active && lit && !ready(now) && now - changedAt > SETTLE_LIMIT_MS;
    }

    boolean tooDark() { return active && samples >= 3 && !Double.isNaN(luminance) && luminance < 28; }

    static double sample(byte[] luma, int width, int height) {
        if (luma == null || width < 8 || height < 8 || (long) width * height > luma.length) return Double.NaN;
        // Averages a centered square whose side is half the shorter dimension, stepping side / 24
        // pixels. A 640×480 frame gives side 240, offsets 200 and 120, step 10, and 576 samples. &
        // 255 reads each byte as 0 to 255.
        int side = Math.min(width, height) / 2, left = (width - side) / 2, top = (height - side) / 2;
        int step = Math.max(1, side / 24); long total = 0; int count = 0;
        for (int y = top; y < top + side; y += step)
            for (int x = left; x < left + side; x += step) { total += luma[y * width + x] & 255; count++; }
        return count == 0 ? Double.NaN : total / (double) count;
    }
}
