/*
 * Uses the screen as fill light during a capture. `begin` records the window brightness and fades
 * it up to full over 400ms, and `end` cancels the fade and puts the recorded value back. Timing
 * and readiness decisions go to `ScreenLightPolicy` with elapsed-realtime timestamps. Frames reach
 * the policy only between `begin` and `end`.
 */
package tech.evralia.timekeeping.pilot;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowManager;

final class CaptureScreenLight {
    final ScreenLightPolicy policy = new ScreenLightPolicy();
    private final Activity owner;
    private final AttendanceCameraScreen screen;
    private boolean active;
    private boolean overridden;
    /**
     * The window's own brightness value; a negative value means the window sets no override.
     */
    private float originalBrightness;
    private ValueAnimator fade;

    CaptureScreenLight(
            Activity owner,
            AttendanceCameraScreen screen,
            Runnable restart
    ) {
        this.owner = owner;
        this.screen = screen;
        policy.mode(ScreenLightPolicy.Mode.ON);
        screen.screenLightAmount(1f);
    }

    void begin() {
        // Ending first restores any earlier raised brightness, so it is not recorded as the
        // original.
        end();
        active = true;
        policy.begin(SystemClock.elapsedRealtime());
        screen.screenLightAmount(1f);
        illuminate();
    }

    void observe(byte[] pixels, int width, int height, boolean faceVisible) {
        if (!active) return;
        policy.observe(pixels, width, height, SystemClock.elapsedRealtime(), faceVisible);
    }

    boolean ready() {
        return policy.ready(SystemClock.elapsedRealtime());
    }

    boolean settlingExpired() {
        return policy.settlingExpired(SystemClock.elapsedRealtime());
    }

    private void illuminate() {
        originalBrightness = owner.getWindow().getAttributes().screenBrightness;
        overridden = true;
        float baseline = originalBrightness;
        // With no window override, the system setting (0–255) is scaled to 0–1, and if it cannot
        // be read the starting level is 0.5.
        if (baseline < 0f) {
            baseline = 0.5f;
            try {
                baseline = Settings.System.getInt(
                        owner.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS
                ) / 255f;
            } catch (Exception ignored) {}
        }
        // Clamped to 0–1 so the fade always interpolates within the valid brightness range.
        float base = Math.max(0f, Math.min(1f, baseline));
        fade = ValueAnimator.ofFloat(0f, 1f);
        fade.setDuration(400);
        fade.addUpdateListener(animator -> {
            // Frames arriving after `end` must not raise the brightness again.
            if (!active || !overridden) return;
            float level = (float) animator.getAnimatedValue();
            WindowManager.LayoutParams attributes = owner.getWindow().getAttributes();
            // Moves linearly from the starting level to 1; for example, a start of 0.4 at fraction
            // 0.5 gives 0.7.
            attributes.screenBrightness = base + (1f - base) * level;
            owner.getWindow().setAttributes(attributes);
        });
        fade.start();
    }

    void end() {
        active = false;
        if (fade != null) {
            fade.cancel();
            fade = null;
        }
        // Restores the brightness only if `illuminate` changed it.
        if (overridden) {
            WindowManager.LayoutParams attributes = owner.getWindow().getAttributes();
            attributes.screenBrightness = originalBrightness;
            owner.getWindow().setAttributes(attributes);
            overridden = false;
        }
        policy.end();
    }
}
