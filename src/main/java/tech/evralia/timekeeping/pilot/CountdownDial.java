package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

/**
 * Draws the 3-2-1 hold countdown: the current digit inside a ring that drains over the beat. Over
 * the camera (face mode) it is a large translucent ring around the face band; in enrollment it is a
 * compact dial in the top deck. With no beat it draws nothing.
 */
class CountdownDial extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final int accent;
    private boolean face;
    private int beat;
    private long arrival;
    private long period;

    /**
     * Check-out uses orange and everything else mint, like the capture screen's progress bar.
     */
    CountdownDial(Context context, boolean checkingOut) {
        super(context);
        accent = checkingOut ? MobileUi.ORANGE : MobileUi.MINT;
        setBackgroundColor(Color.TRANSPARENT);
    }

    void onFace(boolean enabled) {
        face = enabled;
        invalidate();
    }

    /**
     * arrival is when the beat started and period its length, both in ms on
     * SystemClock.elapsedRealtime. Callers repeat the same beat every frame; the ring runs from
     * arrival, so a repeat changes nothing.
     */
    void showBeat(int beat, long arrival, long period) {
        if (beat == this.beat && arrival == this.arrival && period == this.period) return;
        this.beat = beat;
        this.arrival = arrival;
        this.period = period;
        setContentDescription("Hold still. Capturing in " + beat + ".");
        invalidate();
    }

    /**
     * Leaves an empty dial and stops the ring's redraws.
     */
    void clearBeat() {
        beat = 0;
        setContentDescription(null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (beat <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Face mode rings the face band at 46% of its shorter side. The compact dial is 40% of the
        // deck's height, capped at 36dp.
        float radius = face ? Math.min(getWidth(), getHeight()) * 0.46f
                : Math.min(getHeight() * 0.4f, 36f * density);
        // Share of the beat still to run: 1 at arrival, 0 once a period has passed.
        float remaining = 1f - Math.max(0f, Math.min(1f,
                (SystemClock.elapsedRealtime() - arrival) / (float) period));
        if (face) {
            // The shadow keeps the ring and digit readable over the camera image.
            paint.setShadowLayer(density * 1.2f, 0, density * .6f, 0xa00b2340);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff102b40);
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((face ? 6f : 4f) * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(face ? 0x59ffffff : 0xff33516b);
        canvas.drawCircle(centerX, centerY, radius, paint);
        // The accent arc starts at 12 o'clock and shrinks back to it as the beat runs out.
        ring.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        paint.setColor(accent);
        canvas.drawArc(ring, -90f, remaining * 360f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(face ? 0xccffffff : Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius * (face ? 0.6f : 1.1f));
        // Ascent is negative, so this offset centers the digit vertically on centerY.
        float baseline = centerY - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(Integer.toString(beat), centerX, baseline, paint);
        paint.clearShadowLayer();
        // Redraws on each animation frame until the ring has drained.
        if (remaining > 0f) postInvalidateOnAnimation();
    }
}
