/*
 * Builds and runs the employee request, profile and password screens. Each request form is kept as
 * a draft in the secure store, saved separately for each account scope and request kind. The
 * render methods `requests` and `profile` first call `bind` to catch up with the session's scope.
 * They then read cached server data and the draft fields and build views through `EmployeeUi`.
 * User edits go through `changed`, which gives the draft a new UUID and saves it, and attachments
 * are split into chunk records inside a database transaction. Network calls and file reads run on
 * one background executor and post their results back to the main thread, where `valid` checks the
 * owning scope again before any state is touched.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the screen and draft state for one activity. Background work goes through `worker`, and
 * each result posted back through `main` checks the captured scope, `closed` and the activity
 * state before it is applied. `PICK_FORM` and `SCAN_FORM` are the request codes that
 * `onActivityResult` matches to route picker and scanner results.
 */
final class EmployeePanels {
    static final int PICK_FORM = 71;
  static final int SCAN_FORM = 77;
  /**
   * Byte cap for one signed form: 5 × 1024 × 1024 = 5,242,880 bytes. It bounds picked files and
   * scans, and it sets the largest Base64 length that `restoreDraft` accepts.
   */
  private static final int LIMIT = 5 * 1024 * 1024;

  private final Activity activity;
  private final SecureStore store;
  private final Runnable redraw;
  private final MobileUi ui;
  private EmployeeUi visual;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single-thread executor, so refreshes, submissions, file reads and password updates run one
   * at a time, in the order they were queued.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  /**
   * The account scope the cached state belongs to. It stays empty until `bind` copies it from the
   * session, and while it is empty `saveDraftStrict` writes nothing.
   */
  private String scope = "";
  private boolean loading;
  private boolean submitting;
  private boolean reading;
  /**
   * Set by `close`. Once it is true, `valid` and `show` refuse to act, so callbacks still queued
   * on `main` become no-ops.
   */
  private boolean closed;
  private AlertDialog passwordDialog;
  /**
   * Wall-clock milliseconds of the last successful requests refresh for this scope. A value of 0
   * forces the next automatic load and shows the connect hint in `profile`.
   */
  private long lastLoaded;

  private String kind = "overtime";
  private String dateFrom = today();
  private String dateTo = today();
  private String reason = "";
  private String leaveType = "SIL";
  private String dayPart = "full";
  private boolean paid = true;
  private final List<RequestSchedule> schedules = new ArrayList<>();
  private String attachmentName = "";
  private String attachmentBase64 = "";
  private int attachmentBytes;
  /**
   * Identifies the current draft. `changed` replaces it on every edit, so a UUID captured earlier
   * by an edit sheet, a scan or the picker stops matching once the draft changes. An unconfirmed
   * submission keeps it, so a retry sends the same value.
   */
  private String requestUuid = UUID.randomUUID().toString();
  private String draftError = "";
  /**
   * True after `restoreDraft` failed. It locks editing and submitting and makes `saveDraftStrict`
   * throw, so the stored draft that could not be read is never overwritten by this screen.
   */
  private boolean draftUnreadable;
  /**
   * Set just before a submission is sent. It is cleared on success, or on a failure that
   * `canEditAfterFailure` allows to unlock. While it is set, `editingLocked` holds, so a retry
   * resends the same content.
   */
  private boolean awaitingConfirmation;
  /**
   * How many recent requests are shown. Each "Show more" tap raises it by 30, up to 100, and a
   * scope change resets it to 30.
   */
  private int historyLimit = 30;
  private boolean personalOpen = true;
  private boolean employmentOpen = true;
  private boolean emergencyOpen;
  private boolean passwordBusy;
  /**
   * Screen width, height and font scale that the current `visual` was built for. `design` compares
   * them with the live configuration to decide whether to rebuild.
   */
  private int visualWidth;
  private int visualHeight;
  private float visualScale;

  EmployeePanels(Activity activity, SecureStore store, Runnable redraw) {
    this.activity = activity;
    this.store = store;
    this.redraw = redraw;
    this.ui = new MobileUi(activity);
  }

  /**
   * Uses the Asia/Manila zone rather than the device zone, so default leave and schedule dates
   * follow that calendar wherever the phone is set.
   */
  private static String today() {
    return LocalDate.now(ZoneId.of("Asia/Manila")).toString();
  }

  /**
   * Returns the nested object, or a new empty one when the key is missing or not an object.
   * Callers can chain `opt` reads without null checks, but writes to the fallback never reach
   * `source`.
   */
  private static JSONObject obj(JSONObject source, String key) {
    JSONObject value = source.optJSONObject(key);
    return value == null ? new JSONObject() : value;
  }

  /**
   * Guards asynchronous results. It returns true only while this object is open, the activity is
   * not finishing, and the session scope still equals the scope captured when the work started.
   * For example, a refresh started under one account that finishes after a switch to another
   * account is discarded.
   */
  private boolean valid(String expected) {
    return !closed && !activity.isFinishing()
        && expected.equals(store.session().optString("scope", ""));
  }

  /**
   * Any in-flight submission, file read, unconfirmed submission or unreadable draft freezes the
   * form, so the draft cannot change while its content is pending or under recovery.
   */
  private boolean editingLocked() {
    return submitting || reading || awaitingConfirmation || draftUnreadable;
  }

  /**
   * The kind is part of the key, so each account keeps one draft for each of the three request
   * kinds, and `switchKind` simply moves to another key.
   */
  private String draftKey() {
    return "request-draft:" + scope + ":" + kind;
  }

  /**
   * The attachment metadata lives here, and its chunks live under this key plus `:ref:index`. The
   * attachment is therefore per scope and kind, like the draft.
   */
  private String fileKey() {
    return "request-file:" + scope + ":" + kind;
  }

  /**
   * Called before every render and action to catch up with the session. On a scope change it
   * dismisses any open sheet, resets the per-account view state and loads that scope's last
   * selected kind. An unknown kind falls back to "overtime". It then restores the matching draft.
   */
  private void bind() {
    String current = store.session().optString("scope", "");
    if (!scope.equals(current)) {
      dismissSheet();
      scope = current;
      lastLoaded = 0;
      personalOpen = true;
      employmentOpen = true;
      emergencyOpen = false;
      historyLimit = 30;
      kind = store.value("request-selection:" + scope).optString("kind", "overtime");
      if (!Arrays.asList("overtime", "leave", "attendance_form").contains(kind)) kind = "overtime";
      restoreDraft();
    }
    // A leave draft whose module has been turned off falls back to overtime. This is skipped
    // during a submission, where `requests` shows a refreshing placeholder instead, so the pending
    // submission's kind stays in place.
    if ("leave".equals(kind) && !submitting && !leaveEnabled()) {
      kind = "overtime";
      restoreDraft();
    }
  }

  /**
   * Decides whether the leave module is on, using the session profile's company flag and the two
   * cached server responses.
   */
  private boolean leaveEnabled() {
    JSONObject profile = obj(store.session(), "profile");
    JSONObject company = obj(profile, "company");
    JSONObject requests = store.value("requests:" + scope);
    JSONObject personal = store.value("personal:" + scope);

    boolean result = company.optBoolean("leave_monitoring_enabled", true);
    // The company flag defaults to true. Its generation is the profile's `_anchor_wall` when the
    // flag is present. Otherwise the generation is -1, so any cached response that carries the
    // flag overrides it, even one with no check time.
    long generation = company.has("leave_monitoring_enabled") ? profile.optLong("_anchor_wall", 0L) : -1L;

    // The most recently checked module setting wins over the company default.
    for (JSONObject source : new JSONObject[] {personal, requests}) {
      // Example: company true at generation 1000, profile cache false checked at 2000, requests
      // cache true checked at 1500. The profile cache wins at 2000, the requests cache is older
      // and is skipped, and the result is false. On equal check times the requests cache wins,
      // because it is visited last and the comparison is `>=`.
      long sourceGeneration = source.optLong("_module_checked_at", 0L);
      if (source.has("leave_monitoring_enabled") && sourceGeneration >= generation) {
        result = source.optBoolean("leave_monitoring_enabled");
        generation = sourceGeneration;
      }
    }
    return result;
  }

  /**
   * While leave is enabled, the cached list is returned as stored. Otherwise a filtered copy
   * without leave entries is returned, so the history hides leave once the module is off. Null
   * entries are dropped only in the filtered path.
   */
  private JSONArray visibleRequests() {
    JSONArray source = store.value("requests:" + scope).optJSONArray("requests");
    if (source == null) return new JSONArray();
    if (leaveEnabled()) return source;

    JSONArray filtered = new JSONArray();
    for (int index = 0; index < source.length(); index++) {
      JSONObject value = source.optJSONObject(index);
      if (value != null && !"leave".equals(value.optString("kind"))) filtered.put(value);
    }
    return filtered;
  }

  /**
   * The leave policy data is derived from the cached requests and profile responses, so it
   * reflects the last successful refresh, not live server state.
   */
  private JSONObject leaveSnapshot() {
    return EmployeeLeavePolicy.snapshot(store.value("requests:" + scope), store.value("personal:" + scope));
  }

  private boolean canSubmitLeave() {
    return EmployeeLeavePolicy.canSubmit(leaveEnabled(), leaveSnapshot(), leaveType, awaitingConfirmation);
  }

  /**
   * Runs after every user edit. The new UUID marks the draft as a different request, so stale edit
   * sheets, scans and picker results no longer match it. The draft is then saved.
   */
  private void changed() {
    requestUuid = UUID.randomUUID().toString();
    saveDraft();
  }

  /**
   * Saving is best-effort here. A failure only sets `draftError`, which `requests` shows as a
   * note, and the in-memory fields keep the user's input.
   */
  private void saveDraft() {
    try {
      saveDraftStrict();
      draftError = "";
    } catch (Exception error) {
      draftError = "Draft could not be saved securely. Keep this screen open and retry.";
    }
  }

  /**
   * Saves the draft fields and records the current kind as the scope's selection. Attachment data
   * is not part of this record; it is stored under `fileKey`. Throws for a draft that failed to
   * load, so the unreadable record stays in place for recovery.
   */
  private void saveDraftStrict() throws Exception {
    if (scope.isEmpty()) return;
    if (draftUnreadable) throw new IllegalStateException("Saved draft needs recovery.");
    JSONObject draft =
        new JSONObject()
            .put("uuid", requestUuid)
            .put("reason", reason)
            .put("date_from", dateFrom)
            .put("date_to", dateTo)
            .put("leave_type", leaveType)
            .put("day_part", dayPart)
            .put("paid", paid)
            .put("awaiting_confirmation", awaitingConfirmation)
            .put("schedules", draftSchedules());
    store.put(draftKey(), draft);
    store.put("request-selection:" + scope, new JSONObject().put("kind", kind));
  }

