/*
 * Shows a modal dialog for editing attendance reminders and the alarm sound, tied to the session
 * that was current when it opened. showDialog snapshots the stored reminders and sound settings,
 * edits a parsed copy, and writes everything back through AlarmStore only when Save is pressed.
 * One instance per activity is tracked in a weak map, so the activity's pause, resume, permission
 * and activity-result callbacks can find it. Each of those paths and every edit first checks
 * valid(), so a lock, sign-out or session change stops further editing. render() rebuilds the
 * whole view from the draft after each change.
 */
package tech.evralia.timekeeping.pilot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.time.ZoneId;
import java.util.Locale;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dialog for editing attendance reminders and their alarm sound, tied to the signed-in session. */
public final class AlarmSettingsView {
  /**
   * Public so the host activity can request with this code and then route the result through
   * onPermissionResult.
   */
  public static final int NOTIFICATION_PERMISSION_REQUEST = 5105;
  private static final int RINGTONE_REQUEST = 5106;
  private static final int NAVY = 0xff12263a, TEAL = 0xff009eaa, MUTED = 0xff65778a;
  /**
   * Index i matches bit i of a reminder's days mask (Monday is bit 0, Sunday is bit 6), and the
   * repeat picker relies on that order.
   */
  private static final String[] DAY_NAMES = {
    "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
  };
  private static final String[] DAY_SHORT = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
  /**
   * Stored kind values, in the same order as the spinner labels in edit(), so a spinner position
   * maps straight to an index here.
   */
  private static final String[] KINDS = {"in", "out", "break_out", "break_in"};
  /**
   * Weak keys and weak values, so neither a finished activity nor a dismissed view is held here;
   * entries are also removed explicitly when the dialog is dismissed.
   */
  private static final WeakHashMap<Activity, WeakReference<AlarmSettingsView>> VIEWS =
      new WeakHashMap<>();
  /**
   * Static, so a preview started by one instance can be stopped by any other; at most one preview
   * tone is referenced at a time.
   */
  private static Ringtone previewTone;

  private final Activity activity;
  private final JSONObject session;
  private final Runnable refresh;
  /**
   * JSON text of the stored reminders as loaded when the dialog opened; it is passed back on save
   * together with the edited draft.
   */
  private final String baseline;
  private final String originalSound;
  /**
   * Working copy parsed from baseline; edits change only this array until Save succeeds.
   */
  private final JSONArray draft;
  private final LinearLayout container;
  private Uri toneUri;
  /**
   * closed is set once the dialog is dismissed and never cleared; pickingSound marks an
   * outstanding ringtone-picker request so a late or duplicate result is ignored.
   */
  private boolean vibrate, expanded, closed, pickingSound;
  private AlertDialog dialog;

  private AlarmSettingsView(Activity activity, Runnable refresh) throws Exception {
    this.activity = activity;
    this.refresh = refresh;
    // Throws out of the constructor when no scope is present; showDialog turns that message into a
    // toast, so no dialog is created.
    session = SecureStore.get(activity).session();
    if (session.optString("scope").isEmpty()) {
      throw new IllegalStateException("Sign in before editing reminders.");
    }
    baseline = AlarmStore.list(activity).toString();
    draft = new JSONArray(baseline);
    JSONObject sound = AlarmStore.sound(activity);
    originalSound = sound.toString();
    toneUri = AlarmStore.soundUri(activity);
    // Vibration defaults to on when the stored sound settings have no vibrate entry.
    vibrate = sound.optBoolean("vibrate", true);
    container = column();
  }

  /**
   * Counts reminders whose enabled flag is true; entries that are not JSON objects are skipped.
   * For example, three reminders with one enabled gives "1 active reminder", and three with none
   * enabled gives "All reminders paused".
   */
  static String summary(Activity activity) {
    JSONArray alarms = AlarmStore.list(activity);
    int active = 0;
    for (int index = 0; index < alarms.length(); index++) {
      JSONObject alarm = alarms.optJSONObject(index);
      if (alarm != null && alarm.optBoolean("enabled")) {
        active++;
      }
    }
    if (alarms.length() == 0) return "No reminders";
    return active == 0
        ? "All reminders paused"
        : active + (active == 1 ? " active reminder" : " active reminders");
  }

