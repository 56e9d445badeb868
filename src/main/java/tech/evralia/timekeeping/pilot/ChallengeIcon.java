/*
 * Draws a line glyph for the current action: a blink mark through `BlinkGlyph`, a check for
 * "ready", an arrow for "left" or "right", and an eye for anything else. Sizes come from the
 * shorter side of the view and the colour from `tint`. The view is hidden from accessibility.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class ChallengeIcon extends View {
    private final BlinkGlyph blink = new BlinkGlyph();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Matched by exact string, so an empty or unknown action draws the eye.
     */
    private String action = "";
    private int tint = 0xFF55E8DB;

    ChallengeIcon(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void color(int value) {
        tint = value;
        invalidate();
    }

    void action(String value) {
        action = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float size = Math.min(width, height);
        float centerX = width / 2f;
        float centerY = height / 2f;
        paint.setColor(tint);
        // The stroke is 5.5% of the shorter side, for example 11px on a 200px view. Style is reset
        // to STROKE on each draw because the eye branch switches it to FILL.
        paint.setStrokeWidth(size * 0.055f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        if ("blink".equals(action)) {
            blink.draw(canvas, paint, centerX - size * 0.06f, centerY + size * 0.08f,
                    size * 0.92f, tint, tint);
        } else if ("ready".equals(action)) {
            Path path = new Path();
            path.moveTo(centerX - size * 0.28f, centerY);
            path.lineTo(centerX - size * 0.07f, centerY + size * 0.19f);
            path.lineTo(centerX + size * 0.30f, centerY - size * 0.22f);
            canvas.drawPath(path, paint);
        } else if ("left".equals(action) || "right".equals(action)) {
            // With size 200 and centre x 100, "left" draws the shaft from 160 to 40 and barbs from
            // 40 to (84, ±40); "right" mirrors this.
            float direction = "left".equals(action) ? -1f : 1f;
            float shaftX = centerX + direction * size * 0.30f;
            canvas.drawLine(centerX - direction * size * 0.30f, centerY, shaftX, centerY, paint);
            float barb = size * 0.20f;
            canvas.drawLine(shaftX, centerY, centerX + direction * size * 0.08f, centerY - barb, paint);
            canvas.drawLine(shaftX, centerY, centerX + direction * size * 0.08f, centerY + barb, paint);
        } else {
            Path path = new Path();
            path.moveTo(centerX - size * 0.34f, centerY);
            // Two quadratic curves between points 34% either side of centre, pulled by control
            // points 40% above and below, form the eye outline. A filled circle of radius 9% of
            // the size forms the pupil.
            path.quadTo(centerX, centerY - size * 0.40f, centerX + size * 0.34f, centerY);
            path.quadTo(centerX, centerY + size * 0.40f, centerX - size * 0.34f, centerY);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, size * 0.09f, paint);
        }
    }
}
