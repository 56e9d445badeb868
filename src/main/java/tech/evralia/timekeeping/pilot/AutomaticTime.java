/*
 * Watches the system "auto_time" setting and holds back attendance while the phone uses manual
 * time. start registers a main-thread ContentObserver once and calls refresh. refresh fires
 * onManual or onReady only when the manual state flips, dismissing the warning when time turns
 * automatic. block shows a modal warning whose primary button opens date settings. stop
 * unregisters the observer, drops the callbacks and closes the dialog. The active, registered and
 * wasManual fields guard against repeat registration and duplicate callbacks.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class AutomaticTime {
  static final String TITLE = "Turn on automatic date & time";
  static final String OPEN = "Open date & time settings", HINT = "Tap to turn on automatic date & time";
  /**
   * The observer's handler is on the main looper, so refresh and the callbacks it runs execute on
   * the UI thread.
   */
  private final Activity host; private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) { @Override public void onChange(boolean selfChange) { refresh(); } };
  private Dialog warning; private Runnable onReady, onManual; private boolean active, registered, wasManual;
  AutomaticTime(Activity host) { this.host = host; }
  static boolean manual(Context context) {
    // Only an explicit 0 counts as manual; a missing setting (-1) or an unreadable one is treated
    // as automatic, so it never blocks.
    try { return Settings.Global.getInt(context.getContentResolver(), "auto_time", -1) == 0; }
    catch (SecurityException | IllegalStateException ignored) { return false; }
  }
  void start(Runnable onManual, Runnable onReady) {
    this.onManual = onManual; this.onReady = onReady;
    if (!active) {
      // A repeat start only replaces the callbacks. wasManual is reset to false so that the
      // refresh below fires onManual if time is already manual; if time is automatic, neither
      // callback runs yet.
      active = true; wasManual = false;
      // registered is set only when registration succeeds, so stop unregisters only what was
      // actually registered.
      try { host.getContentResolver().registerContentObserver(Settings.Global.getUriFor("auto_time"), false, observer); registered = true; }
      catch (SecurityException | IllegalArgumentException ignored) { }
    }
    refresh();
  }
  private void refresh() {
    if (!active || host.isFinishing() || host.isDestroyed()) return;
    boolean manual = manual(host);
    // Changes are edge-triggered: repeated observer notifications with the same value do nothing.
    if (wasManual == manual) return;
    wasManual = manual;
    if (manual) onManual.run();
    else { dismiss(); if (onReady != null) onReady.run(); }
  }
  void stop() {
    active = false;
    if (registered) { try { host.getContentResolver().unregisterContentObserver(observer); } catch (IllegalArgumentException | SecurityException ignored) { } registered = false; }
    onReady = null; onManual = null; dismiss();
  }
  /**
   * Returns true and shows the warning when time is manual, so the caller can skip the punch.
   */
  boolean block() { if (!manual(host)) return false; show(); return true; }
  void dismiss() { Dialog dialog = warning; warning = null; if (dialog != null && dialog.isShowing()) dialog.dismiss(); }
  void show() {
    // Does nothing while stopped, while the host is closing, or while a warning is already on
    // screen.
    if (!active || host.isFinishing() || host.isDestroyed() || warning != null && warning.isShowing()) return;
    Dialog dialog = new Dialog(host);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setTitle(TITLE); dialog.setCanceledOnTouchOutside(false); dialog.setContentView(content(dialog::dismiss));
    Window window = dialog.getWindow(); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setDimAmount(.62f); window.setGravity(Gravity.CENTER);
    // The dialog copies the host's FLAG_SECURE, so it is no less protected from screenshots than
    // the screen beneath it.
    if ((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // Clears the field only if it still holds this dialog, so a newer dialog's reference is kept.
    dialog.setOnDismissListener(ignored -> { if (warning == dialog) warning = null; });
    warning = dialog;
    dialog.show();
    int screenWidth = host.getResources().getConfiguration().screenWidthDp; int width = -1;
    // Width is the screen width minus 32 dp, clamped to 1–364 dp, and passed through MobileUi.dp:
    // 400 gives 364, 360 gives 328. An unknown width (0) leaves -1, which is MATCH_PARENT.
    if (screenWidth > 0) width = new MobileUi(host).dp(Math.min(364, Math.max(1, screenWidth - 32)));
    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
  }
  private void settings() {
    // If time became automatic while the dialog was open, the dialog simply closes.
    if (!manual(host)) { dismiss(); return; }
    try { host.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS)); }
    catch (ActivityNotFoundException | SecurityException first) {
      try { host.startActivity(new Intent(Settings.ACTION_SETTINGS)); }
      catch (ActivityNotFoundException | SecurityException ignored) { }
      // The toast is shown whenever the date settings screen could not open, whether or not the
      // general settings screen opened.
      Toast.makeText(host, "Open Settings, search for Date & time and turn on automatic time.", Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Builds a white rounded scrolling card with an alert icon, title, explanation and two buttons.
   * cancel is wired to "Not now"; show passes dialog::dismiss, which also clears warning through
   * the dismiss listener.
   */
  View content(Runnable cancel) {
    EmployeeUi ui = new EmployeeUi(host); ScrollView scroll = new ScrollView(host); scroll.setBackground(ui.ui.background(Color.WHITE, 21)); scroll.setClipToOutline(true);
    LinearLayout column = ui.ui.col(); int pad = ui.narrow ? 18 : 22; ui.pad(column, pad, pad, pad, 8); scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
    LinearLayout row = ui.ui.row(); ui.tile(row, R.drawable.dtr_clock_alert, 0xffe55e16, 0xfffff0e5, 46, 26);
    TextView title = ui.text(TITLE, ui.narrow ? 18f : 20f, 0xff071e35, 3); title.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED); ui.pad(title, 13, 0, 0, 0); row.addView(title, ui.weight()); ui.block(column, row, 0);
    TextView body = ui.text("Use your phone’s network time to record attendance and client visits. Saved punches can still sync.", 14f, 0xff485e75, 0); body.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED); body.setLineSpacing(ui.dp(3f), 1); ui.block(column, body, 14);
    ui.block(column, button(ui, OPEN, true, this::settings), 20); ui.block(column, button(ui, "Not now", false, cancel), 3);
    return scroll;
  }
  private Button button(EmployeeUi ui, String label, boolean primary, Runnable action) {
    // The primary button is orange-filled, the secondary is transparent, and both keep a 48 dp
    // minimum touch height.
    Button button = new Button(host); button.setAllCaps(false); button.setText(label); button.setIncludeFontPadding(false); button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(ui.dp(48f)); button.setMinimumHeight(ui.dp(48f)); button.setTypeface(ui.font(primary ? 3 : 2)); button.setTextSize(primary ? 14.5f : 14); button.setLetterSpacing(-.01f); button.setTextColor(primary ? 0xff071e35 : 0xff526982); button.setBackground(ui.ui.background(primary ? 0xffff7029 : Color.TRANSPARENT, 12)); ui.pad(button, 9, 12, 9, 12); ui.action(button, label, action); return button;
  }
}