  static void showDialog(Activity activity, Runnable refresh) {
    try {
      // A dialog already open for this activity is left as it is, so repeated taps do not stack
      // dialogs.
      if (current(activity) != null) return;
      AlarmSettingsView view = new AlarmSettingsView(activity, refresh);
      // Registered before open() so the dismiss listener and the lifecycle hooks can find this
      // instance.
      VIEWS.put(activity, new WeakReference<>(view));
      view.open();
    } catch (Exception exception) {
      Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  private void open() {
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(container);
    // Both buttons get null listeners here; the positive button's real listener is attached after
    // show() so that a failed save leaves the dialog open.
    dialog =
        new AlertDialog.Builder(activity)
            .setTitle("Attendance alarms")
            .setView(scroll)
            .setPositiveButton("Save alarms", null)
            .setNegativeButton("Cancel", null)
            .create();
    // Every kind of dismissal (save, cancel, back, or close()) ends here: the instance is marked
    // closed, any preview stops, and the activity's map entry is removed.
    dialog.setOnDismissListener(ignored -> {
      closed = true;
      pickingSound = false;
      stopSound();
      VIEWS.remove(activity);
    });
    render();
    dialog.show();
    // The dialog has its own window, so the secure flag must be set on it separately from the
    // activity; getWindow() is only used after show().
    if (AppSecurity.privateScreen(activity)) {
      dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    dialog
        .getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(
            view -> {
              // The opening snapshots of reminders and sound are passed along with the draft. If
              // this throws, its message is shown and the dialog stays open with the draft intact.
              try {
                AlarmStore.replaceSettings(
                    activity, session, baseline, originalSound, draft, toneUri, vibrate);
              } catch (Exception exception) {
                toast(message(exception));
                return;
              }
              // Dismissed once the settings are stored, before rescheduling, so a scheduling
              // failure still reports the save and does not keep the dialog up.
              dialog.dismiss();
              try {
                AlarmStore.reschedule(activity);
                toast("Alarm settings saved.");
              } catch (RuntimeException exception) {
                toast("Alarm settings saved. Reopen Settings to retry scheduling.");
              }
              // Lets the caller update its own display, for example the summary() text.
              refresh.run();
            });
  }

  private static AlarmSettingsView current(Activity activity) {
    WeakReference<AlarmSettingsView> reference = VIEWS.get(activity);
    return reference == null ? null : reference.get();
  }

  /**
   * Hides rather than dismisses, so the instance stays registered and keeps its draft for
   * resume().
   */
  static void pause(Activity activity) {
    AlarmSettingsView view = current(activity);
    if (view != null && view.dialog != null) {
      view.stopSound();
      view.dialog.hide();
    }
  }

  /**
   * Rechecks the session before showing again. If it changed or was locked while the app was in
   * the background, the dialog is dismissed and the draft is discarded.
   */
  static void resume(Activity activity) {
    AlarmSettingsView view = current(activity);
    if (view == null || view.closed) return;
    if (!view.valid()) {
      // A paused view always has its dialog, because it is only registered through showDialog,
      // which calls open().
      view.dialog.dismiss();
      return;
    }
    view.render();
    view.dialog.show();
  }

  static void close(Activity activity) {
    AlarmSettingsView view = current(activity);
    if (view != null && view.dialog != null) view.dialog.dismiss();
  }

  /**
   * Compares scope and auth_generation of the session captured at construction with the current
   * session; any difference, such as a new sign-in, makes the view invalid.
   */
  private boolean valid() {
    JSONObject current = SecureStore.get(activity).session();
    return !closed
        && !activity.isFinishing()
        && !AppSecurity.locked(activity)
        && !SecureStore.get(activity).tenantBlocked()
        && session.optString("scope").equals(current.optString("scope"))
        && session
            .optString("auth_generation")
            .equals(current.optString("auth_generation"));
  }

  /**
   * Returns true for this class's request code even when no view is open, so the caller treats the
   * result as handled; re-rendering updates the notification status lines.
   */
  public static boolean onPermissionResult(Activity activity, int requestCode) {
    if (requestCode != NOTIFICATION_PERMISSION_REQUEST) return false;
    AlarmSettingsView view = current(activity);
    if (view != null && view.valid()) view.render();
    return true;
  }

  public static boolean onActivityResult(
      Activity activity, int requestCode, int resultCode, Intent data) {
    // RINGTONE_REQUEST is consumed (true is returned) whether or not a picker request is
    // outstanding, so the caller does not process it elsewhere.
    if (requestCode != RINGTONE_REQUEST) return false;
    AlarmSettingsView view = current(activity);
    if (view != null && view.pickingSound) {
      view.pickingSound = false;
      if (resultCode == Activity.RESULT_OK && data != null) {
        Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // Only content-scheme URIs replace the current tone; any other pick leaves toneUri as it
        // was. The new tone is kept in memory until Save.
        if (picked != null && "content".equals(picked.getScheme())) view.toneUri = picked;
        if (view.valid()) view.render();
      }
      return true;
    }
    return true;
  }

  private void stopSound() {
    if (previewTone != null) {
      previewTone.stop();
      previewTone = null;
    }
  }

  private void pickSound() {
    try {
      pickingSound = true;
      // pickingSound is set first so the result can be matched in onActivityResult; the picker
      // opens with the current tone preselected and alarm sounds listed.
      activity.startActivityForResult(
          new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
              .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
              .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
              .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
              .putExtra(
                  RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
              .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, toneUri),
          RINGTONE_REQUEST);
    } catch (Exception exception) {
      // Cleared again when no picker activity could be started, so a later unrelated result is not
      // taken for a pick.
      pickingSound = false;
      toast("Your phone could not open its ringtone picker.");
    }
  }

  private void testSound() {
    try {
      // A preview already playing is stopped before a new one starts, so two previews never
      // overlap.
      if (previewTone != null) previewTone.stop();
      previewTone = RingtoneManager.getRingtone(activity, toneUri);
      if (previewTone == null) {
        throw new IllegalStateException("Choose an available phone ringtone.");
      }
      // The alarm usage makes the preview follow the alarm volume, as the toast below tells the
      // user.
      previewTone.setAudioAttributes(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
      previewTone.play();
      // The timer captures this particular tone, so when it fires 5 seconds later it cannot stop a
      // newer preview started in the meantime.
      Ringtone playing = previewTone;
      new Handler(Looper.getMainLooper()).postDelayed(playing::stop, 5000L);
      toast("Test sound · uses your phone's alarm volume.");
    } catch (Exception exception) {
      toast("Choose another ringtone and check your phone's alarm volume.");
    }
  }

  /**
   * Converts density-independent pixels to pixels, rounding to nearest; at density 2.75, dp(18) =
   * 49.5 + 0.5 = 50.
   */
  private int dp(float value) {
    return (int)
        (value * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private GradientDrawable background(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  /**
   * Adds a full-width text line with an 8dp bottom margin to parent and returns it, so callers can
   * attach click handlers.
   */
  private TextView text(
      LinearLayout parent, String value, int size, int color, boolean bold) {
    TextView text = new TextView(activity);
    text.setText(value);
    text.setTextSize(size);
    text.setTextColor(color);
    text.setLineSpacing(dp(3), 1f);
    if (bold) text.setTypeface(null, Typeface.BOLD);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(8);
    parent.addView(text, params);
    return text;
  }

  private Button button(
      LinearLayout parent, String label, boolean primary, Runnable action) {
    Button button = new Button(activity);
    button.setAllCaps(false);
    button.setText(label);
    button.setTextSize(14);
    button.setTextColor(primary ? 0xffffffff : TEAL);
    button.setBackgroundTintList(
        ColorStateList.valueOf(
            primary ? TEAL : 0xffe7f6f7));
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
    params.topMargin = dp(4);
    parent.addView(button, params);
    // The action is wrapped so callers can pass a placeholder and replace the listener later, as
    // edit() does for its time and day buttons.
    button.setOnClickListener(view -> action.run());
    return button;
  }

  private void render() {
    if (activity.isFinishing()) return;
    // Everything is rebuilt from the draft and current flags, so any state change is shown by
    // calling render() again.
    container.removeAllViews();
    container.setPadding(dp(18), dp(10), dp(18), dp(12));
    text(
        container,
        "Phone time · " + ZoneId.systemDefault().getId().replace('_', ' '),
        13,
        MUTED,
        false);
    try {
      if (draft.length() == 0) {
        text(container, "Add a reminder for Time In, Time Out or a lunch break.", 14, MUTED, false);
      }
      for (int index = 0; index < draft.length(); index++) {
        reminder(draft.getJSONObject(index));
      }
      // Disabled at the reminder limit; the editor's save path checks the limit again.
      button(container, "+  Add alarm", false, () -> edit(null))
          .setEnabled(draft.length() < AlarmStore.MAX_REMINDERS);
      button(
          container,
          expanded ? "Hide sound & notifications" : "Sound & notifications",
          false,
          () -> {
            expanded = !expanded;
            render();
          });
      // With the sound section collapsed, rendering ends after the toggle button.
      if (!expanded) return;
      // A null ringtone, for example for a URI that no longer resolves, is shown as "Default".
      Ringtone ringtone = RingtoneManager.getRingtone(activity, toneUri);
      text(
          container,
          "Ringtone · " + (ringtone == null ? "Default" : ringtone.getTitle(activity)),
          14,
          NAVY,
          true);
      button(container, "Choose ringtone", false, this::pickSound);
      button(container, "Test sound (5 seconds)", false, this::testSound);
      Switch vibration = new Switch(activity);
      vibration.setText("Vibrate with alarm");
      vibration.setChecked(vibrate);
      container.addView(vibration);
      // Only updates the in-memory flag; it is stored with the rest on Save.
      vibration.setOnCheckedChangeListener((buttonView, checked) -> vibrate = checked);
      // Read anew on each render, so returning from the permission prompt or system settings
      // updates these lines.
      boolean accepted = AlarmStore.notificationsAllowed(activity);
      text(
          container,
          accepted ? "Notifications enabled" : "Notifications are off",
          14,
          accepted ? TEAL : 0xff996514,
          true);
      button(
          container,
          accepted ? "Notification settings" : "Allow notifications",
          false,
          this::notificationSettings);
      boolean precise = AlarmStore.preciseTimingAllowed(activity);
      text(
          container,
          precise
              ? "Precise reminder timing enabled"
              : "Timing: may be delayed by Android",
          12,
          MUTED,
          false);
      if (!precise) {
        button(
            container,
            "Allow precise reminder timing",
            false,
            () -> {
              try {
                activity.startActivity(
                    new Intent(
                        android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName())));
              } catch (Exception exception) {
                toast(
                    "Open Android Settings > Apps > InNOutCam > Alarms & reminders.");
              }
            });
      }
      text(
          container,
          "Reminders only. They never create an IN or OUT. Keep notifications enabled; silent mode, battery restrictions or force-stopping the app can affect delivery.",
          12,
          MUTED,
          false);
    } catch (Exception exception) {
      text(container, message(exception), 14, 0xffa13c36, false);
    }
  }

  private void notificationSettings() {
    // Ask once via the system prompt; afterwards only when Android still offers a rationale.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        && (!activity.getPreferences(Activity.MODE_PRIVATE)
                .getBoolean("notification_permission_requested", false)
            || activity.shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS))) {
      // The flag is written before the prompt appears, so the next tap opens system settings
      // unless Android still offers a rationale.
      activity.getPreferences(Activity.MODE_PRIVATE)
          .edit()
          .putBoolean("notification_permission_requested", true)
          .apply();
      activity.requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS},
          NOTIFICATION_PERMISSION_REQUEST);
      return;
    }
    try {
      activity.startActivity(
          new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
              .putExtra(
                  android.provider.Settings.EXTRA_APP_PACKAGE,
                  activity.getPackageName())
              .putExtra(
                  android.provider.Settings.EXTRA_CHANNEL_ID, AlarmStore.channel(activity)));
    } catch (Exception exception) {
      // Falls back to the app's details screen when the channel settings screen cannot be opened.
      activity.startActivity(
          new Intent(
              android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + activity.getPackageName())));
    }
  }

