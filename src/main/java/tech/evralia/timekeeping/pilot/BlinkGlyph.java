/*
 * Draws a closed-eye icon scaled by size around the given centre: a downward-curving lid, five
 * lashes and three short burst strokes at the upper right in a second colour. It leaves the shared
 * paint in stroke style with the burst colour, so callers must reset it.
 */
package tech.evralia.timekeeping.pilot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final class BlinkGlyph {
  private final Path lid = new Path();
  void draw(Canvas canvas, Paint paint, float cx, float cy, float size, int color, int burst) {
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeWidth(size * .055f); paint.setColor(color);
    lid.reset(); lid.moveTo(cx - size * .38f, cy - size * .12f); lid.quadTo(cx, cy + size * .25f, cx + size * .38f, cy - size * .12f); canvas.drawPath(lid, paint);
    // Lash positions t run −0.26 to 0.26. Each top is lowered by 1.3·t², so the centre lash starts
    // at 0.065 and the outer ones at about −0.023, following the lid. The bottoms fan outward by
    // 1.12.
    for (int i = -2; i <= 2; i++) { float t = i * .13f; float top = .065f - t * t * 1.3f; canvas.drawLine(cx + size * t, cy + size * top, cx + size * t * 1.12f, cy + size * (top + .13f), paint); }
    paint.setColor(burst); canvas.drawLine(cx + size * .32f, cy - size * .4f, cx + size * .34f, cy - size * .5f, paint); canvas.drawLine(cx + size * .43f, cy - size * .32f, cx + size * .5f, cy - size * .39f, paint); canvas.drawLine(cx + size * .5f, cy - size * .2f, cx + size * .61f, cy - size * .21f, paint);
  }
}