  /**
   * Converts the in-memory schedules to the same field names that `restoreDraft` reads back,
   * including `next_day` and `include_times`.
   */
  private JSONArray draftSchedules() throws Exception {
    JSONArray array = new JSONArray();
    for (RequestSchedule schedule : schedules) {
      array.put(
          new JSONObject()
              .put("date", schedule.date)
              .put("start", schedule.start)
              .put("end", schedule.end)
              .put("type", schedule.type)
              .put("purpose", schedule.purpose)
              .put("next_day", schedule.nextDay)
              .put("include_times", schedule.includeTimes));
    }
    return array;
  }

  /**
   * Loads the current scope and kind's draft into the fields. Attachment, error and lock state are
   * cleared first, so nothing carries over from the previous kind. Missing keys fall back to
   * defaults: today, SIL, full day, paid. A missing `date_to` copies `date_from`. Any exception
   * empties the schedules and marks the draft unreadable, which locks the form.
   */
  private void restoreDraft() {
    schedules.clear();
    attachmentName = "";
    attachmentBase64 = "";
    attachmentBytes = 0;
    draftError = "";
    draftUnreadable = false;
    awaitingConfirmation = false;
    try {
      JSONObject draft = store.value(draftKey());
      // A draft without a stored UUID gets a fresh random one, so a first-time form still has an
      // identifier to compare and submit.
      requestUuid = draft.optString("uuid", UUID.randomUUID().toString());
      reason = draft.optString("reason", "");
      dateFrom = draft.optString("date_from", today());
      dateTo = draft.optString("date_to", dateFrom);
      leaveType = draft.optString("leave_type", "SIL");
      dayPart = draft.optString("day_part", "full");
      paid = draft.optBoolean("paid", true);
      awaitingConfirmation = draft.optBoolean("awaiting_confirmation", false);
      JSONArray values = draft.optJSONArray("schedules");
      if (values != null) {
        // At most `RequestSchedule.MAX` entries are loaded. `getString` throws when date, start,
        // end or type is missing, which sends the whole restore to the failure path rather than
        // keeping a partial schedule.
        for (int index = 0; index < Math.min(values.length(), RequestSchedule.MAX); index++) {
          JSONObject value = values.getJSONObject(index);
          RequestSchedule schedule =
              new RequestSchedule(
                  value.getString("date"), value.getString("start"), value.getString("end"), value.getString("type"));
          schedule.purpose = value.optString("purpose", "reported");
          schedule.nextDay = value.optBoolean("next_day");
          schedule.includeTimes = value.optBoolean("include_times", true);
          schedules.add(schedule);
        }
      }
      JSONObject file = store.value(fileKey());
      attachmentName = file.optString("name", "");
      attachmentBytes = file.optInt("bytes", 0);
      // An attachment name means metadata exists, so the Base64 text is rebuilt by concatenating
      // the chunk records in index order. The 1 to 32 bound matches the cap that
      // `removeAttachmentChunks` uses.
      if (!attachmentName.isEmpty()) {
        StringBuilder data = new StringBuilder();
        int chunks = file.getInt("chunks");
        if (chunks < 1 || chunks > 32) throw new IllegalStateException("Invalid attachment parts.");
        for (int index = 0; index < chunks; index++) {
          data.append(
              store
                  .value(fileKey() + ":" + file.getString("ref") + ":" + index)
                  .getString("data"));
        }
        attachmentBase64 = data.toString();

        // The longest Base64 text that `LIMIT` bytes can produce: (int)(5,242,880 / 3) =
        // 1,747,626, plus 1 gives 1,747,627 groups of 4, which is 6,990,508 characters. Longer
        // text cannot come from an accepted file, so the draft is treated as unreadable.
        if (attachmentBase64.length() > ((int) (LIMIT / 3d) + 1) * 4) throw new IllegalStateException("Invalid attachment size.");
      }
    } catch (Exception error) {
      schedules.clear();
      draftUnreadable = true;
      draftError = "Some saved draft details could not be opened. Contact HR before clearing app data.";
    }
  }

  /**
   * Persists first and updates the fields only after the write returns, so a failed save leaves
   * the in-memory attachment unchanged. Locking on `store` orders this against `acceptScan`, which
   * locks the same object.
   */
  private void storeAttachment(String name, String base64, int bytes) throws Exception {
    synchronized (store) {
      writeAttachment(store, fileKey(), name, base64, bytes);
    }
    attachmentName = name;
    attachmentBase64 = base64;
    attachmentBytes = bytes;
  }

