/*
 * Paints the capture overlay inside a rectangle. The outline is a head-and-shoulders path; an
 * optional dark wash and a state-tinted cue are filled over the area outside it. The outline is
 * drawn as a dark under-stroke and then a state-coloured stroke, and L-shaped brackets mark the
 * face box. The outline and shade paths are built by build and reused until the rectangle or the
 * shortScreen flag changes. All sizes come from FaceGuideAlignment.unit and top, the same values
 * the bounds check uses, so the drawn guide and the accepted face zone scale together. The shorter
 * draw overloads fill in darkening on, no cue and a normal screen.
 */
package tech.evralia.timekeeping.pilot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** Draws the face outline guide with its corner marks and the shaded area around it. */
final class FaceGuide {
    /**
     * State codes pick the colours. Any value other than READY, BLINK or RETRY gets POSITION's cue
     * tint. The stroke is mint for READY, and for POSITION when no cue is shown.
     */
    static final int POSITION = 0;
    static final int READY = 1;
    static final int RETRY = 2;
    static final int BLINK = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();
    private final Path interior = new Path();
    private final Path shade = new Path();
    /**
     * NaN never equals any float, so the first draw always builds the paths.
     */
    private float cachedLeft = Float.NaN;
    private float cachedTop;
    private float cachedRight;
    private float cachedBottom;
    private boolean cachedShortScreen;

    void draw(Canvas canvas, float left, float top, float right, float bottom,
            float density, int state) {
        draw(canvas, left, top, right, bottom, density, state, true);
    }

    void draw(Canvas canvas, float left, float top, float right, float bottom,
            float density, int state, boolean darkenOutside) {
        draw(canvas, left, top, right, bottom, density, state, darkenOutside, 0f);
    }

    void draw(Canvas canvas, float left, float top, float right, float bottom,
            float density, int state, boolean darkenOutside, float cueStrength) {
        draw(canvas, left, top, right, bottom, density, state,
                darkenOutside, cueStrength, false);
    }