  /**
   * Builds one card for a reminder. The alarm object is the draft's own element, so the switch
   * below changes the draft in place.
   */
  private void reminder(JSONObject alarm) {
    LinearLayout card = new LinearLayout(activity);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPadding(dp(12), dp(12), dp(10), dp(12));
    card.setBackground(background(0xfff3f8fa, 12));
    LinearLayout.LayoutParams cardParams =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    cardParams.bottomMargin = dp(10);
    container.addView(card, cardParams);
    LinearLayout details = column();
    card.addView(
        details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    text(details, time(alarm.optInt("hour"), alarm.optInt("minute")), 26, NAVY, true);
    String label = alarm.optString("label", "").trim();
    text(
        details,
        AlarmSchedule.kindLabel(alarm.optString("kind"))
            + (label.isEmpty() ? "" : " · " + label),
        14,
        NAVY,
        true);
    text(details, days(alarm.optInt("days")), 12, MUTED, false);
    TextView edit = text(details, "Edit reminder", 12, TEAL, true);
    edit.setPadding(0, dp(5), 0, dp(5));
    // Passes the draft object itself; edit() reads its fields and finds it again by id when saving
    // or deleting.
    edit.setOnClickListener(view -> edit(alarm));
    Switch enabled = new Switch(activity);
    enabled.setChecked(alarm.optBoolean("enabled"));
    enabled.setContentDescription(
        "Enable "
            + AlarmSchedule.kindLabel(alarm.optString("kind"))
            + " reminder at "
            + time(alarm.optInt("hour"), alarm.optInt("minute")));
    enabled.setThumbTintList(
        new ColorStateList(
            new int[][] {
              new int[] {android.R.attr.state_checked},
              new int[] {}
            },
            new int[] {TEAL, 0xffaab6c2}));
    card.addView(enabled, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    enabled.setOnCheckedChangeListener(
        (buttonView, checked) -> {
          try {
            alarm.put("enabled", checked);
          } catch (Exception exception) {
            toast(message(exception));
          }
        });
  }

  /**
   * Linear search by id; returns -1 when no entry matches, for example after the reminder was
   * deleted.
   */
  private int draftIndex(String id) {
    for (int index = 0; index < draft.length(); index++) {
      JSONObject candidate = draft.optJSONObject(index);
      if (candidate != null && id.equals(candidate.optString("id"))) return index;
    }
    return -1;
  }

  private void edit(JSONObject original) {
    if (!valid()) {
      toast("Sign in before editing reminders.");
      return;
    }
    // One-element arrays let the picker callbacks below change these values from inside lambdas. A
    // new reminder starts at 7:45 AM on mask 31, which is Monday to Friday.
    int[] hour = {original == null ? 7 : original.optInt("hour")};
    int[] minute = {original == null ? 45 : original.optInt("minute")};
    int[] days = {original == null ? 31 : original.optInt("days", 31)};
    ScrollView scroll = new ScrollView(activity);
    LinearLayout content = column();
    content.setPadding(dp(20), dp(12), dp(20), dp(8));
    scroll.addView(content);
    text(content, "Remind me to", 13, MUTED, true);
    Spinner kindSpinner = new Spinner(activity);
    String[] labels = {"Time In", "Time Out", "Lunch Out", "Lunch In"};
    kindSpinner.setAdapter(
        new ArrayAdapter<>(
            activity, android.R.layout.simple_spinner_dropdown_item, labels));
    if (original != null) {
      // When the stored kind is not in KINDS, the spinner stays at position 0 and saving stores it
      // as "in".
      for (int index = 0; index < KINDS.length; index++) {
        if (KINDS[index].equals(original.optString("kind"))) kindSpinner.setSelection(index);
      }
    }
    content.addView(kindSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    Button timeButton = button(content, time(hour[0], minute[0]), false, () -> {});
    timeButton.setOnClickListener(
        view -> new TimePickerDialog(
                activity,
                (picker, selectedHour, selectedMinute) -> {
                  hour[0] = selectedHour;
                  minute[0] = selectedMinute;
                  timeButton.setText(time(selectedHour, selectedMinute));
                },
                hour[0],
                minute[0],
                false)
            .show());
    text(content, "Repeat", 13, MUTED, true);
    Button dayButton = button(content, days(days[0]), false, () -> {});
    dayButton.setOnClickListener(
        view -> {
          boolean[] selected = new boolean[7];
          // Expands the mask into one checkbox per weekday; for example, mask 31 checks Monday to
          // Friday.
          for (int index = 0; index < 7; index++) selected[index] = (days[0] & (1 << index)) != 0;
          AlertDialog picker =
              new AlertDialog.Builder(activity)
                  .setTitle("Repeat days")
                  .setMultiChoiceItems(DAY_NAMES, selected, (choice, index, checked) -> selected[index] = checked)
                  .setPositiveButton("Done", null)
                  .setNegativeButton("Cancel", null)
                  .create();
          // The Done listener is replaced after show so the picker stays open when no day is
          // checked; Cancel leaves days[0] unchanged.
          picker.setOnShowListener(
              ignored ->
                  picker
                      .getButton(AlertDialog.BUTTON_POSITIVE)
                      .setOnClickListener(
                          clicked -> {
                            int selectedDays = 0;
                            for (int index = 0; index < 7; index++) {
                              // Packs the checkboxes back into the mask; Monday and Wednesday give
                              // 1 | 4 = 5.
                              if (selected[index]) selectedDays |= 1 << index;
                            }
                            if (selectedDays == 0) {
                              toast("Choose at least one repeat day.");
                              return;
                            }
                            days[0] = selectedDays;
                            dayButton.setText(days(selectedDays));
                            picker.dismiss();
                          }));
          picker.show();
        });
    text(content, "Label (optional)", 13, MUTED, true);
    EditText labelInput = new EditText(activity);
    labelInput.setSingleLine();
    labelInput.setTextSize(15);
    labelInput.setHint("e.g. Morning shift");
    // Caps the label at 40 characters as it is typed.
    labelInput.setFilters(
        new InputFilter[] {
          new InputFilter.LengthFilter(40)
        });
    if (original != null) labelInput.setText(original.optString("label", ""));
    content.addView(labelInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    text(content, "Uses your phone's local time. This alarm is a reminder, not an attendance record.", 12, MUTED, false);
    AlertDialog.Builder builder =
        new AlertDialog.Builder(activity)
            .setTitle(original == null ? "Add Alarm" : "Edit Alarm")
            .setView(scroll)
            .setPositiveButton(original == null ? "Add to list" : "Update reminder", null)
            .setNegativeButton("Cancel", null);
    if (original != null) {
      builder.setNeutralButton(
          "Delete",
          (ignored, choice) ->
              new AlertDialog.Builder(activity)
                  .setTitle("Delete this reminder?")
                  .setMessage("Your attendance records will remain unchanged.")
                  .setPositiveButton(
                      "Delete",
                      (confirmed, which) -> {
                        try {
                          // Rechecked because the session may have changed while the confirmation
                          // was open. The entry is found by id because editing puts a new object
                          // in the draft, and the removal only lasts once Save is pressed.
                          if (valid()) {
                            int index = draftIndex(original.getString("id"));
                            if (index >= 0) draft.remove(index);
                            render();
                          }
                        } catch (Exception exception) {
                          toast(message(exception));
                        }
                      })
                  .setNegativeButton("Cancel", null)
                  .show());
    }
    AlertDialog editor = builder.create();
    // As in the main dialog, the positive listener is attached after show so that a failed save
    // keeps the editor open.
    editor.setOnShowListener(
        ignored ->
            editor
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    view -> {
                      try {
                        // Existing reminders keep their id and enabled state; new ones get a
                        // random UUID and start enabled.
                        JSONObject alarm =
                            new JSONObject()
                                .put(
                                    "id",
                                    original == null
                                        ? UUID.randomUUID().toString()
                                        : original.getString("id"))
                                .put("hour", hour[0])
                                .put("minute", minute[0])
                                .put("days", days[0])
                                .put("kind", KINDS[kindSpinner.getSelectedItemPosition()])
                                .put("label", labelInput.getText().toString())
                                .put("enabled", original == null || original.optBoolean("enabled"));
                        // The alarm is built first, but an invalid session closes the editor
                        // without changing the draft.
                        if (!valid()) {
                          editor.dismiss();
                          return;
                        }
                        if (original == null) {
                          if (draft.length() >= AlarmStore.MAX_REMINDERS) {
                            throw new IllegalStateException(
                                "You can save up to 20 reminders.");
                          }
                          draft.put(alarm);
                        } else {
                          // Looked up by id at save time, so an update fails cleanly if the
                          // reminder was deleted meanwhile.
                          int index = draftIndex(alarm.getString("id"));
                          if (index < 0) {
                            throw new IllegalStateException("This reminder was removed.");
                          }
                          // Replaces the entry at the same position, so list order is kept.
                          draft.put(index, alarm);
                        }
                        editor.dismiss();
                        render();
                      } catch (Exception exception) {
                        toast(message(exception));
                      }
                    }));
    editor.show();
  }

  /**
   * Formats a 24-hour time as 12-hour: (0, 5) gives "12:05 AM", (12, 0) gives "12:00 PM", and (13,
   * 30) gives "1:30 PM".
   */
  private String time(int hour, int minute) {
    return String.format(
        Locale.ENGLISH,
        "%d:%02d %s",
        hour % 12 == 0 ? 12 : hour % 12,
        minute,
        hour < 12 ? "AM" : "PM");
  }

  private String days(int mask) {
    // 127 sets all seven bits, 31 is bits 0 to 4 (Monday to Friday), and 96 is bits 5 and 6
    // (Saturday and Sunday).
    if (mask == 127) return "Every day";
    if (mask == 31) return "Mon – Fri";
    if (mask == 96) return "Sat – Sun";
    // Other masks list their days in week order; mask 5 gives "Mon · Wed", and mask 0 gives
    // "Choose days".
    StringBuilder value = new StringBuilder();
    for (int index = 0; index < 7; index++) {
      if ((mask & (1 << index)) != 0) {
        if (value.length() > 0) value.append(" · ");
        value.append(DAY_SHORT[index]);
      }
    }
    return value.length() == 0 ? "Choose days" : value.toString();
  }

  /**
   * Exceptions without a message get a generic fallback, so toasts are never blank.
   */
  private String message(Exception exception) {
    return exception.getMessage() == null
        ? "Please reopen Settings and try again."
        : exception.getMessage();
  }

  private void toast(String value) {
    Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
  }
}