  /**
   * Writes the new chunks under a fresh random reference, then points the metadata record at them,
   * then deletes the chunks of the previous reference, all inside one transaction. Old and new
   * chunks never share a name, so the previous set can be deleted without touching the new one.
   */
  private static void writeAttachment(SecureStore store, String key, String name, String base64, int bytes) throws Exception {
    SQLiteDatabase database = store.getWritableDatabase();
    database.beginTransaction();
    try {
      JSONObject previous = store.value(key);
      String reference = UUID.randomUUID().toString();
      int size = 262144;
      // Ceiling division into 262,144-character chunks. Example: 600,000 characters gives (600,000
      // + 262,143) / 262,144 = 3 chunks, covering 0–262,144, 262,144–524,288 and 524,288–600,000.
      // The longest accepted attachment, 6,990,508 characters, needs 27 chunks, which is within
      // the 32 that `restoreDraft` accepts.
      int chunks = (base64.length() + size - 1) / size;
      for (int index = 0; index < chunks; index++) {
        int start = index * size;
        int end = Math.min(base64.length(), start + size);
        store.put(key + ":" + reference + ":" + index, new JSONObject().put("data", base64.substring(start, end)));
      }
      store.put(
          key,
          new JSONObject()
              .put("ref", reference)
              .put("chunks", chunks)
              .put("name", name)
              .put("bytes", bytes));
      // `previous` was read before the new metadata was written, so it still names the old
      // reference whose chunks are now orphaned.
      removeAttachmentChunks(store, key, previous);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Deletes the chunk records that a metadata record points to. A record without a reference,
   * meaning nothing is attached, deletes nothing, and at most 32 indexes are tried.
   */
  private static void removeAttachmentChunks(SecureStore store, String key, JSONObject file) {
    String reference = file.optString("ref", "");
    if (!reference.isEmpty()) {
      for (int index = 0; index < Math.min(32, file.optInt("chunks", 0)); index++) {
        store.remove(key + ":" + reference + ":" + index);
      }
    }
  }

  private void clearAttachment() {
    // The metadata is read before it is removed, because it holds the reference and chunk count
    // needed to find the chunk records.
    JSONObject current = store.value(fileKey());
    store.remove(fileKey());
    removeAttachmentChunks(store, fileKey(), current);
    attachmentName = "";
    attachmentBase64 = "";
    attachmentBytes = 0;
  }

  /**
   * After a confirmed submission, removes the attachment and resets the reason, schedules and
   * UUID, then saves the now-empty draft. Dates, leave type, day part and paid are kept. The
   * transaction is marked successful only after `saveDraftStrict` returns. If that throws, the
   * transaction ends unmarked and the caller reloads the draft from the store.
   */
  private void finishSubmittedDraft() throws Exception {
    synchronized (store) {
      SQLiteDatabase database = store.getWritableDatabase();
      database.beginTransaction();
      try {
        clearAttachment();
        awaitingConfirmation = false;
        reason = "";
        schedules.clear();
        requestUuid = UUID.randomUUID().toString();
        saveDraftStrict();
        database.setTransactionSuccessful();
        draftError = "";
      } finally {
        database.endTransaction();
      }
    }
  }

  /**
   * Any open sheet is dismissed first, and leave is refused while its module is off. The outgoing
   * kind's draft is saved, the incoming kind's draft is loaded, and the draft is saved again so
   * the scope's selection records the new kind.
   */
  private void switchKind(String value) {
    dismissSheet();
    if ("leave".equals(value) && !leaveEnabled()) return;
    saveDraft();
    kind = value;
    restoreDraft();
    saveDraft();
    redraw.run();
  }

  /**
   * Refreshes the profile, then the requests, on `worker`. Automatic calls within 60,000 ms of the
   * last success return early; manual calls are skipped only while a load is already running.
   * Example: an automatic call 45 s after a success is skipped, and one at 61 s runs.
   */
  void load(boolean manual) {
    bind();
    if (loading || (!manual && System.currentTimeMillis() - lastLoaded < 60000)) return;
    loading = true;
    // Scope and session are captured now, so both calls use this account's credentials and results
    // are filed under it even if the session changes while they run.
    String owner = scope;
    JSONObject session = store.session();
    worker.execute(
        () -> {
          String error = "";
          try {
            JSONObject personal = ApiClient.request(session, "/mobile/v1/profile", null);
            // Each response is stamped with `_module_checked_at`, the time `leaveEnabled` compares
            // against the company flag. The write is skipped once the captured scope is no longer
            // current.
            if (valid(owner)) store.put("personal:" + owner, personal.put("_module_checked_at", System.currentTimeMillis()));
            JSONObject requests = ApiClient.request(session, "/mobile/v1/requests", null);
            if (valid(owner)) {
              store.put("requests:" + owner, requests.put("_module_checked_at", System.currentTimeMillis()));
              // Only a successful requests call moves `lastLoaded` forward. A profile success
              // followed by a requests failure still leaves the throttle open for the next
              // automatic call.
              lastLoaded = System.currentTimeMillis();
            }
          } catch (Exception e) {
            error = readableError(e);
          }
          String message = error;
          main.post(
              () -> {
                loading = false;
                if (valid(owner)) {
                  // Errors are shown only for manual refreshes. Automatic loads fail silently and
                  // just redraw.
                  if (manual && !message.isEmpty()) show("Could not refresh", message);
                  redraw.run();
                }
              });
        });
  }

  /**
   * Jumps to the attendance-form kind. If the draft is editable and has no schedules, it seeds one
   * explanation entry for today.
   */
  void openCorrection() {
    bind();
    if (!"attendance_form".equals(kind)) switchKind("attendance_form");
    if (!editingLocked() && schedules.isEmpty()) {
      RequestSchedule schedule = new RequestSchedule(today(), "08:00", "17:00", "explanation");
      // The seeded entry starts with working hours switched off. The 08:00 and 17:00 values are
      // only defaults kept on the schedule until the user turns hours on.
      schedule.includeTimes = false;
      schedules.add(schedule);
      // Seeding counts as an edit, so the draft gets a new UUID and is saved with the new entry.
      changed();
    }
  }

  /**
   * Reuses one `EmployeeUi` until the screen width, height or font scale changes. It is then
   * rebuilt through `leavePage`, so any sheet from the old instance is dismissed first.
   */
  EmployeeUi design() {
    Configuration configuration = activity.getResources().getConfiguration();
    if (visual == null || configuration.screenWidthDp != visualWidth || configuration.screenHeightDp != visualHeight
        || configuration.fontScale != visualScale) {
      leavePage();
      visualWidth = configuration.screenWidthDp;
      visualHeight = configuration.screenHeightDp;
      visualScale = configuration.fontScale;
      visual = new EmployeeUi(activity);
    }
    return visual;
  }

  /**
   * Dropping `visual` makes the next `design` call build a fresh instance. `connection` and `gps`
   * become no-ops until then.
   */
  void leavePage() {
    dismissSheet();
    visual = null;
  }

  void dismissSheet() {
    if (visual != null) visual.dismiss();
  }

  void connection(boolean reachable, boolean metered) {
    if (visual != null) visual.setConnection(reachable, metered);
  }

  void gps(GpsSignalQuality.Grade grade) {
    if (visual != null) visual.setGps(grade);
  }

  boolean loading() {
    return loading;
  }

  /**
   * A manual refresh that also redraws at once, so the header can show loading. It does nothing
   * while a load is running.
   */
  void refresh() {
    if (!loading) {
      load(true);
      redraw.run();
    }
  }

  /**
   * Renders the request kind tabs, the form for the current kind, the reason field, the attachment
   * row, status notes, the submit button and the recent history into `root`. Views are rebuilt
   * from the fields on each render, so state changes only show after `redraw`.
   */
  void requests(LinearLayout root) {
        bind();
        EmployeeUi design = design();
        boolean leaveKind = "leave".equals(kind);
        boolean overtimeKind = "overtime".equals(kind);
        boolean leaveEnabled = leaveEnabled();
        // During a leave submission whose module has just turned off, a placeholder is shown
        // instead of a form whose kind `bind` has kept as leave.
        if (submitting && leaveKind && !leaveEnabled) {
            design.para(design.card(root, 0), "Refreshing your available requests…", 12);
            return;
        }

        LinearLayout tabs = design.card(root, 0);
        LinearLayout row = ui.row();
        int tabPadding = design.shortScreen ? 5 : 6;
        design.pad(tabs, tabPadding, tabPadding, tabPadding, tabPadding);
        String[] values = {"overtime", "leave", "attendance_form"};
        for (int index = 0; index < values.length; index++) {
            String value = values[index];
            // The leave tab is omitted entirely while its module is off, so the remaining tabs
            // share the row width.
            if ("leave".equals(value) && !leaveEnabled) continue;
            String label;
            if ("overtime".equals(value)) {
                label = "Work form";
            } else if ("leave".equals(value)) {
                label = "Leave";
            } else {
                label = "OB / Form";
            }
            boolean selected = kind.equals(value);
            float textSize = design.narrow ? 12.4f : 13.5f;
            TextView tab = design.text(label, textSize, selected ? 0xff071e35 : 0xff536980, selected ? 3 : 2);
            tab.setGravity(Gravity.CENTER);
            int minHeight = design.shortScreen ? 40 : 42;
            tab.setMinimumHeight(design.dp(minHeight));
            if (selected) tab.setBackground(ui.background(EmployeeUi.ORANGE, 11));
            design.action(tab, label, () -> {
                // The tab's action checks again at tap time, because the view may have been built
                // before a submission or file read began.
                if (!kind.equals(value) && !submitting && !reading) switchKind(value);
            });
            tab.setSelected(selected);
            design.enable(tab, !submitting && !reading);

            LinearLayout.LayoutParams lp = design.weight();
            lp.height = -1;
            if (row.getChildCount() > 0) lp.leftMargin = design.dp(3);
            row.addView(tab, lp);
        }
        design.block(tabs, row, 0);

        LinearLayout form = design.card(root, design.gap);
        design.pad(form, design.inner, design.shortScreen ? 12 : design.inner, design.inner, design.shortScreen ? 12 : 14);
        String title = overtimeKind ? "Work authorization" : leaveKind ? "Leave request" : "OB / Signed form";
        LinearLayout heading = design.heading(form, title, 0);
        if (leaveKind) leaveForm(form, heading);
        else {
            design.info(heading, "About this request", () -> design.explain(title,
                    (overtimeKind ? "Add overtime, rest-day work or holiday work." : "Choose official business, a missed punch or an attendance explanation.")
                            + "\n\nOne signed form can cover several schedules. HR receives it without another document approval and decides attendance and payable hours separately."
                            + "\n\nYour draft stays on this phone. Connect to submit it."));
            scheduleList(form);
        }
        // Every keystroke-level change from the reason field updates `reason` and goes through
        // `changed`, so each edit rotates the UUID and saves the draft.
        design.reason(form, reason, leaveKind, value -> {
            reason = value;
            changed();
        }).setEnabled(!editingLocked());
        attachment(form, leaveKind);
        // Shown when a previous send was not confirmed. Editing stays locked until a retry
        // succeeds or fails in a way that unlocks it.
        if (awaitingConfirmation && !submitting) {
            design.note(
                    form,
                    R.drawable.dtr_clock_alert,
                    "Submission not yet confirmed. Retry the same request before editing. Your schedules and attachment are saved.",
                    10,
                    false,
                    true);
        }
        if (!draftError.isEmpty()) design.note(form, R.drawable.dtr_clock_alert, draftError, 10, false, true);
        // The label tells a first submission from a retry of an unconfirmed one. The button is
        // disabled during a submission or file read, for an unreadable draft, and for leave that
        // `canSubmitLeave` rejects.
        design.enable(
                design.control(
                        form,
                        submitting ? "Submitting…" : awaitingConfirmation ? "Retry same submission" : "Submit request",
                        R.drawable.personal_send,
                        true,
                        leaveKind ? 11 : design.formGap,
                        this::submit),
                !submitting && !reading && !draftUnreadable && (!leaveKind || canSubmitLeave()));
        design.note(
                form,
                R.drawable.personal_lock_keyhole,
                draftError.isEmpty() ? "Drafts stay on your phone until you submit." : "Keep this draft open until secure saving succeeds.",
                design.shortScreen || leaveKind ? 9 : 11,
                true,
                false);
        recent(root);
    }

  /**
   * One row either invites a scan or shows the attached file with a remove action. Both are
   * disabled while editing is locked.
   */
  private void attachment(LinearLayout parent, boolean leaveKind) {
    EmployeeUi design = design();
    boolean selected = !attachmentName.isEmpty();
    LinearLayout row = ui.row();
    int left = 11;
    int right = selected ? 4 : 10;
    design.pad(row, left, (leaveKind || design.shortScreen) ? 8 : 10, right, (leaveKind || design.shortScreen) ? 8 : 10);
    row.setMinimumHeight(design.dp((leaveKind || design.shortScreen) ? 55 : 63));
    row.setBackground(ui.border(0xffffffff, EmployeeUi.OUTLINE, 12));
    int iconSize = 35;
    design.tile(row, selected ? R.drawable.personal_file_check_2 : R.drawable.personal_scan_line, selected ? EmployeeUi.TEAL : EmployeeUi.FIRE, selected ? EmployeeUi.MINT : EmployeeUi.PEACH, iconSize, 21);
    String label = reading ? "Reading signed form…" : selected ? "Signed form attached" : "Scan signed form";
    int fontSize = 14;
    // Size is shown in kilobytes rounded up: 1,024 bytes shows 1 KB and 1,025 bytes shows 2 KB.
    design.caption(row, label, selected ? attachmentName + " · " + ((attachmentBytes + 1023) / 1024) + " KB" : "PDF, JPG or PNG · Up to 5 MB", 10, fontSize);
    if (!selected) {
      design.arrow(row);
      design.action(row, label, this::scanForm);
      design.enable(row, !editingLocked());
    } else design.enable(
              design.iconAction(row, R.drawable.dtr_x, 0xff607187, "Remove attachment", () -> {
                  // Checks the lock again at tap time. `changed` then gives the draft a new UUID,
                  // so a scan or picker result still tied to the old UUID is rejected.
                  if (editingLocked()) return;
                  try {
                    clearAttachment();
                    changed();
                    redraw.run();
                  } catch (Exception e) {
                    show("Attachment retained", e.getMessage());
                  }
                }),
              !editingLocked());
    int topMargin = leaveKind ? 10 : design.shortScreen ? 11 : 13;
    design.block(parent, row, topMargin);
  }

  /**
   * Lists up to `historyLimit` entries from `visibleRequests` as tappable rows, each opening a
   * detail sheet through `EmployeeRecentRunnable`.
   */
  private void recent(LinearLayout root) {
    EmployeeUi design = design();
    design.info(design.heading(root, "Recent requests", design.shortScreen ? 14 : 19), "About recent requests",
            () -> design.explain("Recent requests", "Showing up to " + historyLimit
                    + " of the latest 100 dated requests. Tap Refresh in the header to check for updates.\n\nSigned forms are received as supporting documents. HR decides attendance and payable hours separately."));

        JSONArray values = visibleRequests();
        LinearLayout card = design.card(root, design.shortScreen ? 8 : 10);
        // An empty list shows a loading or empty message. The loop below then adds nothing.
        if (values.length() == 0) {
            LinearLayout empty = ui.row();
            int vertical = design.shortScreen ? 13 : 16;
            design.pad(empty, 0, vertical, 0, vertical);
            design.tile(empty, R.drawable.personal_inbox, 0xff56708c, 0xffedf2f8, 40, 22);
            design.caption(empty, loading ? "Loading your requests…" : "No requests yet", loading ? "" : "Submitted requests will appear here.", 12, 14);
            design.block(card, empty, 0);
        }
        for (int index = 0; index < Math.min(values.length(), historyLimit); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value == null) continue;
            String requestKind = value.optString("kind");
            // Overtime uses the work type, attendance forms use the form title, and "correction"
            // entries get a fixed history label. Anything else is treated as leave and titled from
            // its leave type.
            String title = "overtime".equals(requestKind)
                    ? titleCase(value.optString("work_type", "overtime"))
                    : "attendance_form".equals(requestKind) ? formTitle(value.optString("form_type")) : "correction".equals(requestKind) ? "Attendance correction (history)" : leaveTitle(value.optString("leave_type", "Leave"));
            if (card.getChildCount() > 0) design.line(card);
            LinearLayout item = ui.row();
            design.pad(item, 0, 13, 0, 13);
            String status = RequestPresentation.status(value);
            String summary = requestSummary(value);
            design.caption(item, title, summary, 0, 14);
            // The chip is highlighted only for "approved" and "received". `RequestPresentation`
            // decides which status string applies.
            design.chip(item, titleCase(status), "approved".equals(status) || "received".equals(status));
            design.arrow(item);
            design.action(item, title + ", " + summary + ", " + titleCase(status),
                    new EmployeeRecentRunnable(design, title, summary, status, value));
            design.block(card, item, 0);
        }
        if (values.length() > historyLimit) {
            design.button(card, "Show more dates / requests", false, () -> {
                // Each tap adds 30, capped at 100: 30, 60, 90, 100. The button shows only while
                // more entries exist than are listed.
                historyLimit = Math.min(100, historyLimit + 30);
                redraw.run();
            });
            design.pad(card, design.inner, 0, design.inner, 12);
        }
    }

  /** The detail sheet of a recent request, run by EmployeeRecentRunnable when its row is tapped. */
  static void showRecentDetail(EmployeeUi design, String title, String summary, String status, JSONObject value) {
    // The HR note line appears only when `review_note` is present, non-null and non-empty. The
    // signed form line appears only when the attachment object reports `available` as true.
    design.explain(title,
            summary + "\n\nStatus: " + titleCase(status)
                    + RequestPresentation.receiptDetail(value)
                    + "\n\n" + value.optString("reason", "")
                    + (value.isNull("review_note") || value.optString("review_note", "").isEmpty() ? "" : "\n\nHR note: " + value.optString("review_note"))
                    + (obj(value, "attachment").optBoolean("available") ? "\n\nSigned form: " + obj(value, "attachment").optString("name") : ""));
  }

  /**
   * Any unmatched value, including an empty string, falls through to "Attendance Explanation".
   */
  private static String formTitle(String value) {
    switch (value) {
      case "ob": return "Official Business";
      case "missing_in": return "Missing Time In";
      case "missing_out": return "Missing Time Out";
      default: return "Attendance Explanation";
    }
  }

  /**
   * Unmatched values are shown through `titleCase`, so "overtime" becomes "Overtime".
   */
  private static String workType(String value) {
    switch (value) {
      case "rest_day":
        return "Rest-day work";
      case "holiday":
        return "Holiday work";
      case "holiday_rest_day":
        return "Holiday + rest-day work";
      default:
        return titleCase(value);
    }
  }

    /**
     * One row per schedule, each with an edit tap target, an edit icon and a remove icon, followed
     * by the add button. All of them are disabled while editing is locked.
     */
    private void scheduleList(LinearLayout parent) {
        EmployeeUi design = design();
        boolean overtime = "overtime".equals(kind);
        if (schedules.isEmpty()) design.block(parent, design.sub(overtime ? "One signed form can cover multiple schedules." : "Add business trips or attendance corrections."), 5);
        for (int index = 0; index < schedules.size(); index++) {
            RequestSchedule schedule = schedules.get(index);
            LinearLayout row = ui.row();
            design.pad(row, 10, 7, 3, 7);
            row.setBackground(ui.background(0xfff2f6fa, 11));
            View bar = new View(activity);
            bar.setBackground(ui.background(0xfff67a31, 3));
            row.addView(bar, new LinearLayout.LayoutParams(design.dp(3), -1));
            String label = overtime ? workType(schedule.type) : formTitle(schedule.type);
            // Times appear only when the schedule is timed for this kind. "(+1 day)" marks an end
            // that falls on the next day.
            String detail = prettyDate(schedule.date) + (schedule.timed(kind) ? " · " + displayTime(schedule.start) + " – " + displayTime(schedule.end) + (schedule.nextDay ? " (+1 day)" : "") : "");
            if (!overtime && "planned".equals(schedule.purpose)) detail += " · Planned";
            // The loop index is copied into a final local, so each row's lambdas refer to their
            // own schedule position.
            final int captured = index;
            LinearLayout text = design.caption(row, label, detail, 8, 13);
            Runnable editSchedule = () -> editSchedule(captured);
            design.action(text, label + ", " + detail + ", edit", editSchedule);
            design.enable(text, !editingLocked());
            design.enable(
                    design.iconAction(
                            row,
                            R.drawable.personal_pencil,
                            0xff607187,
                            "Edit schedule " + (index + 1),
                            editSchedule),
                    !editingLocked());
            design.enable(
                    design.iconAction(
                            row,
                            R.drawable.personal_trash_2,
                            0xffaa3d3d,
                            "Remove schedule " + (index + 1),
                            () -> {
                                if (editingLocked()) return;
                                // Removes by the index captured when the row was built. `changed`
                                // saves the shorter list, and `redraw` rebuilds the rows with
                                // fresh indexes.
                                schedules.remove(captured);
                                changed();
                                redraw.run();
                            }),
                    !editingLocked());
            design.block(parent, row, 10);
        }
        // The add button is disabled once the list holds `RequestSchedule.MAX` entries, the same
        // cap `restoreDraft` loads.
        design.enable(design.control(parent, schedules.isEmpty() ? "Add schedule" : "Add another schedule", R.drawable.personal_plus, false, schedules.isEmpty() && !design.shortScreen ? 14 : 10, () -> editSchedule(-1)),
                !editingLocked() && schedules.size() < RequestSchedule.MAX);
    }

    /**
     * Converts stored 24-hour text for display, for example "17:00" becomes "5:00 PM". It throws
     * for text that `LocalTime.parse` rejects.
     */
    private static String displayTime(String value) {
        return LocalTime.parse(value).format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH));
    }

  /**
   * Shows a span of 1 to 1,440 minutes. Example: 90 gives "1h 30m" and 1,440 gives "24h 0m". Zero,
   * negative values or 1,441 and above show the prompt to check the end date and time.
   */
  private static String duration(long minutes) {
    return minutes > 0 && minutes <= 24 * 60 ? (minutes / 60) + "h " + (minutes % 60) + "m" : "Check end date/time";
  }

    /**
     * Opens a sheet that edits a copy of one schedule, or a new entry that takes its date from the
     * last schedule, or today when the list is empty. The list itself changes only when Save
     * passes validation.
     */
    private void editSchedule(int index) {
        if (editingLocked()) return;
        EmployeeUi design = design();
        boolean overtime = "overtime".equals(kind);
        // New overtime entries default to 17:00–19:00 and new form entries default to 08:00–17:00,
        // with type "overtime" or "ob" accordingly.
        RequestSchedule draft = index >= 0 ? schedules.get(index).copy() : new RequestSchedule(
                schedules.isEmpty() ? today() : schedules.get(schedules.size() - 1).date,
                overtime ? "17:00" : "08:00", overtime ? "19:00" : "17:00", overtime ? "overtime" : "ob");
        // UUID, scope and kind are captured when the sheet opens, so Save can tell whether the
        // draft changed underneath it.
        String editKey = requestUuid;
        String editScope = scope;
        String editKind = kind;
        design.sheet(index < 0 ? "Add schedule" : "Edit schedule", body -> {
            LinearLayout editor = ui.col();
            design.block(body, editor, 0);
            renderEditor(editor, draft);
            design.control(body, index < 0 ? "Add schedule" : "Save changes", R.drawable.dtr_check, true, 13,
                    () -> {
                        // Closes without saving if, since the sheet opened, the form locked, the
                        // account changed, another edit rotated the UUID, the kind switched, or
                        // the tenant was blocked.
                        if (editingLocked() || !valid(editScope) || !editKey.equals(requestUuid) || !editKind.equals(kind) || store.tenantBlocked()) {
                            design.dismiss();
                            return;
                        }
                        try {
                            // Validates a candidate copy first, so a rejected edit leaves
                            // `schedules` untouched. Validation uses the current Manila time, and
                            // its message is shown under "Check schedule".
                            List<RequestSchedule> candidate = new ArrayList<>(schedules);
                            if (index < 0) candidate.add(draft);
                            else candidate.set(index, draft);
                            RequestSchedule.validate(kind, candidate, LocalDateTime.now(ZoneId.of("Asia/Manila")));
                            if (index < 0) schedules.add(draft);
                            else schedules.set(index, draft);
                            changed();
                            design.dismiss();
                            redraw.run();
                        } catch (Exception error) {
                            show("Check schedule", error.getMessage());
                        }
                    });
            TextView cancel = design.text("Cancel", 13, 0xff607187, 2);
            cancel.setGravity(Gravity.CENTER);
            cancel.setMinimumHeight(design.dp(44));
            design.action(cancel, "Cancel", design::dismiss);
            design.block(body, cancel, 3);
        });
    }

    /**
     * Rebuilds the editor from the schedule copy after every change, so dependent fields appear or
     * disappear. OB purpose shows only for non-overtime "ob" entries, the hours checkbox only for
     * other non-overtime types, and times with a duration summary only when the entry is timed.
     */
    private void renderEditor(LinearLayout editor, RequestSchedule schedule) {
        editor.removeAllViews();
        EmployeeUi design = design();
        boolean overtime = "overtime".equals(kind);
        String[] labels = overtime
                ? new String[]{"Overtime", "Rest-day work", "Holiday work", "Holiday + rest-day work"}
                : new String[]{"Official business", "Missing Time In", "Missing Time Out", "Attendance explanation"};
        String[] values = overtime
                ? new String[]{"overtime", "rest_day", "holiday", "holiday_rest_day"}
                : new String[]{"ob", "missing_in", "missing_out", "explanation"};
        design.field(editor, overtime ? "Work type" : "Request type", design.picker(
                overtime ? "Work type" : "Request type", overtime ? workType(schedule.type) : formTitle(schedule.type),
                R.drawable.dtr_chevron_down, true, () -> new AlertDialog.Builder(activity)
                        .setTitle("Schedule type").setItems(labels, (dialog, choice) -> {
                            schedule.type = values[choice];
                            // Changing to any type other than "ob" resets the purpose to
                            // "reported", so a "planned" purpose cannot stay on a type that
                            // doesn't show it.
                            if (!"ob".equals(schedule.type)) schedule.purpose = "reported";
                            renderEditor(editor, schedule);
                        }).show()), 0);
        if (!overtime && "ob".equals(schedule.type)) {
            design.field(editor, "OB purpose", design.picker("OB purpose", "planned".equals(schedule.purpose)
                            ? "Planned authorization" : "Reported completed work", R.drawable.dtr_chevron_down, true,
                    () -> new AlertDialog.Builder(activity).setTitle("OB purpose").setItems(new String[]{"Reported completed work", "Planned authorization"},
                            (dialog, choice) -> {
                                schedule.purpose = choice == 0 ? "reported" : "planned";
                                renderEditor(editor, schedule);
                            }).show()), 10);
        }
        design.field(editor, "Work date", datePicker("Work date", schedule.date, value -> {
            schedule.date = value;
            renderEditor(editor, schedule);
        }), 10);
        if (!overtime && !"ob".equals(schedule.type)) design.check(editor, "Include working hours", schedule.includeTimes, true, value -> {
            schedule.includeTimes = value;
            renderEditor(editor, schedule);
        });
        if (schedule.timed(kind)) {
            design.twoFields(editor, "Start time", "End time", design.picker("Start time", displayTime(schedule.start),
                            R.drawable.dtr_clock_3, true, () -> chooseEditorTime(editor, schedule, true)),
                    design.picker("End time", displayTime(schedule.end), R.drawable.dtr_clock_3, true,
                            () -> chooseEditorTime(editor, schedule, false)), 10);
            design.check(editor, "Ends the next day", schedule.nextDay, true, value -> {
                schedule.nextDay = value;
                renderEditor(editor, schedule);
            });
            LinearLayout summary = ui.row();
            design.pad(summary, 12, 10, 12, 10);
            summary.setBackground(ui.background(0xfff3f6fa, 10));
            design.icon(summary, R.drawable.personal_timer, 0xff607187, 16, 0);
            // A next-day end shows the computed end date in the label. Otherwise the label reads
            // "Duration". Both are followed by the formatted span.
            TextView text = design.sub(schedule.nextDay ? "Ends " + prettyDate(schedule.to().toLocalDate().toString()) : "Duration");
            design.pad(text, 6, 0, 5, 0);
            summary.addView(text, design.weight());
            summary.addView(design.text(duration(schedule.minutes()), 13, 0xff071e35, 2));
            design.block(editor, summary, 4);
        }
    }

    /**
     * `value` must be ISO text, because `LocalDate.parse` runs when the picker opens.
     * `DatePickerDialog` counts months from zero, so the month is shifted down on the way in and
     * up on the way out.
     */
    private View datePicker(String label, String value, Consumer<String> selected) {
        return design().picker(label, prettyDate(value), R.drawable.dtr_calendar_days, !editingLocked(), () -> {
            LocalDate date = LocalDate.parse(value);
            new DatePickerDialog(activity, (view, year, month, day) ->
                    selected.accept(LocalDate.of(year, month + 1, day).toString()),
                    date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()).show();
        });
    }

    private void chooseEditorTime(LinearLayout editor, RequestSchedule schedule, boolean start) {
        LocalTime current = LocalTime.parse(start ? schedule.start : schedule.end);
        new TimePickerDialog(activity, (view, hour, minute) -> {
            // Stores zero-padded 24-hour text, for example hour 9 and minute 5 become "09:05",
            // which is the form `displayTime` and `LocalTime.parse` read back.
            String value = String.format(Locale.US, "%02d:%02d", hour, minute);
            if (start) schedule.start = value;
            else schedule.end = value;
            renderEditor(editor, schedule);
        }, current.getHour(), current.getMinute(), false).show();
    }

  /**
   * org.json's `isNull` is true for both absent and null keys, so either shows a dash. Otherwise
   * the value goes through `Double.toString`, so 3 becomes "3.0".
   */
  private static String amount(JSONObject source, String key) {
    return source.isNull(key) ? "—" : Double.toString(source.optDouble(key, 0));
  }

  /**
   * Shows available, reserved and used days as three equal cells. Each cell's accessibility
   * description reads out its label and value.
   */
  private void balance(LinearLayout parent, JSONObject bank) {
        EmployeeUi design = design();
        LinearLayout balance = ui.row();
        balance.setBackground(ui.background(0xfff3f6fa, 12));
        int vertical = design.shortScreen ? 7 : 10;
        design.pad(balance, 0, vertical, 0, vertical);
        String[] keys = {"available", "reserved", "used"};
        String[] labels = {"Available", "Pending", "Used"};
        for (int index = 0; index < keys.length; index++) {
            if (index > 0) design.divider(balance, 31, 0, 0xffdce4ec);
            LinearLayout cell = ui.col();
            cell.setGravity(Gravity.CENTER);
            String value = amount(bank, keys[index]);
            // Numeric values get a "d" suffix drawn at 73% size. A dash gets no suffix, so the
            // span is applied only when the text grew.
            SpannableString text = new SpannableString(value + ("—".equals(value) ? "" : "d"));
            if (text.length() > value.length()) text.setSpan(new RelativeSizeSpan(0.73f), value.length(), text.length(), 0);
            // Values up to 5 characters, such as "12.5", use the larger 19 size unless large type
            // is on. Longer values drop to 15.
            TextView number = design.text(text, value.length() <= 5 && !design.largeType ? 19 : 15, 0xff071e35, 3);
            TextView caption = design.text(labels[index], design.narrow ? 11 : 11.7f, 0xff536980, 1);
            number.setGravity(Gravity.CENTER);
            caption.setGravity(Gravity.CENTER);
            design.block(cell, number, 0);
            design.block(cell, caption, 1);
            cell.setContentDescription(labels[index] + ", " + value + " days");
            balance.addView(cell, design.weight());
        }
        design.block(parent, balance, design.shortScreen ? 8 : 11);
    }

  /**
   * With no specific policy selected, the shared summary is shown. A selected policy is shown
   * under its own name. Policies that are neither shared nor "separate" get an explanation instead
   * of figures.
   */
  private void balanceDetails(JSONObject summary, JSONObject selected, boolean shared) {
        EmployeeUi design = design();
        design.sheet("Leave balance", body -> {
            JSONObject source = selected == null ? summary : selected;
            if (selected != null) design.para(body, selected.optString("name", leaveType), 2);
            if (!shared && (selected == null || !"separate".equals(selected.optString("source")))) {
                design.para(body, "This policy does not use the shared annual leave balance. HR reviews eligibility and paid treatment for each request.", 6);
            } else {
                String[] labels = {"Available", "Pending or reserved", "Used", "Granted", "Adjustments"};
                String[] keys = {"available", "reserved", "used", "granted", "adjustments"};
                for (int index = 0; index < labels.length; index++) {
                    // Absent keys are skipped, and keys present with null show "Awaiting HR"
                    // rather than a dash.
                    if (!source.has(keys[index])) continue;
                    design.detail(body, labels[index], source.isNull(keys[index]) ? "Awaiting HR" : amount(source, keys[index]) + " days", false);
                    design.line(body);
                }
                if (shared) design.detail(body, "Eligible since", prettyDate(summary.optString("eligible_on", "")), false);
            }
            if (!source.isNull("as_of")) design.detail(body, "Balance as of", prettyDate(source.optString("as_of")), false);
            if (source.optBoolean("needs_opening_review")) {
                design.note(body, R.drawable.dtr_clock_3, "HR needs to confirm your opening balance.", 9, false, true);
            }
            design.para(body, "Paid leave is subject to company policy and HR review.", 12);
            design.button(body, "Got it", true, design::dismiss);
        });
    }

    /**
     * Finds the leave bank whose code matches the chosen type, if any, then adds a balance link,
     * availability notes, the balance view, the date and type pickers, the duration picker and the
     * paid checkbox.
     */
    private void leaveForm(LinearLayout body, LinearLayout heading) {
        EmployeeUi design = design();
        JSONObject snapshot = leaveSnapshot();
        JSONArray banks = snapshot.optJSONArray("banks");
        JSONObject selected = null;
        if (banks != null) {
            for (int index = 0; index < banks.length(); index++) {
                JSONObject value = banks.optJSONObject(index);
                if (value != null && leaveType.equals(value.optString("code"))) {
                    selected = value;
                    break;
                }
            }
        }
        boolean available = EmployeeLeavePolicy.contains(snapshot, leaveType);
        boolean applicationsEnabled = EmployeeLeavePolicy.applicationsEnabled(snapshot);
        boolean noPay = "Unpaid".equals(leaveType) || "Other".equals(leaveType);
        // "Shared" means the type is offered, has no bank of its own, and is not "Unpaid" or
        // "Other", so the summary balance applies to it.
        boolean shared = available && selected == null && !noPay;
        if (available) {
            LinearLayout link = ui.row();
            design.append(link, design.text("Balance details", design.narrow ? 11.5f : 12f, 0xffb9470a, 2), 0);
            design.icon(link, R.drawable.dtr_chevron_right, 0xffb9470a, 15, 1);
            JSONObject selectedBank = selected;
            design.action(link, "Balance details", () -> balanceDetails(snapshot, selectedBank, shared));
            LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(-2, design.dp(44));
            linkParams.setMargins(0, -design.dp(10), 0, -design.dp(10));
            if (design.largeType) heading.setOrientation(LinearLayout.VERTICAL);
            if (design.largeType) heading.getChildAt(0).setLayoutParams(design.fill());
            heading.addView(link, linkParams);
        }

        // A disabled application setting takes precedence over the unavailable-type note, so at
        // most one of the two notes is shown.
        if (!applicationsEnabled) {
            design.note(
                    body,
                    R.drawable.dtr_info,
                    "New leave applications are not enabled for your assigned policies. Your draft and request history are retained. Refresh or contact HR.",
                    9,
                    false,
                    true);
        } else if (!available) {
            design.note(
                    body,
                    R.drawable.dtr_info,
                    "Choose an available leave policy before submitting. Your saved policy and dates have been retained.",
                    9,
                    false,
                    true);
        }
        if (shared) {
            balance(body, snapshot);
            if (snapshot.optBoolean("needs_opening_review")) {
                design.note(body, R.drawable.dtr_clock_3, "HR needs to confirm your opening balance.", design.shortScreen ? 7 : 9, false, true);
            }
        } else if (available && selected != null) {
            if ("separate".equals(selected.optString("source"))) {
                design.para(body, selected.optString("name", leaveType), 8);
                design.para(body, selected.isNull("available") ? "Balance awaiting HR confirmation." : "Available: " + amount(selected, "available") + " days", 3);
                if (selected.optBoolean("needs_opening_review")) design.note(body, R.drawable.dtr_clock_3, "HR needs to confirm this policy's opening balance.", 6, false, true);
            } else {
                design.para(body, "This policy does not use the shared annual leave balance. HR reviews eligibility and paid treatment for each request.", 8);
            }
        } else if (available) {
            design.note(body, R.drawable.dtr_info, "This leave type uses no shared balance.", 8, false, false);
        }

        // Builds parallel code and label arrays for the type picker. A label falls back to its
        // code, and the shown label falls back to the raw `leaveType` when the saved type is not
        // offered.
        JSONArray policies = EmployeeLeavePolicy.types(snapshot);
        String[] codes = new String[policies.length()];
        String[] labels = new String[policies.length()];
        String selectedLabel = leaveType;
        for (int index = 0; index < codes.length; index++) {
            JSONObject policy = policies.optJSONObject(index);
            codes[index] = policy.optString("code");
            labels[index] = policy.optString("label", codes[index]);
            if (codes[index].equals(leaveType)) selectedLabel = labels[index];
        }
        View fromPicker = datePicker("From", dateFrom, value -> {
            dateFrom = value;
            // Dates are ISO yyyy-MM-dd strings, so string order equals date order. A From date
            // later than To pulls To forward, and any multi-day range resets the duration to a
            // full day.
            if (dateTo.compareTo(dateFrom) < 0) dateTo = dateFrom;
            if (!dateFrom.equals(dateTo)) dayPart = "full";
            changed();
            redraw.run();
        });
        View toPicker = datePicker("To", dateTo, value -> {
            // An end date before the start is refused with a message, and the draft is left
            // unchanged.
            if (value.compareTo(dateFrom) < 0) {
                show("Check dates", "Leave end must be on or after its start.");
                return;
            }
            dateTo = value;
            if (!dateFrom.equals(dateTo)) dayPart = "full";
            changed();
            redraw.run();
        });
        LinearLayout typePicker = design.picker(
                "Leave type",
                selectedLabel,
                R.drawable.dtr_chevron_down,
                !editingLocked() && applicationsEnabled,
                () -> new AlertDialog.Builder(activity).setTitle("Leave type").setItems(labels, (dialog, choice) -> {
                    leaveType = codes[choice];
                    // Choosing "Unpaid" or "Other" switches paid off. Choosing any other type
                    // leaves the previous paid choice as it was.
                    if ("Unpaid".equals(leaveType) || "Other".equals(leaveType)) paid = false;
                    changed();
                    redraw.run();
                }).show());
        // Half days are offered only when the policy data supports them and the range is a single
        // day.
        boolean halfDayAllowed = snapshot.optBoolean("supports_half_day") && dateFrom.equals(dateTo);
        design.leaveFields(
                body,
                fromPicker,
                toPicker,
                typePicker,
                design.picker(
                        "Duration",
                        "am".equals(dayPart) ? "First half" : "pm".equals(dayPart) ? "Second half" : "Full day",
                        R.drawable.dtr_chevron_down,
                        !editingLocked() && halfDayAllowed,
                        () -> new AlertDialog.Builder(activity)
                                .setTitle("Leave duration")
                                .setItems(
                                        new String[] {"Full day", "First half of shift", "Second half of shift"},
                                        (dialog, choice) -> {
                                            // The choice index maps onto "full", "am" and "pm" in
                                            // the same order as the labels shown.
                                            dayPart = new String[] {"full", "am", "pm"}[choice];
                                            changed();
                                            redraw.run();
                                        })
                                .show()));
        LinearLayout paidRow = ui.row();
        // The checkbox is disabled for types that cannot be paid, and while editing is locked.
        CheckBox paidCheck = design.check(paidRow, "Request paid leave", paid, !editingLocked() && !noPay, value -> {
            paid = value;
            changed();
        });
        paidCheck.setContentDescription("Request paid leave, subject to policy and HR review");
        TextView note = design.text("Subject to HR review", design.narrow ? 10.5f : 11.5f, 0xff607187, 0);
        note.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // With large type, the note moves under the checkbox instead of sharing the row by weight.
        if (design.largeType) {
            paidRow.setOrientation(LinearLayout.VERTICAL);
            design.block(paidRow, note, 0);
        } else {
            paidCheck.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.36f));
            paidRow.addView(note, design.weight());
        }
        design.block(body, paidRow, 5);
    }

  /**
   * Validates all schedules against the current Manila time and then converts them to request
   * fields. A validation error propagates to `submit`, which shows it as a preparation failure.
   */
  private JSONArray payloadSchedules() throws Exception {
    RequestSchedule.validate(kind, schedules, LocalDateTime.now(ZoneId.of("Asia/Manila")));
    JSONArray values = new JSONArray();
    DateTimeFormatter wall = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    for (RequestSchedule schedule : schedules) {
      JSONObject value = new JSONObject().put("work_date", schedule.date);
      // Overtime sends the raw time strings plus the next-day flag. Other kinds send type and
      // purpose, and only timed entries add full date-time strings from `from` and `to`.
      if ("overtime".equals(kind)) {
        value
            .put("work_type", schedule.type)
            .put("start_time", schedule.start)
            .put("end_time", schedule.end)
            .put("end_next_day", schedule.nextDay);
      } else {
        value.put("form_type", schedule.type).put("purpose", schedule.purpose);
        if (schedule.timed(kind)) {
          value
              .put("reported_start_at", schedule.from().format(wall))
              .put("reported_end_at", schedule.to().format(wall));
        }
      }
      values.put(value);
    }
    return values;
  }

  /**
   * Appends " Leave" unless the value already ends with "leave" in any case, so "SIL" becomes "SIL
   * Leave" and "Sick leave" stays as it is.
   */
  private static String leaveTitle(String value) {
    return value.toLowerCase(Locale.ENGLISH).endsWith("leave") ? value : value + " Leave";
  }

    /**
     * Adds the batch form number and schedule index when `batch_id` is positive, then marks for
     * planned purpose and for half days.
     */
    private String requestSummary(JSONObject value) {
        String summary = requestDates(value);
        if (value.optLong("batch_id", 0) > 0) {
            summary += " · Form #" + value.optLong("batch_id") + " / schedule " + value.optInt("schedule_index", 1);
        }
        if ("planned".equals(value.optString("purpose"))) summary += " · Planned";
        if ("am".equals(value.optString("day_part"))) summary += " · First half";
        if ("pm".equals(value.optString("day_part"))) summary += " · Second half";
        return summary;
    }

    private String requestDates(JSONObject value) {
        if ("attendance_form".equals(value.optString("kind"))) {
            String start = value.optString("reported_start_at", "");
            // The literal string "null" is treated like an empty start, so forms without reported
            // times show the date alone.
            return prettyDate(value.optString("work_date")) + (start.isEmpty() || "null".equals(start) ? "" : " · " + DtrPanel.shortTime(start) + " – " + DtrPanel.shortTime(value.optString("reported_end_at")));
        }
        if ("correction".equals(value.optString("kind"))) {
            return prettyDate(value.optString("work_date")) + " · " + DtrPanel.shortTime(value.optString("requested_in")) + " – "
                    + (value.isNull("requested_out") ? "No Time Out" : DtrPanel.shortTime(value.optString("requested_out")));
        }
        if ("overtime".equals(value.optString("kind"))) {
            String start = value.optString("start_at");
            String end = value.optString("end_at");
            // The end counts as next day when the first 10 characters (the date part) of start and
            // end differ, which needs both strings to be at least 10 characters long.
            boolean nextDay = start.length() >= 10 && end.length() >= 10 && !start.substring(0, 10).equals(end.substring(0, 10));
            return prettyDate(value.optString("work_date")) + " · " + DtrPanel.shortTime(start) + " – " + DtrPanel.shortTime(end) + (nextDay ? " (+1 day)" : "");
        }
        // Any other kind, leave included, is shown as a date range.
        return prettyDate(value.optString("date_from")) + " – " + prettyDate(value.optString("date_to"));
    }

  /**
   * Checks run in order: silent refusals first, then leave policy, reason length and attachment,
   * each shown as a message that leaves the draft as it is.
   */
  private void submit() {
    if (submitting || reading || draftUnreadable || store.tenantBlocked()
        || ("leave".equals(kind) && !leaveEnabled())) {
      return;
    }
    if ("leave".equals(kind) && !canSubmitLeave()) {
      show("Leave policy unavailable", "Refresh your leave policies or contact HR. Your draft has been retained.");
      return;
    }
    // The reason is trimmed before both the 5-character check and the payload, so padding spaces
    // neither count nor get sent.
    if (reason.trim().length() < 5) {
      show("Reason needed", "Enter at least 5 characters describing your request.");
      return;
    }
    if (attachmentBase64.isEmpty()) {
      show("Signed form needed", "Attach a PDF, JPG or PNG copy of your signed form.");
      return;
    }
    try {
      JSONObject payload =
          new JSONObject()
              .put("kind", kind)
              .put("request_uuid", requestUuid)
              .put("reason", reason.trim())
              .put("signed_form", new JSONObject().put("name", attachmentName).put("content_base64", attachmentBase64));
      if ("leave".equals(kind)) {
        if (LocalDate.parse(dateTo).isBefore(LocalDate.parse(dateFrom))) {
          throw new IllegalArgumentException("Leave end must be on or after its start.");
        }
        payload
            .put("date_from", dateFrom)
            .put("date_to", dateTo)
            .put("leave_type", leaveType)
            .put("paid", paid)
            .put("day_part", dayPart);
      } else {
        payload.put("schedules", payloadSchedules());
      }
      // The lock is saved before the request leaves, so if the app dies mid-request the reopened
      // draft is still locked, and a retry sends the same `request_uuid`. `previouslySubmitted`
      // records whether this attempt is already a retry.
      boolean previouslySubmitted = awaitingConfirmation;
            awaitingConfirmation = true;
            saveDraftStrict();
      submitting = true;
      String owner = scope;
      JSONObject session = store.session();
      // Redraws right away, so the button shows "Submitting…" and is disabled before the worker
      // starts.
      redraw.run();
      worker.execute(
          () -> {
            JSONObject result = null;
            String error = "";
            boolean editable = false;
            try {
              result = ApiClient.request(session, "/mobile/v1/requests", payload);
            } catch (Exception e) {
              error = readableError(e);
                            // Decided while the exception is still at hand. Only the unlock
                            // decision and the message travel to the main thread.
                            editable = canEditAfterFailure(e, previouslySubmitted);
            }
            JSONObject response = result;
            String message = error;
                        boolean canEdit = editable;
            main.post(
                () -> {
                  // Cleared before the validity check, so a result arriving after an account
                  // switch still releases the submitting state.
                  submitting = false;
                  if (!valid(owner)) return;
                  String title;
                  String text;
                  if (response != null) {
                    try {
                      // On cleanup failure, the draft is reloaded from the store and a note asks
                      // for a retry, but the success message is still shown.
                      finishSubmittedDraft();
                    } catch (Exception cleanup) {
                      restoreDraft();
                      draftError = "Request submitted, but local draft cleanup needs a retry.";
                    }
                    // Resetting `lastLoaded` and loading with `manual` set fetches the new request
                    // into the history.
                    lastLoaded = 0;
                    load(true);
                                        title = "Request submitted";
                                        text = response.optString("message", "leave".equals(kind)
                                                        ? "Your leave request is waiting for HR review."
                                                        : "Your signed form was received. Attendance and payable hours are decided separately.");
                  } else {
                                        // Unlocking only when `canEditAfterFailure` allows it.
                                        // Otherwise the draft stays locked for a retry of the same
                                        // submission, and `saveDraft` stores whichever lock state
                                        // remains.
                                        if (canEdit) awaitingConfirmation = false;
                    saveDraft();
                                        title = "Request not confirmed";
                                        text = message + "\n\n" + (awaitingConfirmation
                                                        ? "Retry this same submission to confirm its status. Your saved details are protected from changes."
                                                        : "Your draft remains saved. Review the message before submitting again.");
                  }
                  show(title, text);
                  redraw.run();
                });
          });
    } catch (Exception e) {
      show("Could not prepare request", e.getMessage());
    }
  }

  /**
   * Saves the draft first, so the UUID in the intent matches the stored one that `acceptScan`
   * compares. The `auth_generation` value ties the result to this sign-in.
   */
  private Intent attachmentContext() throws Exception {
    store.requireTenantAccess();
    saveDraftStrict();
    JSONObject session = store.session();
    return new Intent()
        .putExtra("scope", scope)
        .putExtra("kind", kind)
        .putExtra("uuid", requestUuid)
        .putExtra("generation", session.getString("auth_generation"));
  }

  /**
   * Opens the scanner activity with the owning scope, kind, UUID and generation. The scanner can
   * also return `CHOOSE_FILE`, which `onActivityResult` turns into the file picker.
   */
  private void scanForm() {
    if (editingLocked() || ("leave".equals(kind) && !leaveEnabled())) return;
    try {
      Intent intent = attachmentContext().setClass(activity, SignedFormScanActivity.class);
      activity.startActivityForResult(intent, SCAN_FORM);
    } catch (Exception e) {
      show("Scanner unavailable", "Reopen Scan signed form to choose an existing file, or try the scanner again.");
    }
  }

  /**
   * The owner record is kept in the store rather than on the intent, because the document picker
   * returns only its own result data. `onActivityResult` reads the record back to check the
   * result.
   */
  private void chooseForm() {
    if (editingLocked() || ("leave".equals(kind) && !leaveEnabled())) return;
    try {
      Intent context = attachmentContext();
      JSONObject owner =
          new JSONObject()
              .put("scope", context.getStringExtra("scope"))
              .put("kind", context.getStringExtra("kind"))
              .put("uuid", context.getStringExtra("uuid"))
              .put("generation", context.getStringExtra("generation"));
      store.put("form-picker-owner", owner);
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*");
      intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/pdf", "image/jpeg", "image/png"});
      activity.startActivityForResult(intent, PICK_FORM);
    } catch (Exception e) {
      show("File picker unavailable", "Open your signed file with a document provider and try again.");
    }
  }

  /**
   * True only when the tenant is not blocked and the session's scope and `auth_generation` both
   * equal the values the intent was created with. A null intent is always false.
   */
  static boolean sameOwner(SecureStore store, Intent expected) {
    if (expected == null || store.tenantBlocked()) return false;
    JSONObject session = store.session();
    return session.has("scope")
        && session.has("auth_generation")
        && session.optString("scope").equals(expected.getStringExtra("scope"))
        && session.optString("auth_generation").equals(expected.getStringExtra("generation"));
  }

  /**
   * Stores a scanned image as the draft's attachment on behalf of the scanner. The byte size is
   * checked before taking the lock, and ownership is checked inside it.
   */
  static void acceptScan(SecureStore store, Intent expected, byte[] bytes) throws Exception {
    if (bytes.length == 0 || bytes.length > LIMIT) throw new IllegalArgumentException("The scan must fit within 5 MB.");
    synchronized (store) {
      if (!sameOwner(store, expected)) throw new IllegalStateException("Open this request again under the original account.");
      String kind = expected.getStringExtra("kind");
      String scope = expected.getStringExtra("scope");
      String name;
      // The stored file name depends only on the kind. An unknown or missing kind is rejected
      // before anything is written.
      switch (kind == null ? "" : kind) {
        case "overtime":
          name = "signed-OT.jpg";
          break;
        case "attendance_form":
          name = "signed-OB-form.jpg";
          break;
        case "leave":
          name = "signed-leave-form.jpg";
          break;
        default:
          throw new IllegalArgumentException("Invalid request type.");
      }
      String owner = scope + ":" + kind;
      JSONObject draft = store.value("request-draft:" + owner);
      // Refuses when the draft was edited after the scan started, because its UUID changed, or
      // when the draft is waiting on an unconfirmed submission.
      if (!draft.optString("uuid").equals(expected.getStringExtra("uuid"))
          || draft.optBoolean("awaiting_confirmation")) {
        throw new IllegalStateException("The request has changed. Reopen it before attaching a scan.");
      }
      SQLiteDatabase database = store.getWritableDatabase();
      database.beginTransaction();
      // `writeAttachment` opens its own transaction nested in this one, so the attachment and the
      // new draft UUID are committed together. The new UUID tells the screen's `onActivityResult`
      // to reload through `restoreDraft`.
      try {
        writeAttachment(
            store,
            "request-file:" + owner,
            name,
            Base64.encodeToString(bytes, Base64.NO_WRAP),
            bytes.length);
        store.put("request-draft:" + owner, draft.put("uuid", UUID.randomUUID().toString()));
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    }
  }

  /**
   * Returns true for the two request codes it handles, even when a result is ignored, and false
   * for any other code so the caller can route it elsewhere.
   */
  boolean onActivityResult(int request, int result, Intent data) {
    if (request == SCAN_FORM) {
      bind();
      // Results from another sign-in, or for a kind no longer on screen, are dropped. `sameOwner`
      // also handles a null intent.
      if (!sameOwner(store, data) || !kind.equals(data.getStringExtra("kind"))) return true;
      if (result == Activity.RESULT_OK) {
        restoreDraft();
        redraw.run();
      } else if (result == SignedFormScanActivity.CHOOSE_FILE
          && requestUuid.equals(data.getStringExtra("uuid"))) chooseForm();
      return true;
    }
    if (request != PICK_FORM) return false;
    bind();
    // The owner record is removed before any check, so a stale record cannot approve a later
    // picker result.
    JSONObject owner = store.value("form-picker-owner");
    store.remove("form-picker-owner");
    if (editingLocked() || store.tenantBlocked() || !scope.equals(owner.optString("scope"))
        || !requestUuid.equals(owner.optString("uuid")) || !kind.equals(owner.optString("kind"))
        || !store.session().optString("auth_generation").equals(owner.optString("generation"))) return true;
    if (result != Activity.RESULT_OK || data == null || data.getData() == null) return true;

    Uri uri = data.getData();
    // `reading` locks editing and submitting until the worker finishes, and the redraw shows the
    // "Reading signed form…" label.
    reading = true;
    String readingScope = scope;
    redraw.run();
    worker.execute(
        () -> {
          String error = "";
          String name = "signed_form";
          String base64 = "";
          int bytes = 0;
          try {
            // The provider's reported size rejects oversize files before any bytes are read. A
            // missing or null size is allowed here and caught by the streaming check below.
            try (Cursor cursor =
                activity
                    .getContentResolver()
                    .query(uri, new String[] {android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE}, null, null, null)) {
              if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (nameIndex >= 0) name = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex) && cursor.getLong(sizeIndex) > LIMIT) {
                  throw new IllegalArgumentException("Choose a signed form no larger than 5 MB.");
                }
              }
            }
            // A provider may return no display name, which is rejected, as is any name over 180
            // characters.
            if (name == null || name.length() > 180) throw new IllegalArgumentException("Use a filename up to 180 characters.");
            try (InputStream input = activity.getContentResolver().openInputStream(uri);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
              if (input == null) throw new IllegalArgumentException("This file could not be opened.");
              byte[] buffer = new byte[8192];
              for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                // Counts actual bytes while copying and stops as soon as the total would pass
                // 5,242,880.
                if (output.size() + count > LIMIT) {
                  throw new IllegalArgumentException("Choose a signed form no larger than 5 MB.");
                }
                output.write(buffer, 0, count);
              }
              byte[] file = output.toByteArray();
              bytes = file.length;
              if (bytes == 0) throw new IllegalArgumentException("The file is empty.");
              // Magic bytes identify PDF, JPEG and PNG content regardless of the file name.
              boolean pdf = bytes > 4 && file[0] == 0x25 && file[1] == 0x50 && file[2] == 0x44 && file[3] == 0x46;
              boolean jpeg = bytes > 2 && (file[0] & 255) == 0xff && (file[1] & 255) == 0xd8;
              boolean png =
                  bytes > 8
                      && (file[0] & 255) == 0x89
                      && file[1] == 0x50
                      && file[2] == 0x4e
                      && file[3] == 0x47;
              if (!pdf && !jpeg && !png) {
                throw new IllegalArgumentException("Choose a valid PDF, JPG or PNG file.");
              }
              base64 = Base64.encodeToString(file, Base64.NO_WRAP);
            }
          } catch (Exception e) {
            error = readableError(e);
          }
          String finalError = error;
          String finalName = name;
          String finalBase64 = base64;
          int finalBytes = bytes;
          main.post(
              () -> {
                reading = false;
                        // The result is applied only if the scope, tenant, kind, UUID and
                        // generation all still match the picker's owner record, and leave is still
                        // enabled for leave drafts.
                        if (valid(readingScope) && !store.tenantBlocked() && kind.equals(owner.optString("kind"))
                                && requestUuid.equals(owner.optString("uuid"))
                                && store.session().optString("auth_generation").equals(owner.optString("generation"))
                                && (!"leave".equals(kind) || leaveEnabled())) {
                  if (finalError.isEmpty()) {
                    try {
                      // A successful save counts as an edit, so the UUID rotates and any scan
                      // still in flight for the old UUID is rejected by `acceptScan`.
                      storeAttachment(finalName, finalBase64, finalBytes);
                      changed();
                    } catch (Exception saveError) {
                      show("Attachment not saved", saveError.getMessage());
                    }
                  } else show("Attachment not added", finalError);
                  redraw.run();
                }
              });
        });
    return true;
  }

  /**
   * Empty text and the literal "null" give an empty string, and unparseable text is shown as
   * stored rather than failing the profile render.
   */
  private static String shiftTime(String value) {
    if (value.isEmpty() || "null".equals(value)) return "";
    try {
      return displayTime(value);
    } catch (DateTimeException ignored) {
      return value;
    }
  }

    /**
     * Renders the identity card and three collapsible sections from the cached profile response,
     * falling back to `fallback` for name, number and shift.
     */
    void profile(LinearLayout root, JSONObject fallback) {
        bind();
        EmployeeUi design = design();
        JSONObject cache = store.value("personal:" + scope);
        JSONObject personal = obj(cache, "personal");
        JSONObject employment = obj(cache, "employment");
        JSONObject employee = obj(fallback, "employee");
        JSONObject emergency = obj(cache, "emergency_contact");
        // Cached profile values take precedence. `fallback`'s employee fields are used only when
        // the cache lacks the key, and "Employee" is used when both do.
        String name = personal.optString("name", employee.optString("name", "Employee"));
        String employeeNumber = personal.optString("employee_no", employee.optString("employee_no", ""));
        String status = employment.optString("status", "active");

        LinearLayout identity = design.card(root, 0);
        LinearLayout row = ui.row();
        int identityVertical = design.shortScreen ? 11 : design.small ? 13 : 15;
        design.pad(row, 0, identityVertical, 0, identityVertical);
        int markSize = design.narrow ? 38 : design.small ? 43 : 49;
        TextView monogram = design.text(initials(name), design.largeType ? 14 : design.narrow ? 16 : 19, 0xff071e35, 3);
        monogram.setGravity(Gravity.CENTER);
        monogram.setBackground(ui.background(0xfffff0e4, 40));
        monogram.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(monogram, design.size(markSize, markSize));
        LinearLayout identityText = ui.col();
        int gap = design.narrow ? 8 : 11;
        design.pad(identityText, gap, 0, 5, 0);
        design.block(identityText, design.text(name, design.narrow ? 14 : design.small ? 15 : 16, 0xff071e35, 3), 0);
        design.block(identityText, design.sub(employeeNumber), 4);
        row.addView(identityText, design.weight());
        // Large type or a status longer than 12 characters moves the chip under the name, so it
        // doesn't squeeze the name column.
        if (design.largeType || status.length() > 12) {
            LinearLayout chips = ui.row();
            design.chip(chips, titleCase(status), "active".equalsIgnoreCase(status));
            design.block(identityText, chips, 5);
        } else {
            design.chip(row, titleCase(status), "active".equalsIgnoreCase(status));
        }
        design.block(identity, row, 0);

        // Each section's open state is written back to a field, so it survives redraws until the
        // next scope change resets it.
        design.disclosure(root, R.drawable.dtr_user_round, EmployeeUi.BLUE, EmployeeUi.ICE, "Personal information", personalOpen, open -> personalOpen = open, details -> {
            design.detail(details, "Birthdate", prettyDate(personal.optString("birth_date")), false);
            design.detail(details, "Email", personal.optString("email"), false);
            design.detail(details, "Mobile number", personal.optString("mobile_number"), false);
            design.detail(details, "Address", personal.optString("address"), false);
        });
        design.disclosure(root, R.drawable.personal_briefcase_business, EmployeeUi.FIRE, EmployeeUi.PEACH, "Employment details", employmentOpen, open -> employmentOpen = open, details -> {
            design.detail(details, "Department", employment.optString("department"), false);
            design.detail(details, "Position", employment.optString("position"), false);
            JSONObject schedule = employment.optJSONObject("schedule");
            // A missing or empty employment schedule falls back to the `shift` object in
            // `fallback`.
            if (schedule == null || schedule.length() == 0) schedule = obj(fallback, "shift");
            String start = shiftTime(schedule.optString("start_time", ""));
            String end = shiftTime(schedule.optString("end_time", ""));
            design.detail(details, "Work schedule", start.isEmpty() ? "" : start + (end.isEmpty() ? "" : " – " + end), false);
            design.detail(details, "Work site", employment.optString("work_site"), false);
        });
        design.disclosure(root, R.drawable.personal_phone_call, EmployeeUi.TEAL, EmployeeUi.MINT, "Emergency contact", emergencyOpen, open -> emergencyOpen = open, details -> {
            design.detail(details, "Name", emergency.optString("name"), false);
            design.detail(details, "Relationship", emergency.optString("relationship"), false);
            design.detail(details, "Phone", emergency.optString("phone"), false);
        });

        design.note(root, R.drawable.dtr_info, "Contact HR to update your personal details.", design.shortScreen ? 12 : 16, true, false);
        // Shown until a requests refresh succeeds for this scope, and hidden while a load is
        // running.
        if (lastLoaded == 0 && !loading) design.para(root, "Connect to the company server to load the latest personal details.", 8);
    }

    /**
     * Takes the first letters of the first and last words, for example "ab cd ef" gives "AE". A
     * single word gives one letter, and blank text gives "E".
     */
    private static String initials(String name) {
        String[] parts = name.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) return "E";
        return (parts[0].substring(0, 1)
                + (parts.length > 1 ? parts[parts.length - 1].substring(0, 1) : ""))
                .toUpperCase(Locale.ENGLISH);
    }

  /**
   * Opens at most one password dialog, bound to the session captured here. The network call uses
   * that session, and the result is applied only if the same sign-in is still current.
   */
  void password() {
    bind();
    if (passwordBusy || (passwordDialog != null && passwordDialog.isShowing())) return;
    JSONObject owner = store.session();
    if (owner.optString("scope").isEmpty()) return;

    AccessUi access = new AccessUi(activity);
    LinearLayout body = ui.col();
    body.setPadding(ui.dp(20), ui.dp(10), ui.dp(20), ui.dp(4));
    body.setFocusableInTouchMode(true);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(body);
    EditText current = access.field(body, "Current password", "", "Lock", true);
    EditText next = access.field(body, "New password", "", "Lock", true);
    EditText confirm = access.field(body, "Confirm new password", "", "Lock", true);
    ui.para(body, "Use a passphrase of at least 15 characters, up to 72 UTF-8 bytes.");
    TextView error = ui.text("", 14, MobileUi.ERROR);
    error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    body.addView(error);

    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("Change password")
        .setView(scroll)
        .setPositiveButton("Update password", null)
        .setNegativeButton("Cancel", null)
        .create();
    passwordDialog = dialog;
    // Typed passwords are cleared on every dismissal. The field is reset only if it still points
    // at this dialog.
    dialog.setOnDismissListener(ignored -> {
      current.getText().clear();
      next.getText().clear();
      confirm.getText().clear();
      if (passwordDialog == dialog) passwordDialog = null;
    });
    dialog.show();
    // When the app's private-screen setting applies, `FLAG_SECURE` keeps the dialog out of
    // screenshots and the recent-apps preview.
    if (AppSecurity.privateScreen(activity)) {
      dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
    Button update = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    update.setTextColor(MobileUi.NAVY);
    // Attaching the listener after `show` replaces the default handler, so validation failures
    // keep the dialog open instead of dismissing it.
    update.setOnClickListener(ignored -> {
      if (passwordBusy) return;
      String newPassword = next.getText().toString();
      if (current.length() == 0) {
        current.setError("Enter your current password.");
        current.requestFocus();
        return;
      }
      if (!PasswordRules.validNew(newPassword)) {
        next.setError("Use a passphrase of at least 15 characters, up to 72 UTF-8 bytes.");
        next.requestFocus();
        return;
      }
      if (!newPassword.equals(confirm.getText().toString())) {
        confirm.setError("The new passwords must match.");
        confirm.requestFocus();
        return;
      }
      JSONObject payload = new JSONObject();
      try {
        // Ownership and tenant checks run before the payload is built. A failure shows inline, and
        // the dialog stays editable.
        store.requireCredentialOwner(owner);
        store.requireTenantAccess();
        payload
            .put("current_password", current.getText().toString())
            .put("password", newPassword)
            .put("password_confirmation", newPassword);
      } catch (Exception preparation) {
        error.setText(readableError(preparation));
        return;
      }
      // Every input and both buttons are disabled, and the dialog is made non-cancelable, while
      // the request is in flight.
      passwordBusy = true;
      update.setEnabled(false);
      update.setText("Updating…");
      error.setText("");
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
      dialog.setCancelable(false);
      current.setEnabled(false);
      next.setEnabled(false);
      confirm.setEnabled(false);
      worker.execute(() -> {
        JSONObject response = null;
        String failure = "";
        try {
          response = ApiClient.request(owner, "/mobile/v1/password", payload);
        } catch (Exception e) {
          failure = readableError(e);
        } finally {
          // The passwords are removed from the payload in `finally`, so they don't stay in it
          // after the request ends, whatever the outcome.
          payload.remove("current_password");
          payload.remove("password");
          payload.remove("password_confirmation");
        }
        JSONObject finalResponse = response;
        String finalFailure = failure;
        main.post(() -> {
          passwordBusy = false;
          // A dialog dismissed meanwhile means there is nothing to update. A changed account, a
          // blocked tenant, a new sign-in generation or a locked app closes the dialog without
          // showing a result.
          if (!dialog.isShowing()) return;
          if (!valid(owner.optString("scope")) || store.tenantBlocked()
              || !owner.optString("auth_generation").equals(store.session().optString("auth_generation"))
              || AppSecurity.locked(activity)) {
            dialog.dismiss();
            if (!closed && !activity.isFinishing()) redraw.run();
            return;
          }
          if (finalResponse != null) {
            dialog.dismiss();
            show("Password updated", finalResponse.optString("message", "Use your new password next time you sign in."));
          } else {
            // On failure, the message is shown inline and every control is re-enabled for another
            // attempt.
            error.setText(finalFailure);
            dialog.setCancelable(true);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            update.setEnabled(true);
            update.setText("Update password");
            current.setEnabled(true);
            next.setEnabled(true);
            confirm.setEnabled(true);
          }
        });
      });
    });
  }

  void dismissPassword() {
    if (passwordDialog != null) passwordDialog.dismiss();
  }

  /**
   * Does nothing after `close` or while the activity finishes. A null message falls back to
   * "Please try again.".
   */
  private void show(String title, String message) {
    if (closed || activity.isFinishing()) return;
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message == null ? "Please try again." : message)
        .setPositiveButton("OK", null)
        .show();
  }

    /**
     * Formats ISO dates with the "d MMM yyyy" pattern. Unparseable text is returned as is, and
     * null, empty or "null" shows "Not provided".
     */
    static String prettyDate(String value) {
        try {
            return LocalDate.parse(value).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH));
        } catch (Exception ignored) {
            return value == null || value.isEmpty() || "null".equals(value) ? "Not provided" : value;
        }
    }

  /**
   * Replaces underscores with spaces and capitalizes only the first character, so "rest_day"
   * becomes "Rest day". Null or empty text shows "Pending".
   */
  static String titleCase(String value) {
    if (value == null || value.isEmpty()) return "Pending";
    String spaced = value.replace('_', ' ');
    return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
  }

  private static String readableError(Exception e) {
    // Only server failures and input errors raised here show their own message, when they carry
    // one. Every other exception gets a generic connectivity message.
    boolean actionSpecific = (e instanceof ApiClient.Failure || e instanceof IllegalArgumentException) && e.getMessage() != null;
    return actionSpecific ? e.getMessage() : "The company server could not be reached. Check your internet connection and try again.";
  }

  /**
   * Unlocks the draft only for a first attempt rejected with a 4xx status other than 408. Example:
   * 422 unlocks, while 408, any 5xx, or a network exception keep the draft locked for a retry.
   */
  static boolean canEditAfterFailure(Exception error, boolean previouslySubmitted) {
    if (previouslySubmitted || !(error instanceof ApiClient.Failure)) return false;
    int status = ((ApiClient.Failure) error).status;
    return status >= 400 && status < 500 && status != 408;
  }

  /**
   * Tears down in order: UI pieces first, then a final draft save, then the `closed` flag and the
   * worker. The save runs only when the stored draft still carries this object's UUID, or has
   * none, so a draft already replaced through `acceptScan` is not overwritten.
   */
  void close() {
        leavePage();
    dismissPassword();
    if (!scope.isEmpty() && requestUuid.equals(store.value(draftKey()).optString("uuid", requestUuid))) saveDraft();
    closed = true;
    // Dropping the Base64 text releases the largest field. Queued callbacks see `closed` and do
    // nothing.
    attachmentBase64 = "";
    worker.shutdownNow();
  }
}
