/*
 * Builds the app's screens in code. A helper bound to one Activity creates views and styles them
 * with shared colors and rounded GradientDrawable backgrounds. Many builder methods append the new
 * view to a given LinearLayout with fixed margins, so callers add views in the order they should
 * appear. Layout sizes pass through dp, while text sizes go straight to setTextSize, which reads
 * them as scaled pixels. Icon draws small stroked glyphs on a 32-unit grid scaled to fit its
 * bounds, and settingsRow uses it for both its leading icon and its trailing chevron.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MobileUi {
    static final String PRODUCT = "InNOutCam";
    static final String PROVIDER = "Sample Studio";
    static final String CREDIT = "Powered by " + PROVIDER;
    static final String VERSION = "1.0.7";

    /**
     * Opaque packed colors from Color.rgb: NAVY carries primary text and button labels, MUTED
     * secondary text, and LINE borders and dividers.
     */
    static final int NAVY = Color.rgb(7, 26, 51);
    static final int ORANGE = Color.rgb(255, 106, 31);
    static final int GREEN = Color.rgb(22, 163, 74);
    static final int MINT = Color.rgb(94, 234, 212);
    static final int MUTED = Color.rgb(99, 115, 138);
    static final int BG = Color.rgb(244, 247, 251);
    static final int LINE = Color.rgb(224, 232, 239);
    static final int SUCCESS = Color.rgb(21, 112, 61);
    static final int ERROR = Color.rgb(174, 62, 66);
    static final int AMBER = Color.rgb(143, 88, 21);

    final Activity activity;
    MobileUi(Activity activity) { this.activity = activity; }

    /**
     * Multiplies density-independent units by the display density and rounds to the nearest pixel;
     * for example 16 at density 2.625 gives 42, and 1 at density 0.75 rounds up to 1.
     */
    int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * col stacks children vertically; row keeps LinearLayout's default horizontal orientation and
     * centers children vertically.
     */
    LinearLayout col() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(activity); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    /**
     * radius is in dp and is converted here, so callers pass 18 for an 18dp corner; each call
     * returns a new drawable, so no two views share one mutable background.
     */
    GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Adds a 1dp stroke in the stroke color around the filled rounded shape from background.
     */
    GradientDrawable border(int fill, int stroke, int radius) {
        GradientDrawable drawable = background(fill, radius);
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * The text is not added to any parent; the size is in sp, and each line gets 2dp of extra
     * spacing with a multiplier of 1.
     */
    TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setLineSpacing(dp(2), 1);
        return view;
    }

    TextView title(LinearLayout parent, String value, int size) {
        TextView view = text(value, size, NAVY);
        view.setTypeface(null, Typeface.BOLD);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the title spans the parent width at the
        // height of its text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(10);
        parent.addView(view, params);
        return view;
    }

    TextView para(LinearLayout parent, String value) {
        TextView view = text(value, 14, MUTED);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(10);
        parent.addView(view, params);
        return view;
    }

    /**
     * White rounded panel with a 1dp elevation shadow and a 14dp gap below it; callers put their
     * content into the returned layout, not into parent.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = col();
        card.setPadding(dp(16), dp(17), dp(16), dp(16));
        card.setBackground(background(Color.WHITE, 18));
        card.setElevation(dp(1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(14);
        parent.addView(card, params);
        return card;
    }

    /**
     * A primary button gets a solid orange fill, any other a white fill with a 1dp orange border,
     * and both keep navy text and a 48dp minimum height. The listener ignores the clicked view and
     * runs action on each click.
     */
    Button button(LinearLayout parent, String value, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(NAVY);
        button.setBackground(primary ? background(ORANGE, 10) : border(Color.WHITE, ORANGE, 10));
        button.setMinHeight(dp(48));
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(6);
        params.bottomMargin = dp(3);
        parent.addView(button, params);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * The label goes in as its own para above the input, so each call adds two children to parent.
     * value is the initial text. The field is single-line unless multiline is set, in which case
     * it shows 2 to 5 lines and starts its text at the top.
     */
    EditText field(LinearLayout parent, String label, String value, boolean multiline) {
        para(parent, label);
        EditText edit = new EditText(activity);
        edit.setText(value);
        edit.setTextSize(15);
        edit.setTextColor(NAVY);
        edit.setHintTextColor(MUTED);
        edit.setPadding(dp(12), dp(12), dp(12), dp(12));
        edit.setBackground(border(Color.rgb(250, 252, 254), LINE, 9));
        edit.setSingleLine(!multiline);
        if (multiline) {
            edit.setMinLines(2);
            edit.setMaxLines(5);
            edit.setGravity(Gravity.TOP);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(15);
        parent.addView(edit, params);
        return edit;
    }

    /**
     * Builds one tappable row: a 36dp tinted icon box, a title and subtitle column, and a trailing
     * chevron. The column has width 0 and weight 1, so it takes whatever space the two icons
     * leave.
     */
    void settingsRow(LinearLayout parent, String iconName, String title, String subtitle, int accent, int tint, Runnable action) {
        LinearLayout row = row();
        row.setMinimumHeight(dp(60));
        row.setPadding(dp(2), dp(6), dp(2), dp(6));
        Icon icon = new Icon(activity, iconName, accent);
        // Icon sets its own content description to its name, so without this a screen reader would
        // also read names such as "Chevron".
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setPadding(dp(8), dp(8), dp(8), dp(8));
        icon.setBackground(background(tint, 10));
        row.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout copy = col();
        copy.setPadding(dp(12), 0, dp(6), 0);
        TextView titleView = text(title, 16, NAVY);
        titleView.setTypeface(null, Typeface.BOLD);
        copy.addView(titleView);
        copy.addView(text(subtitle, 13, MUTED));
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        Icon chevron = new Icon(activity, "Chevron", MUTED);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(16), dp(18)));
        // The row is focusable and carries one combined description, for example "Profile. Edit
        // details", so it is read and activated as a single element.
        row.setFocusable(true);
        row.setContentDescription(title + ". " + subtitle);
        row.setOnClickListener(v -> action.run());
        parent.addView(row);
    }

    /**
     * Reuses card but narrows its padding to 14dp at the sides and 3dp at top and bottom, so
     * stacked settingsRows sit close together.
     */
    LinearLayout settingsGroup(LinearLayout parent) {
        LinearLayout card = card(parent);
        card.setPadding(dp(14), dp(3), dp(14), dp(3));
        return card;
    }

    /**
     * Picks one of four drawables, compact or full in its dark or light variant. A compact logo is
     * 168dp wide and 30dp tall, while a full one spans the parent's width at 66dp tall. FIT_START
     * keeps the aspect ratio and aligns the image to the start. Only the full logo adds a tagline
     * to its description.
     */
    void brandLogo(LinearLayout parent, boolean dark, boolean compact) {
        ImageView logo = new ImageView(activity);
        logo.setImageResource(compact
            ? (dark ? R.drawable.brand_logo_compact_dark : R.drawable.brand_logo_compact_light)
            : (dark ? R.drawable.brand_logo_dark : R.drawable.brand_logo_light));
        logo.setContentDescription(PRODUCT + (compact ? "" : " \u00b7 SELFIE TIME IN & OUT"));
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            compact ? dp(168) : -1, dp(compact ? 30 : 66));
        params.bottomMargin = dp(8);
        parent.addView(logo, params);
    }

    /**
     * The credit line is centered and may wrap onto several lines.
     */
    void brandFooter(LinearLayout parent) {
        TextView credit = text(CREDIT, 11, MUTED);
        credit.setSingleLine(false);
        credit.setGravity(Gravity.CENTER);
        credit.setPadding(dp(4), dp(10), dp(4), dp(12));
        parent.addView(credit, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Full-width 1dp divider in LINE color, with 7dp of space above and 10dp below; it is
     * unrelated to Icon's private line helper.
     */
    void line(LinearLayout parent) {
        View view = new View(activity);
        view.setBackgroundColor(LINE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.topMargin = dp(7);
        params.bottomMargin = dp(10);
        parent.addView(view, params);
    }

    /**
     * A chip is not added to a parent, so the caller places it. A good chip is green text on pale
     * green, any other is amber on pale orange, and the 24dp radius gives a short chip a pill
     * shape.
     */
    TextView chip(String value, boolean good) {
        TextView chip = text(value, 12, good ? Color.rgb(13, 116, 70) : AMBER);
        chip.setTypeface(null, Typeface.BOLD);
        chip.setPadding(dp(11), dp(6), dp(11), dp(6));
        chip.setBackground(background(good ? Color.rgb(229, 249, 235) : Color.rgb(255, 243, 222), 24));
        return chip;
    }

    /**
     * Label and value share the row by weights 0.9 and 1.1 at width 0, so the label gets 45% of
     * the width and the value 55%. The value passes through empty first.
     */
    void detail(LinearLayout parent, String label, String value) {
        LinearLayout row = row();
        row.setPadding(0, dp(9), 0, dp(9));
        TextView labelView = text(label, 14, MUTED);
        TextView valueView = text(empty(value), 14, NAVY);
        row.addView(labelView, new LinearLayout.LayoutParams(0, -2, .9f));
        row.addView(valueView, new LinearLayout.LayoutParams(0, -2, 1.1f));
        parent.addView(row);
    }

    /**
     * Returns "Not provided" for null, for whitespace-only text, or for the literal text "null";
     * any other value comes back untrimmed, so " A " stays " A ".
     */
    static String empty(String value) {
        return value == null || value.trim().isEmpty() || "null".equals(value) ? "Not provided" : value;
    }

    /** Small vector icons drawn on a 32-unit grid, chosen by name. */
    static final class Icon extends View {
        /**
         * onDraw uses name to pick the glyph, and any name it doesn't match draws a plus sign.
         */
        private final String name;
        private final int color;
        /**
         * One Paint serves every draw, so onDraw sets color, stroke and style each time, because
         * the DTR Record case changes them partway through.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Context context, String name, int color) {
            super(context);
            this.name = name;
            this.color = color;
            setContentDescription(name);
        }

        /**
         * values are x,y pairs: the first pair starts the path and each later pair adds a straight
         * segment, so 12,7,21,16,12,25 draws the chevron's two strokes.
         */
        private void line(Canvas canvas, float... values) {
            Path path = new Path();
            path.moveTo(values[0], values[1]);
            for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
            canvas.drawPath(path, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The scale fits the 32-unit square into the shorter side, and the translate centers
            // it along the longer one. For a 16-by-18 pixel view the scale is 0.5 and the y offset
            // is (18 - 16) / 2 = 1.
            final float scale = Math.min(getWidth(), getHeight()) / 32f;
            // save and restore keep the translate and scale from carrying over into drawing that
            // happens after the icon.
            canvas.save();
            canvas.translate((getWidth() - 32f * scale) / 2f, (getHeight() - 32f * scale) / 2f);
            canvas.scale(scale, scale);
            paint.setColor(color);
            // The stroke width is in grid units and scales with the canvas, so it stays 1.8/32 of
            // the icon's size.
            paint.setStrokeWidth(1.8f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            switch (name) {
                case "Home":
                    line(canvas, 3, 15, 16, 4, 29, 15);
                    line(canvas, 7, 13, 7, 28, 13, 28, 13, 20, 19, 20, 19, 28, 25, 28, 25, 13);
                    break;
                case "Request":
                    line(canvas, 21, 16, 21, 10, 14, 3, 5, 3, 5, 28, 17, 28);
                    line(canvas, 14, 3, 14, 10, 21, 10);
                    line(canvas, 9, 15, 17, 15);
                    line(canvas, 9, 20, 14, 20);
                    line(canvas, 24, 18, 24, 29);
                    line(canvas, 18, 24, 30, 24);
                    break;
                case "DTR Record":
                    canvas.drawRoundRect(3, 6, 26, 27, 3, 3, paint);
                    line(canvas, 3, 13, 25, 13);
                    line(canvas, 9, 3, 9, 9);
                    line(canvas, 20, 3, 20, 9);
                    // A white filled disc covers the calendar's corner behind the clock badge,
                    // then the paint goes back to stroke and the icon color before the clock
                    // outline is drawn.
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(23, 23, 8, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(color);
                    canvas.drawCircle(23, 23, 7, paint);
                    line(canvas, 23, 19, 23, 23, 26, 25);
                    break;
                case "Profile":
                    canvas.drawCircle(16, 9, 5, paint);
                    // Angles are in degrees clockwise from the 3 o'clock position, so starting at
                    // 180 and sweeping 180 draws the oval's top half as the shoulders.
                    canvas.drawArc(5, 17, 27, 34, 180, 180, false, paint);
                    line(canvas, 5, 25, 5, 28, 27, 28, 27, 25);
                    break;
                case "Settings":
                    Path gear = new Path();
                    // Places 32 points around the center in steps of π/16. Because i % 4 < 2 puts
                    // two points at radius 13 and the next two at 10, the outline forms 8 teeth;
                    // points 0 and 1 are outer, 2 and 3 inner.
                    for (int i = 0; i < 32; i++) {
                        double angle = i * Math.PI / 16;
                        float radius = (i % 4 < 2 ? 13f : 10f);
                        float x = 16f + (float) Math.cos(angle) * radius;
                        float y = 16f + (float) Math.sin(angle) * radius;
                        if (i == 0) gear.moveTo(x, y); else gear.lineTo(x, y);
                    }
                    gear.close();
                    canvas.drawPath(gear, paint);
                    canvas.drawCircle(16, 16, 4, paint);
                    break;
                case "Camera":
                    canvas.drawRoundRect(3, 9, 29, 27, 3, 3, paint);
                    line(canvas, 9, 9, 11, 5, 21, 5, 23, 9);
                    canvas.drawCircle(16, 18, 6, paint);
                    break;
                case "Visit":
                    Path pin = new Path();
                    pin.moveTo(16, 29);
                    pin.cubicTo(10, 22, 4, 16, 6, 10);
                    pin.cubicTo(9, 0, 23, 0, 26, 10);
                    pin.cubicTo(28, 16, 22, 22, 16, 29);
                    canvas.drawPath(pin, paint);
                    canvas.drawCircle(16, 12, 4, paint);
                    break;
                case "Shield":
                    line(canvas, 16, 3, 27, 7, 26, 18, 23, 24, 16, 29, 9, 24, 6, 18, 5, 7, 16, 3);
                    line(canvas, 10, 15, 14, 19, 22, 11);
                    break;
                case "Key":
                    canvas.drawCircle(10, 11, 6, paint);
                    line(canvas, 14, 16, 25, 27, 29, 23, 25, 19, 22, 22);
                    break;
                case "Lock":
                    canvas.drawRoundRect(6, 13, 26, 28, 3, 3, paint);
                    canvas.drawArc(10, 3, 22, 17, 180, 180, false, paint);
                    line(canvas, 10, 10, 10, 13);
                    line(canvas, 22, 10, 22, 13);
                    line(canvas, 16, 19, 16, 22);
                    break;
                case "Clock":
                    canvas.drawCircle(16, 16, 12, paint);
                    line(canvas, 16, 8, 16, 16, 22, 20);
                    break;
                case "Chevron":
                    line(canvas, 12, 7, 21, 16, 12, 25);
                    break;
                default:
                    line(canvas, 16, 6, 16, 26);
                    line(canvas, 6, 16, 26, 16);
                    break;
            }
            canvas.restore();
        }
    }
}
