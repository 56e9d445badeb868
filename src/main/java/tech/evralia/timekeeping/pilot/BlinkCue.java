/*
 * A transparent view that draws a blink prompt: a BlinkGlyph eye at two-thirds of the height, a
 * "1×" mark to its right and a "Blink once" caption below, all with a dark drop shadow.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

final class BlinkCue extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final BlinkGlyph glyph = new BlinkGlyph();
  private final Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
  private final float dp = getResources().getDisplayMetrics().density;
  BlinkCue(Context context) { super(context); setBackgroundColor(Color.TRANSPARENT); setContentDescription("Blink once"); }
  @Override protected void onDraw(Canvas canvas) {
    // The icon is 47 dp, capped at 14% of the width; at density 2 and a width of 300 px it is
    // min(94, 42) = 42 px.
    float cx = getWidth() / 2f, cy = getHeight() * .66f, size = Math.min(47 * dp, getWidth() * .14f);
    // The shadow set here applies to both the glyph and the text drawn after it.
    paint.setShadowLayer(dp * 1.2f, 0, dp * .6f, 0xa00b2340); glyph.draw(canvas, paint, cx - dp * 5, cy, size, 0xf2ffffff, 0xff4cded0);
    // The glyph leaves the paint in stroke style with its burst colour, so fill and white are
    // restored before drawing text.
    paint.setStyle(Paint.Style.FILL); paint.setColor(0xf2ffffff); paint.setTypeface(medium); paint.setTextAlign(Paint.Align.LEFT); paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
    canvas.drawText("1×", cx + size * .66f, cy + 5 * dp, paint); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 20); canvas.drawText("Blink once", cx, cy + 32 * dp, paint); paint.clearShadowLayer();
  }
}
