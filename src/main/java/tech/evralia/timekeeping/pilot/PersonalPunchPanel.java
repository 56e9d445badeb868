/*
 * Builds the views for a personal punch screen on a dark palette: centered labels, icon buttons, a
 * framed face guide, a two-pane split, in and out punch buttons and a primary button. Sizes depend
 * on two flags read once from the configuration at construction: tablet when the smallest width is
 * at least 600dp, and wide when landscape with a width of at least 600dp. Each helper adds its
 * view to the parent it is given, so the caller's order of calls sets the on-screen order.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PersonalPunchPanel {
    static final int BACKDROP = -16047296;
    static final int PANEL = -15649458;
    static final int MINT = -11410221;
    static final int AMBER = -17040;
    static final int WHITE = android.graphics.Color.WHITE;
    static final int SOFT = -3613465;

    final Activity activity;
    final MobileUi ui;
    /**
     * Fixed at construction, so a configuration change needs a new panel to resize.
     */
    final boolean wide;
    final boolean tablet;

    PersonalPunchPanel(Activity activity, MobileUi ui) {
        this.activity = activity;
        this.ui = ui;
        Configuration configuration = activity.getResources().getConfiguration();
        tablet = configuration.smallestScreenWidthDp >= 600;
        wide = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && configuration.screenWidthDp >= 600;
    }

    TextView centered(LinearLayout root, String text, int sp, int color, boolean bold) {
        TextView view = ui.text(text, sp, color); view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        root.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    void iconButton(LinearLayout row, String icon, String description, Runnable action) {
        FrameLayout button = new FrameLayout(activity); button.setFocusable(true);
        button.setBackground(ui.background(PANEL, 12));
        button.setContentDescription(description);
        MobileUi.Icon view = new MobileUi.Icon(activity, icon, WHITE);
        // The icon is hidden from accessibility so screen readers announce only the frame's
        // content description.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        button.addView(view, new FrameLayout.LayoutParams(ui.dp(22), ui.dp(22), Gravity.CENTER));
        // A 48dp square touch target, with a 4dp left margin between neighbouring icons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48));
        params.leftMargin = ui.dp(4); row.addView(button, params);
        button.setOnClickListener(v -> action.run());
    }

    LinearLayout guide(String status, Runnable capture) {
        LinearLayout frame = ui.col(); frame.setGravity(Gravity.CENTER);
        frame.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(12));
        frame.setBackground(ui.border(PANEL, -14396562, 18));
        // Draws the FaceGuide across the view's full size on every draw, scaled by screen density.
        View face = new View(activity) {
            private final FaceGuide guide = new FaceGuide();

            @Override
            protected void onDraw(Canvas canvas) {
                guide.draw(canvas, 0f, 0f, getWidth(), getHeight(),
                        getResources().getDisplayMetrics().density, 0, false);
            }
        };
        int screenHeight = activity.getResources().getConfiguration().screenHeightDp;
        // Clamp the guide height to the screen space left for the other controls.
        int preferred = wide ? 365 : (tablet ? 310 : 230);
        // Example: portrait phone, 700dp tall: available 235, max(100, 235) = 235, min(230, 235) =
        // 230. At 500dp, available is 35, so the floor of 100 applies. Wide at 400dp: available
        // 130, height 130.
        int available = wide ? screenHeight - 270 : screenHeight - 465;
        int height = Math.min(preferred, Math.max(wide ? 125 : 100, available));
        frame.addView(face, new LinearLayout.LayoutParams(-1, ui.dp(height)));
        centered(frame, "Face the camera", tablet ? 20 : 16, WHITE, true);
        centered(frame, status, 13, SOFT, false);
        frame.setFocusable(true);
        frame.setContentDescription("Face the camera \u00b7 " + status);
        // The whole frame, not only the guide, runs capture on click; its description joins the
        // heading and the status.
        frame.setOnClickListener(v -> capture.run());
        return frame;
    }

    void arrange(LinearLayout root, LinearLayout preview, LinearLayout punch) {
        LinearLayout split = ui.row(); split.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams previewParams =
                new LinearLayout.LayoutParams(0, -2, 1.05f);
        LinearLayout.LayoutParams punchParams =
                new LinearLayout.LayoutParams(0, -2, 1.0f);
        punchParams.leftMargin = ui.dp(18); split.addView(preview, previewParams);
        split.addView(punch, punchParams);
        root.addView(split, new LinearLayout.LayoutParams(-1, -2));
    }

    void punch(LinearLayout row, String label, boolean in, boolean enabled,
               Runnable action) {
        Button button = new Button(activity); button.setText(label);
        button.setAllCaps(false); button.setTextSize(tablet ? 19 : 16);
        button.setTypeface(null, Typeface.BOLD);
        // in picks the mint style, otherwise amber; an out button gets an 8dp left margin to
        // separate it from a preceding button in the row.
        button.setTextColor(in ? -16302794 : -11458295);
        button.setBackground(ui.background(in ? MINT : AMBER, 13));
        button.setMinHeight(ui.dp(tablet ? 58 : 52)); button.setMinimumWidth(0);
        button.setMinWidth(0); button.setPadding(ui.dp(6), ui.dp(8), ui.dp(6), ui.dp(8));
        // Disabled buttons are dimmed to 54% opacity as well as not clickable.
        button.setEnabled(enabled); button.setAlpha(enabled ? 1f : .54f);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (!in) params.leftMargin = ui.dp(8); row.addView(button, params);
    }

    void primary(LinearLayout root, String label, Runnable action) {
        // Replaces the background of the button that ui.button returns with the mint fill.
        ui.button(root, label, true, action).setBackground(ui.background(MINT, 12));
    }
}
