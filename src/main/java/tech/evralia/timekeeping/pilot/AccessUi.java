/*
 * Builds sign-in screens for an Activity entirely in code. page() and entryPage() each replace the
 * Activity's content view with an inset-aware root, a ScrollView and a form column, and return
 * that column and scroller in a Page. The other helpers then append headings, messages, text
 * fields, buttons and links to a column, most of them through add(), which converts dp margins to
 * pixels. Icons are drawn as strokes on a 32-unit grid by Symbol.draw, which both the Symbol view
 * and SymbolDrawable call. Motion and Dots animate a waiting indicator only while they are
 * attached and visible.
 */
package tech.evralia.timekeeping.pilot;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class AccessUi {
  static final int NAVY = MobileUi.NAVY;
  static final int ORANGE = MobileUi.ORANGE;
  static final int GREEN = Color.rgb(38, 181, 139);
  static final int MUTED = MobileUi.MUTED;

  private final Activity activity;
  private final MobileUi ui;

  AccessUi(Activity activity) {
    this.activity = activity;
    ui = new MobileUi(activity);
  }

  /**
   * Converts dp to pixels by delegating to the shared MobileUi helper; every size and margin in
   * this class goes through it.
   */
  int dp(float value) {
    return ui.dp(value);
  }

  /**
   * True when the screen is narrower than 350dp or the user's font scale is above 1.15, for
   * example 1.3 with large text.
   */
  boolean stacked() {
    return activity.getResources().getConfiguration().screenWidthDp < 350
        || activity.getResources().getConfiguration().fontScale > 1.15f;
  }

  /**
   * Builds the white-panel page: a navy header with the logo, then a white panel with rounded top
   * corners holding the form and a footer. Each call replaces the Activity's whole content view,
   * so views from an earlier page are discarded.
   */
  Page page() {
    activity.getWindow().setStatusBarColor(NAVY);
    activity.getWindow().setNavigationBarColor(Color.WHITE);
    // Adjust-resize shrinks the window when the keyboard opens, so the ScrollView can bring
    // focused fields into view.
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // Light navigation-bar flag asks for dark navigation icons, to match the white navigation bar
    // set above.
    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    InsetWindow root = new InsetWindow(activity);
    // Stores the top inset so InsetWindow can paint navy behind the status bar, and pads the root
    // by every system inset. Consuming the insets keeps children from applying them a second time.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      root.topInset = insets.getSystemWindowInsetTop();
      root.invalidate();
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });

    ScrollView scroll = new ScrollView(activity);
    // Fill-viewport stretches the content to at least the screen height, so the panel's weight of
    // 1 can push the footer to the bottom on short forms.
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    LinearLayout content = ui.col();
    content.setBackgroundColor(NAVY);
    scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

    FrameLayout hero = new Header(activity);
    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.drawable.brand_logo_dark);
    logo.setContentDescription("InNOutCam \u00b7 Selfie time in and out");
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(-1, dp(62), Gravity.CENTER);
    logoParams.setMargins(dp(24), 0, dp(24), dp(6));
    hero.addView(logo, logoParams);
    content.addView(hero, new LinearLayout.LayoutParams(-1, dp(116)));

    LinearLayout panel = ui.col();
    GradientDrawable panelBackground = ui.background(Color.WHITE, 0);
    float radius = dp(24);
    // The radii array holds x/y pairs for top-left, top-right, bottom-right and bottom-left, so
    // only the two top corners get the 24dp curve.
    panelBackground.setCornerRadii(new float[] {radius, radius, radius, radius, 0, 0, 0, 0});
    panel.setBackground(panelBackground);
    panel.setPadding(dp(22), dp(22), dp(22), dp(6));
    LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2, 1);
    // A negative 16dp margin pulls the panel up over the 116dp header, so its rounded top corners
    // sit on the navy background.
    panelParams.topMargin = -dp(16);
    content.addView(panel, panelParams);

    LinearLayout form = ui.col();
    // A focusable-in-touch-mode container that requests focus at the end keeps the first text
    // field from taking focus and opening the keyboard on arrival.
    form.setFocusableInTouchMode(true);
    panel.addView(form, new LinearLayout.LayoutParams(-1, -2, 1));
    LinearLayout bottom = ui.col();
    View divider = new View(activity);
    divider.setBackgroundColor(MobileUi.LINE);
    bottom.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    TextView poweredBy = ui.text("Powered by Brightfield Studio", 11, MUTED);
    poweredBy.setSingleLine(false);
    poweredBy.setGravity(Gravity.CENTER);
    poweredBy.setPadding(0, dp(12), 0, dp(12));
    bottom.addView(poweredBy, new LinearLayout.LayoutParams(-1, -2));
    panel.addView(bottom, new LinearLayout.LayoutParams(-1, -2));

    root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    activity.setContentView(root);
    // Asks for insets after the root is attached, so the listener above runs and sets the padding
    // and topInset.
    root.requestApplyInsets();
    form.requestFocus();
    return new Page(form, scroll);
  }

  /**
   * Builds the entry page: a gradient header with the logo, an optional back link, a title and an
   * optional three-step indicator, then the form and a footer. A null back omits the back link. A
   * step of 0 or less omits the indicator, and a step above 3 shows it with no dot highlighted.
   */
  Page entryPage(String title, int step, Runnable back) {
    activity.getWindow().setStatusBarColor(NAVY);
    activity.getWindow().setNavigationBarColor(MobileUi.BG);
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    InsetWindow root = new InsetWindow(activity);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      root.topInset = insets.getSystemWindowInsetTop();
      root.invalidate();
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    LinearLayout content = ui.col();
    content.setBackgroundColor(MobileUi.BG);
    scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

    LinearLayout hero = ui.col();
    hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] {NAVY, Color.rgb(8, 48, 65)}));
    hero.setPadding(dp(20), dp(14), dp(20), dp(step > 0 ? 24 : 23));
    FrameLayout top = new FrameLayout(activity);
    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.drawable.brand_logo_dark);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription("InNOutCam \u00b7 Selfie time in and out");
    top.addView(logo, new FrameLayout.LayoutParams(dp(235), dp(58), Gravity.CENTER));
    if (back != null) {
      TextView backLink = link("\u2039", Color.WHITE, back);
      backLink.setTextSize(30);
      backLink.setContentDescription("Back");
      top.addView(backLink, new FrameLayout.LayoutParams(dp(44), dp(58), Gravity.START));
    }
    hero.addView(top, new LinearLayout.LayoutParams(-1, dp(60)));
    TextView heading = ui.text(title, 23, Color.WHITE);
    heading.setGravity(Gravity.CENTER);
    heading.setTypeface(null, Typeface.BOLD);
    heading.setPadding(0, dp(12), 0, dp(6));
    hero.addView(heading, new LinearLayout.LayoutParams(-1, -2));
    if (step > 0) {
      LinearLayout steps = ui.row();
      steps.setGravity(Gravity.CENTER);
      steps.setPadding(0, dp(11), 0, dp(5));
      // Lays out dot, line, dot, line, dot. For step 2 only the middle dot is orange; the two 48dp
      // lines join neighbouring dots.
      for (int index = 1; index <= 3; index++) {
        View dot = new View(activity);
        dot.setBackground(ui.background(index == step ? ORANGE : 0xff9ab5c6, 20));
        steps.addView(dot, new LinearLayout.LayoutParams(dp(10), dp(10)));
        if (index < 3) {
          View line = new View(activity);
          line.setBackgroundColor(0x669ab5c6);
          steps.addView(line, new LinearLayout.LayoutParams(dp(48), dp(1)));
        }
      }
      // A single description on the row lets screen readers announce "Step 2 of 3" instead of
      // reading the bare dot views.
      steps.setContentDescription("Step " + step + " of 3");
      hero.addView(steps, new LinearLayout.LayoutParams(-1, -2));
    }
    content.addView(hero, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout form = ui.col();
    form.setPadding(dp(14), dp(14), dp(14), 0);
    form.setFocusableInTouchMode(true);
    content.addView(form, new LinearLayout.LayoutParams(-1, -2, 1));
    TextView powered = ui.text("Powered by\nBrightfield Studio", 11, MUTED);
    powered.setSingleLine(false);
    powered.setGravity(Gravity.CENTER);
    powered.setPadding(dp(12), dp(12), dp(12), dp(14));
    content.addView(powered, new LinearLayout.LayoutParams(-1, -2));

    root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    activity.setContentView(root);
    root.requestApplyInsets();
    form.requestFocus();
    return new Page(form, scroll);
  }

  /**
   * Appends a centred row holding a small green spinner and a muted message to the given column,
   * with a 6dp bottom margin.
   */
  void busy(LinearLayout column, String message) {
    LinearLayout progress = ui.row();
    progress.setGravity(Gravity.CENTER);
    progress.setPadding(0, dp(4), 0, dp(4));
    ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
    bar.setIndeterminateTintList(ColorStateList.valueOf(GREEN));
    progress.addView(bar, new LinearLayout.LayoutParams(dp(22), dp(22)));
    TextView status = ui.text(message, 13, MUTED);
    status.setPadding(dp(10), 0, 0, 0);
    progress.addView(status);
    add(column, progress, -1, -2, 0, 6);
    column.setVisibility(View.GONE);
  }

  TextView heading(LinearLayout column, String text) {
    TextView view = ui.text(text, 26, NAVY);
    view.setTypeface(null, Typeface.BOLD);
    add(column, view, -1, -2, 0, 4);
    return view;
  }

  TextView subtitle(LinearLayout column, String text) {
    TextView view = ui.text(text, 14, MUTED);
    add(column, view, -1, -2, 0, 18);
    return view;
  }

  /**
   * Adds an error line that starts hidden. Its polite live region makes screen readers announce
   * new text once the static message() helper fills it.
   */
  TextView message(LinearLayout column) {
    TextView view = ui.text("", 13, MobileUi.ERROR);
    view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    view.setVisibility(View.GONE);
    add(column, view, -1, -2, 0, 10);
    return view;
  }

  /**
   * Does nothing for a null view. Null, empty or whitespace-only text hides the view, so passing
   * "" or "  " clears an error.
   */
  static void message(TextView view, String text) {
    if (view == null) {
      return;
    }
    view.setText(text);
    view.setVisibility(text != null && !text.trim().isEmpty() ? View.VISIBLE : View.GONE);
  }

  /**
   * Adds a label and a bordered row holding an icon and a single-line input, and returns the
   * input. The label is tied to the input through a generated id, so accessibility services read
   * the label for the field. Password fields also get a 48dp toggle that shows or hides the text.
   */
  EditText field(LinearLayout column, String label, String value, String icon, boolean password) {
    TextView labelView = ui.text(label, 12, MUTED);
    add(column, labelView, -1, -2, 0, 4);
    LinearLayout box = ui.row();
    box.setBackground(ui.border(Color.rgb(248, 250, 252), MobileUi.LINE, 10));
    // Password rows drop the right padding because the 48dp reveal button fills that edge.
    box.setPadding(dp(12), 0, password ? 0 : dp(12), 0);
    // The icon name must not be null, because Symbol.draw switches on it and a switch on a null
    // String throws.
    Symbol symbol = new Symbol(activity, icon, MUTED);
    // The icon is decorative; the label already describes the field.
    symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(18), dp(18));
    iconParams.rightMargin = dp(10);
    box.addView(symbol, iconParams);
    EditText input = new EditText(activity);
    input.setId(View.generateViewId());
    labelView.setLabelFor(input.getId());
    input.setText(value);
    input.setSingleLine(true);
    input.setTextColor(NAVY);
    input.setTextSize(16);
    input.setHintTextColor(MUTED);
    input.setBackgroundColor(Color.TRANSPARENT);
    input.setPadding(0, dp(10), 0, dp(10));
    input.setMinHeight(dp(48));
    input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    input.setInputType(InputType.TYPE_CLASS_TEXT
        | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
    if (password) {
      input.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
    box.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
    if (password) {
      ImageButton reveal = new ImageButton(activity);
      reveal.setContentDescription("Show password");
      reveal.setBackground(ripple(Color.TRANSPARENT, 8));
      reveal.setPadding(dp(13), dp(13), dp(13), dp(13));
      reveal.setImageDrawable(new SymbolDrawable("Eye", MUTED));
      box.addView(reveal, new LinearLayout.LayoutParams(dp(48), dp(48)));
      // A null transformation method means the text is shown, so a non-null one counts as hidden
      // and is swapped. The caret captured first is restored and clamped to the range 0..length; a
      // selection start of -1 becomes 0.
      reveal.setOnClickListener(view -> {
        int cursor = input.getSelectionStart();
        boolean hidden = input.getTransformationMethod() != null;
        input.setTransformationMethod(
            hidden ? null : PasswordTransformationMethod.getInstance());
        input.setSelection(Math.max(0, Math.min(cursor, input.length())));
        // The description names the action the next tap will perform.
        reveal.setContentDescription(hidden ? "Hide password" : "Show password");
      });
    }
    add(column, box, -1, -2, 0, 10);
    return input;
  }

  /**
   * Adds a full-width button with a 4dp top and 6dp bottom margin. Primary buttons get an orange
   * rounded fill; the others get a white outlined shape. The action must not be null, since a
   * click calls it directly.
   */
  Button button(LinearLayout column, String title, String icon, boolean primary, Runnable action) {
    Button button = new Button(activity);
    button.setAllCaps(false);
    button.setText(title);
    button.setTextSize(14);
    button.setTypeface(null, Typeface.BOLD);
    button.setTextColor(NAVY);
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    button.setMinWidth(0);
    button.setPadding(dp(14), dp(10), dp(14), dp(10));
    button.setBackground(primary ? ripple(ORANGE, 11) : outlined());
    if (icon != null) {
      Drawable drawable = new SymbolDrawable(icon, NAVY);
      // Compound drawables draw only within their bounds, so a 19dp square is set before the
      // drawable is attached.
      drawable.setBounds(0, 0, dp(19), dp(19));
      button.setCompoundDrawables(drawable, null, null, null);
      button.setCompoundDrawablePadding(dp(8));
    }
    add(column, button, -1, -2, 4, 6);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * Returns a tappable text view with a 48dp minimum height, without adding it to any parent. The
   * delegate reports the Button class name, so screen readers announce the view as a button.
   */
  TextView link(String text, int color, Runnable action) {
    TextView view = ui.text(text, 12, color);
    view.setGravity(Gravity.CENTER);
    view.setMinHeight(dp(48));
    view.setPadding(dp(4), dp(8), dp(4), dp(8));
    view.setBackground(ripple(Color.TRANSPARENT, 8));
    view.setOnClickListener(target -> action.run());
    view.setFocusable(true);
    view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override
      public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
        event.setClassName(Button.class.getName());
      }

      @Override
      public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(Button.class.getName());
      }
    });
    return view;
  }

  TextView link(String text, String symbol, int color, Runnable action) {
    TextView view = link(text, color, action);
    // The "Signout" icon is always drawn orange, whatever text colour is passed.
    Drawable drawable = new SymbolDrawable(symbol, "Signout".equals(symbol) ? ORANGE : color);
    drawable.setBounds(0, 0, dp(17), dp(17));
    view.setCompoundDrawables(drawable, null, null, null);
    view.setCompoundDrawablePadding(dp(5));
    return view;
  }

  TextView centered(LinearLayout parent, String text, int size, int color, int bottom) {
    TextView view = ui.text(text, size, color);
    view.setGravity(Gravity.CENTER);
    add(parent, view, -1, -2, 0, bottom);
    return view;
  }

  /**
   * Width and height are passed through unchanged, so they must be pixels or -1 for match-parent
   * or -2 for wrap-content. Only the top and bottom margins are converted from dp.
   */
  void add(LinearLayout parent, View child, int width, int height, int top, int bottom) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
    params.topMargin = dp(top);
    params.bottomMargin = dp(bottom);
    parent.addView(child, params);
  }

  /**
   * White rounded content with a border. The white mask keeps the faint navy ripple inside the
   * 11dp rounded shape.
   */
  private Drawable outlined() {
    return new RippleDrawable(ColorStateList.valueOf(0x14071a33),
        ui.border(Color.WHITE, MobileUi.LINE, 11), ui.background(Color.WHITE, 11));
  }

  /**
   * The mask gives the ripple the rounded shape even when the fill colour is transparent, as it is
   * for links and the reveal button.
   */
  private Drawable ripple(int color, int radius) {
    return new RippleDrawable(ColorStateList.valueOf(0x1a071a33),
        ui.background(color, radius), ui.background(Color.WHITE, radius));
  }

  /**
   * Fills the column with a centred waiting scene, at least 344dp tall: a 188dp Motion, a title, a
   * subtitle and a 64 by 18dp Dots row. It returns the Motion view.
   */
  Motion waiting(LinearLayout column) {
    LinearLayout scene = ui.col();
    scene.setGravity(Gravity.CENTER);
    scene.setPadding(0, dp(28), 0, dp(26));
    scene.setMinimumHeight(dp(344));
    column.addView(scene, new LinearLayout.LayoutParams(-1, -2, 1));
    Motion motion = new Motion(activity, false);
    // The sizes are already converted by dp(), because add() takes width and height in pixels.
    add(scene, motion, dp(188), dp(188), 0, 24);
    centered(scene, "Signing you in\u2026", 24, NAVY, 8).setTypeface(null, Typeface.BOLD);
    centered(scene, "Checking your account securely", 13, MUTED, 16);
    add(scene, new Dots(activity), dp(64), dp(18), 0, 0);
    return motion;
  }

  /**
   * Root view that paints a navy strip behind the status bar. topInset is written only by the
   * insets listeners in page() and entryPage().
   */
  private static final class InsetWindow extends FrameLayout {
    int topInset;
    private final Paint paint = new Paint();

    InsetWindow(Context context) {
      super(context);
      setBackgroundColor(Color.WHITE);
      // FrameLayout skips onDraw by default; without this line the navy strip would never be
      // drawn.
      setWillNotDraw(false);
    }

    // Paints the status bar area behind the top inset.
    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      paint.setColor(NAVY);
      canvas.drawRect(0, 0, getWidth(), topInset, paint);
    }
  }

  /**
   * Navy header that draws three translucent ring outlines, centred partly outside its bounds, so
   * only arcs of them show.
   */
  private static final class Header extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Header(Context context) {
      super(context);
      setWillNotDraw(false);
      setBackgroundColor(NAVY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float height = getHeight();
      paint.setStyle(Paint.Style.STROKE);
      // Every ring measure scales with the view height. At 348px tall the stroke is about 48.7px,
      // and the first ring is centred at (-41.8, 389.8) with a radius of about 316.7px.
      paint.setStrokeWidth(height * .14f);
      paint.setColor(0x2739c6aa);
      canvas.drawCircle(-height * .12f, height * 1.12f, height * .91f, paint);
      paint.setColor(0x23477ab1);
      canvas.drawCircle(-height * .12f, height * 1.12f, height * .61f, paint);
      paint.setColor(0x33ff6a1f);
      canvas.drawCircle(getWidth() + height * .2f, height * 1.7f, height * 1.15f, paint);
    }
  }

  /**
   * Holds the form column that callers fill and the ScrollView that contains it.
   */
  final class Page {
    final LinearLayout content;
    final ScrollView scroll;

    Page(LinearLayout content, ScrollView scroll) {
      this.content = content;
      this.scroll = scroll;
    }
  }

  /**
   * Icon view that draws its named symbol in the largest centred square that fits.
   */
  static final class Symbol extends View {
    final String name;
    final int color;

    Symbol(Context context, String name, int color) {
      super(context);
      this.name = name;
      this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float size = Math.min(getWidth(), getHeight());
      draw(canvas, name, color, (getWidth() - size) / 2f, (getHeight() - size) / 2f, size);
    }

    /**
     * Draws the named symbol in a 32-unit square placed at left and top and scaled to size. Stroke
     * widths scale too: an 18dp icon at density 2 is 36px, giving a scale of 1.125 and a 2.025px
     * stroke. Names that match no case draw a plain circle with a radius of 11 units.
     */
    static void draw(Canvas canvas, String name, int color, float left, float top, float size) {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(color);
      paint.setStrokeWidth(1.8f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStyle(Paint.Style.STROKE);
      // Save and restore around the translate and scale, so the caller's canvas transform is left
      // unchanged.
      canvas.save();
      canvas.translate(left, top);
      canvas.scale(size / 32f, size / 32f);
      switch (name) {
        case "Company":
          canvas.drawRoundRect(6, 3, 26, 29, 2, 2, paint);
          // A grid of six short dashes, two columns 10 units apart and three rows 5 units apart,
          // standing for windows.
          for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 2; column++) {
              float x = 11 + column * 10;
              float y = 9 + row * 5;
              line(canvas, paint, x, y, x + 1, y);
            }
          }
          line(canvas, paint, 13, 29, 13, 24, 19, 24, 19, 29);
          break;
        case "User":
          canvas.drawCircle(16, 9, 5, paint);
          canvas.drawArc(5, 17, 27, 35, 180, 180, false, paint);
          line(canvas, paint, 5, 25, 5, 28, 27, 28, 27, 25);
          break;
        case "Lock":
          canvas.drawRoundRect(6, 13, 26, 29, 3, 3, paint);
          canvas.drawArc(10, 3, 22, 24, 180, 180, false, paint);
          line(canvas, paint, 10, 13, 10, 9);
          line(canvas, paint, 22, 13, 22, 9);
          canvas.drawCircle(16, 21, 1.4f, paint);
          line(canvas, paint, 16, 23, 16, 25);
          break;
        case "Email":
          canvas.drawRoundRect(3, 6, 29, 26, 3, 3, paint);
          line(canvas, paint, 4, 8, 16, 18, 28, 8);
          break;
        case "Eye":
          Path eye = new Path();
          eye.moveTo(2, 16);
          eye.cubicTo(9, 5, 23, 5, 30, 16);
          eye.cubicTo(23, 27, 9, 27, 2, 16);
          canvas.drawPath(eye, paint);
          canvas.drawCircle(16, 16, 4, paint);
          break;
        case "Arrow":
          line(canvas, paint, 5, 16, 27, 16);
          line(canvas, paint, 19, 8, 27, 16, 19, 24);
          break;
        case "Signout":
          line(canvas, paint, 13, 4, 5, 4, 5, 28, 13, 28);
          line(canvas, paint, 13, 16, 29, 16);
          line(canvas, paint, 22, 9, 29, 16, 22, 23);
          break;
        case "Settings":
          line(canvas, paint, 4, 8, 28, 8);
          line(canvas, paint, 4, 16, 28, 16);
          line(canvas, paint, 4, 24, 28, 24);
          // White filled knobs first cover the slider lines beneath them. Colour and style are
          // then reset to draw the knob outlines.
          paint.setColor(Color.WHITE);
          paint.setStyle(Paint.Style.FILL);
          canvas.drawCircle(11, 8, 3, paint);
          canvas.drawCircle(22, 16, 3, paint);
          canvas.drawCircle(13, 24, 3, paint);
          paint.setColor(color);
          paint.setStyle(Paint.Style.STROKE);
          canvas.drawCircle(11, 8, 3, paint);
          canvas.drawCircle(22, 16, 3, paint);
          canvas.drawCircle(13, 24, 3, paint);
          break;
        case "Fingerprint":
          paint.setStrokeWidth(1.45f);
          path(canvas, paint, 2, 14, 3, 0, 29, 0, 30, 14);
          path(canvas, paint, 5, 17, 4, 3, 27, 1, 27, 15);
          path(canvas, paint, 3, 22, 9, 17, 3, 8, 15, 7);
          path(canvas, paint, 12, 7, 23, 3, 28, 21, 22, 29);
          path(canvas, paint, 7, 26, 13, 20, 5, 11, 15, 11);
          path(canvas, paint, 15, 11, 23, 9, 21, 23, 18, 29);
          path(canvas, paint, 11, 29, 17, 25, 9, 16, 16, 15);
          path(canvas, paint, 16, 15, 20, 16, 15, 25, 15, 30);
          break;
        default:
          canvas.drawCircle(16, 16, 11, paint);
          break;
      }
      canvas.restore();
    }

    /**
     * Takes x,y pairs and draws one open polyline. The count must be even and at least two; an odd
     * count reads past the end of the array.
     */
    private static void line(Canvas canvas, Paint paint, float... values) {
      Path path = new Path();
      path.moveTo(values[0], values[1]);
      for (int index = 2; index < values.length; index += 2) {
        path.lineTo(values[index], values[index + 1]);
      }
      canvas.drawPath(path, paint);
    }

    /**
     * Draws one cubic Bézier from (x1,y1) to (x2,y2) with two control points.
     */
    private static void path(Canvas canvas, Paint paint, float x1, float y1, float cx1, float cy1,
        float cx2, float cy2, float x2, float y2) {
      Path path = new Path();
      path.moveTo(x1, y1);
      path.cubicTo(cx1, cy1, cx2, cy2, x2, y2);
      canvas.drawPath(path, paint);
    }
  }

  /**
   * Drawable form of Symbol, used for compound and button icons. It draws in the top-left square
   * of its bounds, sized by the shorter side.
   */
  private static final class SymbolDrawable extends Drawable {
    final String name;
    final int color;

    SymbolDrawable(String name, int color) {
      this.name = name;
      this.color = color;
    }

    @Override
    public void draw(Canvas canvas) {
      float size = Math.min(getBounds().width(), getBounds().height());
      Symbol.draw(canvas, name, color, getBounds().left, getBounds().top, size);
    }

    /**
     * Alpha and colour filters have no effect here; the colour is fixed when the drawable is
     * constructed.
     */
    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter filter) {}

    @Override
    public int getOpacity() {
      return android.graphics.PixelFormat.TRANSLUCENT;
    }
  }

  /**
   * Animated ring indicator on a 200-unit grid. Its animator runs only while the view is attached,
   * its window is visible, it is shown and system animations are enabled.
   */
  static class Motion extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean fingerprint;
    private final Drawable logo;
    private ValueAnimator animator;
    /**
     * Animation progress from 0 to 1 within each cycle; onDraw reads it.
     */
    private float phase;

    Motion(Context context, boolean fingerprint) {
      super(context);
      this.fingerprint = fingerprint;
      // Loaded once; onDraw skips the logo when this is null.
      logo = context.getDrawable(R.drawable.brand_mark_safe);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Starts one infinite linear animator when every visibility condition holds, and cancels and
     * drops it when any fails. It lasts 2800ms for the fingerprint variant and 2200ms otherwise.
     * The null checks keep repeated callbacks from creating a second animator.
     */
    private void updateAnimation() {
      boolean visible = isAttachedToWindow() && getWindowVisibility() == View.VISIBLE
          && isShown() && ValueAnimator.areAnimatorsEnabled();
      if (visible && animator == null) {
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(fingerprint ? 2800 : 2200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(value -> {
          phase = (Float) value.getAnimatedValue();
          invalidate();
        });
        animator.start();
      } else if (!visible && animator != null) {
        animator.cancel();
        animator.removeAllUpdateListeners();
        animator = null;
      }
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
      // Cancels and drops the animator on detach, so it stops invalidating a view that is no
      // longer on screen.
      if (animator != null) {
        animator.cancel();
        animator.removeAllUpdateListeners();
        animator = null;
      }
      super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      updateAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
      super.onVisibilityChanged(changedView, visibility);
      updateAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float size = Math.min(getWidth(), getHeight());
      canvas.save();
      canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
      canvas.scale(size / 200f, size / 200f);
      // The pulse runs through one sine period per cycle. At phase 0.25 it is 1, so the filled
      // disc grows to a radius of 69.
      float pulse = (float) Math.sin(phase * Math.PI * 2);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(fingerprint ? 0x0c26b58b : 0x1226b58b);
      canvas.drawCircle(100, 100, 66 + pulse * 3, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(4);
      paint.setColor(0x1c26b58b);
      canvas.drawCircle(100, 100, 91, paint);
      RectF outer = new RectF(9, 9, 191, 191);
      RectF inner = new RectF(26, 26, 174, 174);
      // The fingerprint rings sway with the pulse; otherwise they rotate a full turn per cycle.
      float angleOffset = fingerprint ? pulse * 5f : phase * 360f;
      paint.setColor(0x6626b58b);
      canvas.drawArc(outer, 200 + angleOffset, 105, false, paint);
      paint.setColor(0x66ff6a1f);
      canvas.drawArc(outer, 15 + angleOffset, 98, false, paint);
      paint.setStrokeWidth(6);
      paint.setColor(ORANGE);
      // Inner arcs use -angleOffset, so they turn against the outer arcs.
      canvas.drawArc(inner, -75 - angleOffset, 118, false, paint);
      paint.setColor(GREEN);
      canvas.drawArc(inner, 112 - angleOffset, 115, false, paint);
      paint.setStrokeWidth(2);
      paint.setColor(0x1cff6a1f);
      canvas.drawCircle(100, 100, 61, paint);
      if (fingerprint) {
        Symbol.draw(canvas, "Fingerprint", NAVY, 63, 63, 74);
      } else if (logo != null) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(NAVY);
        canvas.drawCircle(100, 100, 42, paint);
        // The logo's 86-unit square is centred on the 84-unit navy disc drawn just above, so it
        // covers the disc.
        logo.setBounds(57, 57, 143, 143);
        logo.draw(canvas);
      }
      canvas.restore();
    }
  }

  /**
   * Three bouncing dots. onDraw replaces Motion's drawing and does not call it; the inherited
   * animator's invalidate calls still trigger each redraw.
   */
  private static final class Dots extends Motion {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Start time for the dot wave, taken when the view is constructed. The dots keep their own
     * 900ms timing, separate from the animator's phase.
     */
    private long started = SystemClock.uptimeMillis();

    Dots(Context context) {
      super(context, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float density = getResources().getDisplayMetrics().density;
      // Phase counts 900ms cycles since construction; with animations disabled it stays 0, so the
      // dots rest on the centre line.
      float phase = ValueAnimator.areAnimatorsEnabled()
          ? (SystemClock.uptimeMillis() - started) / 900f : 0f;
      for (int dot = 0; dot < 3; dot++) {
        // Each dot lags the previous one by 0.18 cycle. At 225ms the first dot rises 2dp, the
        // middle one about 0.86dp, and the last drops about 1.3dp.
        float wave = ValueAnimator.areAnimatorsEnabled()
            ? (float) Math.sin((phase - dot * .18f) * Math.PI * 2)
            : 0f;
        paint.setColor(dot == 0 ? ORANGE : dot == 1 ? 0xffc7d4df : GREEN);
        // The dots sit 16dp apart around the horizontal centre, with a radius of 3.5dp, and move
        // up by at most 2dp.
        canvas.drawCircle(getWidth() / 2f + (dot - 1) * 16 * density,
            getHeight() / 2f - wave * 2 * density, 3.5f * density, paint);
      }
    }
  }
}