    void draw(Canvas canvas, float left, float top, float right, float bottom,
            float density, int state, boolean darkenOutside, float cueStrength,
            boolean shortScreen) {
        float width = right - left;
        float height = bottom - top;
        // An empty or inverted rectangle draws nothing and leaves the cache untouched.
        if (right <= left || bottom <= top) return;
        if (left != cachedLeft || top != cachedTop || right != cachedRight
                || bottom != cachedBottom || shortScreen != cachedShortScreen) {
            build(left, top, right, bottom, shortScreen);
        }

        // The clip keeps the wash inside the rectangle; restoreToCount at the end removes it.
        int save = canvas.save();
        canvas.clipRect(left, top, right, bottom);
        if (darkenOutside) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x44000000);
            canvas.drawPath(shade, paint);
        }
        if (cueStrength > 0f) {
            paint.setStyle(Paint.Style.FILL);
            int base = state == READY ? 0x00D5F5EB :
                    state == BLINK ? 0x00EAE5FF :
                            state == RETRY ? 0x00FFF0DA : 0x00DCEFFF;
            // cueStrength is capped at 1 and scaled into the alpha byte: READY at 0.5 gives alpha
            // 128, so 0x80D5F5EB. Zero or negative strength skips the fill.
            paint.setColor(base | (Math.round(Math.min(1f, cueStrength) * 255f) << 24));
            canvas.drawPath(shade, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The wide dark stroke goes first and the narrower coloured stroke on top of it, leaving a
        // dark rim around the coloured line.
        paint.setStrokeWidth(3.6f * density);
        paint.setColor(0x88071F2E);
        canvas.drawPath(outline, paint);
        paint.setStrokeWidth(2.2f * density);
        paint.setColor(state == BLINK ? 0xFF9975CC :
                state == RETRY ? MobileUi.ORANGE :
                        state == POSITION && cueStrength > 0f ? MobileUi.ORANGE : MobileUi.MINT);
        canvas.drawPath(outline, paint);

        // Unit and top are recomputed on every draw; only the paths are cached.
        double regionW = width;
        double regionH = height;
        float unit = (float) FaceGuideAlignment.unit(regionW, regionH, shortScreen);
        float centerX = (left + right) / 2f;
        float guideTop = top + (float) FaceGuideAlignment.top(regionW, regionH, shortScreen);
        // The bracket box spans ±0.72 unit across and 0.04 to 1.30 unit down from the guide top.
        // Example: unit 400 gives 288 px to each side and 72 px arms.
        float faceW = unit * 0.72f;
        float faceLeft = centerX - faceW;
        float faceRight = centerX + faceW;
        float faceTop = guideTop + unit * 0.04f;
        float faceBottom = guideTop + unit * 1.30f;
        float corner = unit * 0.18f;
        // Two lines per corner form each bracket, top-left and top-right first, then the bottom
        // corners.
        canvas.drawLine(faceLeft, faceTop, faceLeft + corner, faceTop, paint);
        canvas.drawLine(faceLeft, faceTop, faceLeft, faceTop + corner, paint);
        canvas.drawLine(faceRight - corner, faceTop, faceRight, faceTop, paint);
        canvas.drawLine(faceRight, faceTop, faceRight, faceTop + corner, paint);
        canvas.drawLine(faceLeft, faceBottom - corner, faceLeft, faceBottom, paint);
        canvas.drawLine(faceLeft, faceBottom, faceLeft + corner, faceBottom, paint);
        canvas.drawLine(faceRight, faceBottom - corner, faceRight, faceBottom, paint);
        canvas.drawLine(faceRight - corner, faceBottom, faceRight, faceBottom, paint);
        canvas.restoreToCount(save);
    }

    /**
     * Records the inputs that key the cache, then traces the outline from the lower-left shoulder,
     * 1.80 unit below baseY, through the neck, the ear and up to the crown at baseY, and back down
     * along a mirror image to the lower-right shoulder.
     */
    private void build(float left, float top, float right, float bottom,
            boolean shortScreen) {
        cachedShortScreen = shortScreen;
        cachedLeft = left;
        cachedTop = top;
        cachedRight = right;
        cachedBottom = bottom;
        double regionW = right - left;
        double regionH = bottom - top;
        float unit = (float) FaceGuideAlignment.unit(regionW, regionH, shortScreen);
        float centerX = (left + right) / 2f;
        float baseY = top + (float) FaceGuideAlignment.top(regionW, regionH, shortScreen);

        outline.reset();
        outline.moveTo(centerX - unit * 0.96f, baseY + unit * 1.80f);
        outline.cubicTo(
                centerX - unit * 0.89f, baseY + unit * 1.51f,
                centerX - unit * 0.68f, baseY + unit * 1.49f,
                centerX - unit * 0.44f, baseY + unit * 1.40f);
        outline.cubicTo(
                centerX - unit * 0.35f, baseY + unit * 1.37f,
                centerX - unit * 0.31f, baseY + unit * 1.30f,
                centerX - unit * 0.32f, baseY + unit * 1.18f);
        outline.cubicTo(
                centerX - unit * 0.41f, baseY + unit * 1.11f,
                centerX - unit * 0.48f, baseY + unit * 1.02f,
                centerX - unit * 0.50f, baseY + unit * 0.88f);
        outline.cubicTo(
                centerX - unit * 0.60f, baseY + unit * 0.88f,
                centerX - unit * 0.67f, baseY + unit * 0.53f,
                centerX - unit * 0.50f, baseY + unit * 0.57f);
        outline.lineTo(centerX - unit * 0.50f, baseY + unit * 0.52f);
        outline.cubicTo(
                centerX - unit * 0.50f, baseY + unit * 0.22f,
                centerX - unit * 0.33f, baseY,
                centerX, baseY);
        outline.cubicTo(
                centerX + unit * 0.33f, baseY,
                centerX + unit * 0.50f, baseY + unit * 0.22f,
                centerX + unit * 0.50f, baseY + unit * 0.52f);
        outline.lineTo(centerX + unit * 0.50f, baseY + unit * 0.57f);
        outline.cubicTo(
                centerX + unit * 0.67f, baseY + unit * 0.53f,
                centerX + unit * 0.60f, baseY + unit * 0.88f,
                centerX + unit * 0.50f, baseY + unit * 0.88f);
        outline.cubicTo(
                centerX + unit * 0.48f, baseY + unit * 1.02f,
                centerX + unit * 0.41f, baseY + unit * 1.11f,
                centerX + unit * 0.32f, baseY + unit * 1.18f);
        outline.cubicTo(
                centerX + unit * 0.31f, baseY + unit * 1.30f,
                centerX + unit * 0.35f, baseY + unit * 1.37f,
                centerX + unit * 0.44f, baseY + unit * 1.40f);
        outline.cubicTo(
                centerX + unit * 0.68f, baseY + unit * 1.49f,
                centerX + unit * 0.89f, baseY + unit * 1.51f,
                centerX + unit * 0.96f, baseY + unit * 1.80f);

        // The closed copy is cut out of the full rectangle with EVEN_ODD, so filling shade paints
        // only outside the outline.
        interior.set(outline);
        interior.close();
        shade.reset();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(left, top, right, bottom, Path.Direction.CW);
        shade.addPath(interior);
    }
}
