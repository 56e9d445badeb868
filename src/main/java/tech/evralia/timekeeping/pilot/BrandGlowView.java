/*
 * Draws a full-screen splash with a static wordmark and emblem plus two looping animated vector
 * drawables, an orbit and a row of dots. The animations run only while the view is attached, its
 * window is visible and system animators are enabled. `stop()` sets a latch that keeps visibility
 * changes from restarting them until the view is attached again. Every drawable's position and
 * size is worked out again in each `onDraw` from the view size and the system window insets.
 */
package tech.evralia.timekeeping.pilot;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowInsets;

final class BrandGlowView extends View {
    private final Drawable wordmark;
    private final Drawable emblem;
    private final AnimatedVectorDrawable orbit;
    private final AnimatedVectorDrawable dots;
    /**
     * Set by `stop()` and cleared only in `onAttachedToWindow`, so a window becoming visible again
     * cannot restart animations after an explicit stop.
     */
    private boolean stopped;

    BrandGlowView(Context context) {
        super(context);
        setBackgroundColor(0xFF061A2E);
        setClickable(true);
        setFocusableInTouchMode(true);
        setContentDescription("Preparing attendance");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        wordmark = context.getDrawable(R.drawable.brand_logo_compact_dark).mutate();
        emblem = context.getDrawable(R.drawable.brand_mark_safe).mutate();
        orbit = (AnimatedVectorDrawable) context.getDrawable(R.drawable.brand_orbit_motion).mutate();
        dots = (AnimatedVectorDrawable) context.getDrawable(R.drawable.brand_dots_motion).mutate();
        // Registering this view as callback lets each animation frame invalidate it, and
        // `verifyDrawable` below must accept these drawables or those invalidations are ignored.
        orbit.setCallback(this);
        dots.setCallback(this);
    }

    private void animateIfVisible() {
        // When animators are disabled system-wide the drawables are left unstarted and are drawn
        // in their static state.
        if (stopped || !isAttachedToWindow() || getWindowVisibility() != VISIBLE
                || !ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        if (!orbit.isRunning()) orbit.start();
        if (!dots.isRunning()) dots.start();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == orbit || who == dots || super.verifyDrawable(who);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFocus();
        stopped = false;
        animateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Returns early while `orbit` is still unset, so neither drawable is used before the
        // constructor has assigned it.
        if (orbit == null) return;
        if (visibility == VISIBLE) animateIfVisible();
        else {
            orbit.stop();
            dots.stop();
        }
    }

    void stop() {
        stopped = true;
        orbit.stop();
        dots.stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping before `super` halts both animations and sets the latch; only a later attach
        // clears it.
        stop();
        super.onDetachedFromWindow();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        WindowInsets insets = getRootWindowInsets();
        // Insets are null when no window insets are available, and are then treated as zero.
        float topInset = insets == null ? 0f : insets.getSystemWindowInsetTop();
        float bottomInset = insets == null ? 0f : insets.getSystemWindowInsetBottom();
        float width = getWidth();
        // Keeps the usable height at least 1 so the proportions stay positive even when the insets
        // exceed the view height.
        float height = Math.max(1f, getHeight() - topInset - bottomInset);
        float centerX = width / 2f;
        float centerY = topInset + height * 0.52f;
        // The wordmark takes 76% of the width, capped at 340dp, and its height follows a 196:35
        // ratio. At 1080px wide and density 2.625 the cap is 892.5, so the width is 820.8 and the
        // height is about 146.6.
        float wordmarkWidth = Math.min(width * 0.76f, dp(340f));
        float wordmarkTop = topInset + height * 0.09f;
        wordmark.setBounds(Math.round(centerX - wordmarkWidth / 2f), Math.round(wordmarkTop),
                Math.round(centerX + wordmarkWidth / 2f),
                Math.round(wordmarkTop + 35f * wordmarkWidth / 196f));
        wordmark.draw(canvas);

        // The halo radius is the smallest of 140dp, 39% of the width and 27% of the usable height,
        // and at least 1. For 1080×2000 at density 2.625 this gives min(367.5, 421.2, 540) =
        // 367.5.
        float halo = Math.max(1f, Math.min(dp(140f), Math.min(width * 0.39f, height * 0.27f)));
        orbit.setBounds(Math.round(centerX - halo), Math.round(centerY - halo),
                Math.round(centerX + halo), Math.round(centerY + halo));
        orbit.draw(canvas);

        // The emblem half-size keeps a 64:140 ratio to the halo, for example 168 for a halo of
        // 367.5.
        float emblemSize = halo * 64f / 140f;
        emblem.setBounds(Math.round(centerX - emblemSize), Math.round(centerY - emblemSize),
                Math.round(centerX + emblemSize), Math.round(centerY + emblemSize));
        emblem.draw(canvas);

        // The dots centre sits at 88% of the usable height but no lower than 20dp above its
        // bottom. They are drawn in a 48×16dp box.
        float dotCenterY = Math.min(topInset + height * 0.88f, topInset + height - dp(20f));
        dots.setBounds(Math.round(centerX - dp(24f)), Math.round(dotCenterY - dp(8f)),
                Math.round(centerX + dp(24f)), Math.round(dotCenterY + dp(8f)));
        dots.draw(canvas);
    }
}
