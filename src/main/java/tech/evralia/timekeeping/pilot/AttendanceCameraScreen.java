/*
 * Builds the full-screen face-capture layout: a header with a cancel control, then a body that
 * holds the camera preview with a face-guide overlay, an instruction deck, and a scrolling
 * guidance panel with a progress bar and a retry button. The action string sets two flags:
 * checkingOut ("out" or "break_out") gives orange accents, and attendance (anything but "enroll")
 * places the countdown and blink cue over the preview and floats the deck above the guide. Callers
 * drive the screen after construction: buffer reports the camera frame size, guide and
 * screenLightAmount repaint the overlay, and challenge and countdown swap the instructions and the
 * dial. onMeasure picks a side-by-side or stacked arrangement on every measure pass.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

// Owns the camera preview geometry and capture-mode presentation.
final class AttendanceCameraScreen extends LinearLayout {
    private final MobileUi ui;
    /**
     * True only for the "out" and "break_out" actions; it picks the orange status text and
     * progress tint.
     */
    private final boolean checkingOut;
    /**
     * False only for the "enroll" action; most placement and tint branches below depend on it.
     */
    private final boolean attendance;
    private final LinearLayout cameraColumn;
    private final FrameLayout body;
    final SurfaceHolder holder;
    final FrameLayout preview;
    private final ScrollView guidance;
    private final FrameLayout topDeck;
    private final LinearLayout instructionPanel;
    final TextView prompt;
    final TextView detail;
    private final ChallengeIcon challengeIcon;
    private final BlinkCue blinkCue;
    final AttendanceCount count;

    private final LinearLayout panel;
    final ProgressBar progress;
    final Button retry;
    private final View guide;
    /**
     * The frame size starts as a 3:4 aspect until buffer() reports the real camera size, and
     * CameraPreviewGeometry sizes the surface from it.
     */
    private int frameWidth = 3;
    private int frameHeight = 4;
    /**
     * This is the last state passed to guide(), and the overlay draws with it; it starts at 2.
     */
    private int displayedState = 2;
    private float lightAmount;

    AttendanceCameraScreen(Activity activity, String action, SurfaceHolder.Callback callback,
            Runnable cancel, Runnable tryAgain) {
        super(activity);
        ui = new MobileUi(activity);
        checkingOut = "out".equals(action) || "break_out".equals(action);
        attendance = !"enroll".equals(action);
        blinkCue = new BlinkCue(activity);
        blinkCue.setVisibility(View.INVISIBLE);
        setOrientation(VERTICAL);
        setBackgroundColor(MobileUi.NAVY);
        // Pads the root by the system window insets so the header and body stay clear of system
        // bars, and returns the insets unconsumed.
        setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout header = ui.row();
        header.setPadding(ui.dp(8), ui.dp(4), ui.dp(16), ui.dp(4));
        TextView back = ui.text("‹", 32, Color.WHITE);
        back.setGravity(Gravity.CENTER);
        back.setFocusable(true);
        back.setContentDescription("Cancel capture and return to attendance");
        back.setOnClickListener(view -> cancel.run());
        header.addView(back, new LayoutParams(ui.dp(48), ui.dp(48)));
        TextView heading = ui.text("enroll".equals(action) ? "Enroll your face"
                : AttendanceState.label(action), 20, Color.WHITE);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(heading, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(ui.text("Front camera", 12, 0xffccdde9));
        addView(header, new LayoutParams(-1, -2));

        body = new FrameLayout(activity);
        // The preview relies on its first child being the SurfaceView, which is added next; the
        // overlays added later keep the full preview size.
        preview = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, heightSpec);
                int viewWidth = getMeasuredWidth();
                int viewHeight = getMeasuredHeight();
                int width = CameraPreviewGeometry.width(viewWidth, viewHeight, frameWidth,
                        frameHeight, attendance);
                int height = CameraPreviewGeometry.height(viewWidth, viewHeight, frameWidth,
                        frameHeight, attendance);
                // Super has already measured every child at the preview size, so only the camera
                // surface is re-measured here, to the size derived from the frame aspect.
                getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                View camera = getChildAt(0);
                int width = camera.getMeasuredWidth();
                int height = camera.getMeasuredHeight();
                int dx = CameraPreviewGeometry.offset(getWidth(), width);
                int dy = CameraPreviewGeometry.offset(getHeight(), height);
                // The surface is placed by CameraPreviewGeometry.offset on each axis rather than
                // at the FrameLayout's default top-left.
                camera.layout(dx, dy, dx + width, dy + height);

                // count is assigned later in the constructor than this view is created, so layout
                // is skipped while it is still null and in enroll mode, where count lives in the
                // top deck.
                if (!attendance || count == null) return;
                double unit = FaceGuideAlignment.unit(getWidth(), getHeight(), true);
                int bandTop = (int) (FaceGuideAlignment.top(getWidth(), getHeight(), true)
                        + (float) unit * 0.12f);
                // The band starts 0.12 guide units below the guide top and is 1.08 units tall; for
                // a unit of 300 px that is 36 px down and 324 px high. The count and blink cue
                // share it, replacing their match-parent placement.
                int bandHeight = (int) ((float) unit * 1.08f);
                count.layout(0, bandTop, getWidth(), bandTop + bandHeight);
                blinkCue.layout(0, bandTop, getWidth(), bandTop + bandHeight);
            }
        };
        preview.setBackgroundColor(Color.BLACK);
        preview.setClipChildren(true);
        SurfaceView cameraView = new SurfaceView(activity);
        holder = cameraView.getHolder();
        holder.addCallback(callback);
        preview.addView(cameraView, new FrameLayout.LayoutParams(-1, -1));

        FaceGuide faceGuide = new FaceGuide();
        guide = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Draws with the current state, density, light amount and mode; guide() and
                // screenLightAmount() invalidate this view to repaint it.
                int drawState = attendance || !checkingOut
                        ? displayedState : 2;
                faceGuide.draw(canvas, 0, 0, getWidth(), getHeight(),
                        getResources().getDisplayMetrics().density, drawState, true, lightAmount,
                        attendance);
            }
        };
        // The overlay only draws shapes, so it is kept out of accessibility.
        guide.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        preview.addView(guide, new FrameLayout.LayoutParams(-1, -1));
        cameraColumn = ui.col();
        body.addView(cameraColumn, new FrameLayout.LayoutParams(-1, -1));

        panel = ui.col();
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(9));
        prompt = ui.text("Place your face inside the guide.", 17, Color.WHITE);
        prompt.setTypeface(Typeface.DEFAULT_BOLD);
        prompt.setGravity(Gravity.CENTER);
        detail = ui.text("Face forward in even lighting. Your original photo is kept as evidence.",
                12, 0xffcadbe9);
        detail.setGravity(Gravity.CENTER);
        // The status label is the first row of the guidance panel, and AttendanceCount writes its
        // status messages into it.
        TextView statusText = ui.text("", 16, checkingOut ? 0xffffbd7c : MobileUi.MINT);
        statusText.setGravity(Gravity.CENTER);
        panel.addView(statusText, new LayoutParams(-1, -2));
        count = new AttendanceCount(activity, checkingOut, statusText);
        count.faceMode(attendance);
        topDeck = new FrameLayout(activity);
        instructionPanel = ui.row();
        instructionPanel.setGravity(Gravity.CENTER_VERTICAL);
        instructionPanel.setPadding(ui.dp(12), ui.dp(7), ui.dp(12), ui.dp(7));
        instructionPanel.setBackground(
                ui.border(0xff102b40, 0xff33516b, 12));
        challengeIcon = new ChallengeIcon(activity);
        instructionPanel.addView(challengeIcon, new LinearLayout.LayoutParams(ui.dp(52),
                ui.dp(52)));
        LinearLayout instructionText = ui.col();
        instructionText.setPadding(ui.dp(12), 0, 0, 0);
        // The gravity switches from centred to left because the prompt and detail now sit beside
        // the challenge icon.
        prompt.setGravity(Gravity.LEFT);
        detail.setGravity(Gravity.LEFT);
        instructionText.addView(prompt, new LayoutParams(-1, -2));
        instructionText.addView(detail, new LayoutParams(-1, -2));
        instructionPanel.addView(instructionText, new LayoutParams(0, -2, 1));
        topDeck.addView(instructionPanel, new FrameLayout.LayoutParams(-1, -1));
        // Attendance mode uses a light panel with dark text and puts the blink cue and count over
        // the preview. Enroll puts the count over the instruction panel inside the top deck.
        if (attendance) {
            instructionPanel.setBackgroundColor(0xffdcefff);
            prompt.setTextColor(MobileUi.NAVY);
            detail.setTextColor(0xff496379);
            challengeIcon.color(0xff14877c);
            preview.addView(blinkCue, new FrameLayout.LayoutParams(-1, -1));
            preview.addView(count, new FrameLayout.LayoutParams(-1, -1));
        } else {
            topDeck.addView(count, new FrameLayout.LayoutParams(-1, -1));
        }
        // The dial stays hidden until countdown(true).
        count.setVisibility(View.INVISIBLE);

        // Enroll stacks a 110 dp deck above the preview. Attendance instead adds the deck to the
        // body as a floating layer, whose size and position onMeasure sets.
        if (!attendance) cameraColumn.addView(topDeck, new LayoutParams(-1, ui.dp(110)));
        cameraColumn.addView(preview, new LayoutParams(-1, 0, 1));
        if (attendance) {
            body.addView(topDeck, new FrameLayout.LayoutParams(-1, ui.dp(96)));
        }
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xff37556c));
        progress.setProgressTintList(ColorStateList.valueOf(
                checkingOut ? MobileUi.ORANGE : MobileUi.MINT));
        panel.addView(progress, new LayoutParams(-1, ui.dp(4)));
        retry = ui.button(panel, "Try again", true, tryAgain);
        retry.setVisibility(View.GONE);

        // The guidance panel is added to the body last, so it draws over the camera column. With
        // fillViewport off, the panel keeps its wrapped height, and onMeasure anchors it to the
        // bottom.
        guidance = new ScrollView(activity);
        guidance.setFillViewport(false);
        guidance.setBackground(ui.border(0xf30b2944, 0xff33516b, 14));
        guidance.addView(panel);
        body.addView(guidance, new FrameLayout.LayoutParams(-1, -2));
        addView(body, new LayoutParams(-1, 0, 1));
    }

    /**
     * The blink cue is shown only in attendance mode when the type is "blink" and the headline
     * starts with "Blink"; any other challenge hides it. headline must be non-null in that case.
     */
    void challenge(String type, String headline, String guidance) {
        challengeIcon.action(type);
        prompt.setText(headline);
        detail.setText(guidance);
        blinkCue.setVisibility(attendance && "blink".equals(type)
                && headline.startsWith("Blink") ? View.VISIBLE : View.INVISIBLE);
    }

    void countdown(boolean active) {
        // In enroll mode the count takes the instruction panel's place in the top deck, so the
        // panel hides while the count shows. Starting a countdown hides the blink cue, and
        // stopping one does not bring it back.
        instructionPanel.setVisibility(!attendance && active ? View.INVISIBLE : View.VISIBLE);
        count.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        if (active) blinkCue.setVisibility(View.INVISIBLE);
    }

    void buffer(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        // requestLayout makes the preview's onMeasure resize the surface to the new aspect.
        preview.requestLayout();
    }

    void guide(int state) {
        displayedState = state;
        guide.invalidate();
        if (attendance) {
            // States 1, 2 and 3 each get their own tint for the panel and body. Any other state
            // returns to 0xffdcefff, the colour the panel starts with.
            int tint = state == 1 ? 0xffd5f5eb
                    : state == 3 ? 0xffeae5ff
                    : state == 2 ? 0xfffff0da
                    : 0xffdcefff;
            instructionPanel.setBackgroundColor(tint);
            body.setBackgroundColor(tint);
        }
    }

    void screenLightAmount(float amount) {
        lightAmount = amount;
        guide.invalidate();
    }

    /**
     * The layout is wide when it is landscape with at least 490 dp of usable width. For example,
     * 900×500 dp at density 1 is wide: the camera column takes 504 dp, and the guidance panel
     * takes 900 − 504 − 24 = 372 dp at the bottom right. Otherwise the camera spans the full width
     * and the guidance panel, at most 465 dp wide, is centred at the bottom.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int availableWidth = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int availableHeight = MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom();
        boolean wide = availableWidth > availableHeight && availableWidth >= ui.dp(490);
        FrameLayout.LayoutParams cameraLayout =
                (FrameLayout.LayoutParams) cameraColumn.getLayoutParams();
        FrameLayout.LayoutParams guidanceLayout =
                (FrameLayout.LayoutParams) guidance.getLayoutParams();
        int margin = ui.dp(wide ? 12 : 10);
        cameraLayout.width = wide ? Math.round(availableWidth * 0.56f) : -1;
        // Heights under 400 dp give 68, under 520 dp give 80, and taller screens give 104 or 94
        // depending on width. The deck height has a floor of 96 dp, so only 104 raises it.
        int compact = availableHeight < ui.dp(400) ? 68 : availableHeight < ui.dp(520) ? 80
                : availableWidth >= ui.dp(600) ? 104 : 94;
        topDeck.getLayoutParams().height = Math.max(ui.dp(96), ui.dp(compact));
        // Math.max(1, …) keeps the width positive when the margins exceed the available width.
        guidanceLayout.width = Math.max(1, wide ? availableWidth - cameraLayout.width - margin * 2
                : Math.min(ui.dp(465), availableWidth - margin * 2));
        guidanceLayout.gravity = wide ? Gravity.RIGHT | Gravity.BOTTOM
                : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        guidanceLayout.setMargins(0, wide ? 0 : ui.dp(compact), wide ? margin : 0,
                wide ? 0 : margin);

        // The first pass measures the preview so the guide's top is known. In attendance mode the
        // deck is then placed 8 dp above the guide top, clamped to 0, or at the top right when
        // wide, and a second pass applies that placement.
        super.onMeasure(widthSpec, heightSpec);
        if (attendance) {
            FrameLayout.LayoutParams topLayout = (FrameLayout.LayoutParams) topDeck.getLayoutParams();
            topLayout.width = wide ? guidanceLayout.width : availableWidth;
            topLayout.gravity = wide ? Gravity.TOP | Gravity.RIGHT : Gravity.TOP | Gravity.LEFT;
            topLayout.rightMargin = wide ? margin : 0;
            topLayout.topMargin = wide ? margin
                    : Math.max(0, (int) FaceGuideAlignment.top(preview.getMeasuredWidth(),
                    preview.getMeasuredHeight(), true) - topLayout.height - ui.dp(8));
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
