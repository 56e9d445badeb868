/*
 * Draws a GPS quality indicator: a map pin, four rising bars, a bold "GPS" caption and the grade's
 * label, laid out in an 88×58 design space that is scaled uniformly and centred in the view.
 * setGrade stores a GpsSignalQuality grade, redraws only when it changes, and refreshes the
 * accessibility description every time. The grade picks the color of the pin, the lit bars and the
 * caption; NONE also adds a small cross.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

/** Local GPS indicator drawn without third-party icon resources. */
final class GpsSignalView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pin = new Path();
    /**
     * Starts at NONE so the description and the drawing are valid before the first setGrade call.
     */
    private GpsSignalQuality.Grade grade = GpsSignalQuality.Grade.NONE;

    GpsSignalView(Context context) {
        super(context);
        // Focusable and clickable so the view can take focus and clicks like an actionable
        // control.
        setFocusable(true);
        setClickable(true);
        updateDescription();
    }

    void setGrade(GpsSignalQuality.Grade grade) {
        if (this.grade != grade) {
            this.grade = grade;
            invalidate();
        }
        // Runs even when the grade is unchanged, so the description always reflects the current
        // label.
        updateDescription();
    }

    GpsSignalQuality.Grade grade() {
        return grade;
    }

    private void updateDescription() {
        setContentDescription("GPS: " + grade.label + ". Location quality only. Open location settings.");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller ratio wins so the whole drawing fits; a 176×58 view gives min(2, 1) = 1, and
        // the translate then shifts it right by (176 − 88) / 2 = 44.
        float scale = Math.min(getWidth() / 88f, getHeight() / 58f);
        canvas.save();
        canvas.translate((getWidth() - 88f * scale) / 2f, (getHeight() - 58f * scale) / 2f);
        canvas.scale(scale, scale);

        // Every grade with three or more bars shares one color, FAIR and WEAK each have their own,
        // and any other grade, NONE included, gets the fallback.
        int active = grade.bars >= 3 ? 0xFF4ADE80 : grade == GpsSignalQuality.Grade.FAIR ? 0xFFFFB347 : grade == GpsSignalQuality.Grade.WEAK ? 0xFFFF6868 : 0xFFB0BDCE;
        int muted = 0xFF334B62;
        paint.setColor(active);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(3.1f);
        // The path is rebuilt on each draw, so reset keeps segments from accumulating.
        pin.reset();
        pin.moveTo(26, 29);
        pin.cubicTo(21, 23, 15, 17, 15, 12);
        pin.cubicTo(15, 0, 37, 0, 37, 12);
        pin.cubicTo(37, 17, 31, 23, 26, 29);
        canvas.drawPath(pin, paint);
        canvas.drawCircle(26, 12, 3.2f, paint);

        paint.setStyle(Paint.Style.FILL);
        // Bar i is 7 + 6i tall (7, 13, 19, 25), 5 wide and 7 apart from x = 42, all with bottoms
        // at y = 29; it is lit only when its index is below grade.bars.
        for (int bar = 0; bar < 4; bar++) {
            paint.setColor(bar < grade.bars ? active : muted);
            int height = 7 + bar * 6;
            canvas.drawRoundRect(42 + bar * 7, 29 - height, 47 + bar * 7, 29, 1.3f, 1.3f, paint);
        }
        if (grade == GpsSignalQuality.Grade.NONE) {
            paint.setColor(active);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.6f);
            canvas.drawLine(64, 3, 69, 8, paint);
            canvas.drawLine(69, 3, 64, 8, paint);
        }

        // Back to FILL because the NONE branch left the paint stroking, and the text must be
        // filled.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setColor(active);
        paint.setTextSize(12);
        canvas.drawText("GPS", 44, 42, paint);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(10);
        paint.setColor(0xFFE5EEF8);
        canvas.drawText(grade.label, 44, 55, paint);
        // Undoes the translate and scale so later drawing on this canvas is unaffected.
        canvas.restore();
    }
}
