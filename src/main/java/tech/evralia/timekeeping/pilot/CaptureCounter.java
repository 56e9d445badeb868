/*
 * Shows either a one-line status text or a three-circle step indicator that is drawn by hand.
 * `showStep` with 1–3 switches to indicator mode, any other value falls back to the "Checking…"
 * status, and `showStatus` returns to text mode. `displayed` together with `showingStep` skips
 * calls that would not change anything. In step mode `onDraw` replaces the TextView drawing
 * entirely, so the set text is not painted and the content description carries the meaning.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

final class CaptureCounter extends TextView {
    private final Paint indicator = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showingStep;
    private int activeStep;
    /**
     * The last text applied, compared together with `showingStep` so that a status text of "2"
     * never counts as step 2 already being shown.
     */
    private String displayed;

    CaptureCounter(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setMaxLines(1);
        setIncludeFontPadding(false);
        showStatus("Position your face");
    }

    void showStep(int step) {
        if (step < 1 || step > 3) {
            showStatus("Checking…");
            return;
        }
        String text = Integer.toString(step);
        // Repeating the current step returns before auto-size, text and invalidation are applied
        // again.
        if (showingStep && text.equals(displayed)) return;
        showingStep = true;
        displayed = text;
        activeStep = step;
        setAutoSizeTextTypeUniformWithConfiguration(16, 42, 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        setText(text);
        setContentDescription("Capture step " + step + " of 3. Hold still.");
        invalidate();
    }

    void showStatus(String text) {
        if (!showingStep && text.equals(displayed)) return;
        showingStep = false;
        displayed = text;
        setAutoSizeTextTypeUniformWithConfiguration(10, 18, 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        setText(text);
        setContentDescription(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Status mode uses plain TextView drawing.
        if (!showingStep) {
            super.onDraw(canvas);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // The active radius is 42% of the height capped at 25dp, inactive circles are 72% of that,
        // and spacing is the smaller of 72dp or (width − 2·active)/2.4. At density 2, height 100
        // and width 600 this gives 42, 30.24 and min(144, 215) = 144.
        float active = Math.min(getHeight() * 0.42f, 25f * density);
        float inactive = active * 0.72f;
        float spacing = Math.min(72f * density, (getWidth() - active * 2f) / 2.4f);
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;

        indicator.setStrokeWidth(1.5f * density);
        indicator.setTypeface(Typeface.DEFAULT_BOLD);
        indicator.setTextAlign(Paint.Align.CENTER);
        for (int step = 1; step <= 3; step++) {
            // Steps 1, 2 and 3 sit one spacing left of centre, at centre, and one spacing right.
            float x = centerX + (step - 2) * spacing;
            float radius = step == activeStep ? active : inactive;
            if (step < 3) {
                indicator.setColor(0x668EA5B8);
                indicator.setStyle(Paint.Style.STROKE);
                float cap = 5f * density;
                // The connector to the next circle is inset by the active radius plus a 5dp gap,
                // so it clears either circle whichever one is active.
                canvas.drawLine(x + active + cap, centerY, x + spacing - active - cap, centerY, indicator);
            }
            indicator.setStyle(step == activeStep ? Paint.Style.FILL : Paint.Style.STROKE);
            indicator.setColor(step == activeStep ? MobileUi.ORANGE : 0x998EA5B8);
            canvas.drawCircle(x, centerY, radius, indicator);
            indicator.setStyle(Paint.Style.FILL);
            indicator.setColor(step == activeStep ? Color.WHITE : 0xFFD3DFE9);
            indicator.setTextSize(radius * 1.3f);
            // Ascent is negative, so subtracting half of ascent+descent centres the glyph
            // vertically on `centerY`.
            float baseline = centerY - (indicator.ascent() + indicator.descent()) / 2f;
            canvas.drawText(Integer.toString(step), x, baseline, indicator);
        }
    }
}
