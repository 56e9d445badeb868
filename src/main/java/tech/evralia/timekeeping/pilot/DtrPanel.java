/*
 * Draws the DTR page for the session's scope. It reads the cached server snapshot for the selected
 * cutoff range, merges it with punches stored on the phone through DtrProjection.display, and
 * draws a summary card, one card per day, and sheets for details, cutoff choice and saved photos.
 * Refreshes run on a single worker thread and post their outcome back to the main-thread handler,
 * where a result for a scope or range that has since changed is dropped. bind() and layout() run
 * before each draw so the scope, range and DtrUi match the current session and screen
 * configuration. close() ends all further work.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache-first DTR page. Raw punch pairing is only a fallback for an uncorrected
 * date with no server daily session summary.
 */
final class DtrPanel {
    private final Activity activity;
    private final SecureStore store;
    private final Runnable redraw;
    private final MobileUi ui;
    /**
     * Worker results are posted here, so fields such as loading, queued and error are only read
     * and written on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs at most one DtrCache.refresh at a time. The loading flag also stops a second request
     * from being submitted while one is running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Work dates whose daily stats are hidden. The set outlives redraws, so a collapsed card stays
     * collapsed when the page is rebuilt. It is cleared when the scope or range changes.
     */
    private final Set<String> collapsed = new HashSet<>();
    /**
     * Maps each work date to its day card from the latest render. showDay uses it to find, expand
     * and scroll to a day. Insertion order follows the order of the daily rows.
     */
    private final Map<String, View> cards = new LinkedHashMap<>();
    /**
     * from and to are ISO dates, because customDates parses from with LocalDate.parse. error is
     * shown above the summary until it is cleared or replaced.
     */
    private String scope = "", from = "", to = "", error = "";
    private DtrUi dtrUi;
    private ScrollView viewport;
    /**
     * loading is true while a worker refresh is in flight. queued records a forced refresh
     * requested during that time. closed is set by close() and stops later refreshes, callbacks
     * and saves.
     */
    private boolean loading, queued, closed;
    /**
     * Screen size in dp and the font scale from the last DtrUi build. A change in any of them
     * triggers a rebuild in layout().
     */
    private int width, height;
    private float fontScale;

    /**
     * redraw is expected to rebuild the whole page. State changes here call it instead of patching
     * views.
     */
    DtrPanel(Activity activity, SecureStore store, Runnable redraw) {
        this.activity = activity;
        this.store = store;
        this.redraw = redraw;
        ui = new MobileUi(activity);
    }

    /**
     * Reloads per-scope state only when the session scope differs from the last one seen. Starting
     * from an empty scope, the first bind with a signed-in session loads that scope's saved
     * cutoff, or DtrCache.currentCutoff() when none is saved.
     */
    private void bind() {
        String next = store.session().optString("scope", "");
        if (!scope.equals(next)) {
            // Closes a sheet opened for the previous scope before its state is wiped.
            dismiss();
            collapsed.clear();
            cards.clear();
            // Drops a forced refresh queued for the old scope. A request still in flight finishes,
            // but its result is discarded by the scope check in refresh().
            queued = false;
            scope = next;
            JSONObject saved = store.value("cutoff:" + scope);
            String[] current = DtrCache.currentCutoff();
            from = saved.optString("from", current[0]);
            to = saved.optString("to", current[1]);
            error = "";
        }
    }

    /**
     * Rebuilds DtrUi on first use and whenever the screen width, screen height or font scale
     * changes, so sizing such as narrow and shortScreen is derived again. An open sheet on the old
     * instance is dismissed first.
     */
    private void layout() {
        Configuration c = activity.getResources().getConfiguration();
        if (dtrUi == null || width != c.screenWidthDp || height != c.screenHeightDp
            || fontScale != c.fontScale) {
            dismiss();
            width = c.screenWidthDp;
            height = c.screenHeightDp;
            fontScale = c.fontScale;
            dtrUi = new DtrUi(activity);
        }
    }

    /**
     * Prefers the cache entry keyed by scope and range. Otherwise the scope's history entry is
     * used only if its from and to match the selected range exactly. If neither matches, the empty
     * exact object is returned.
     */
    private JSONObject snapshot() {
        JSONObject exact = store.value(DtrCache.key(scope, from, to));
        if (exact.length() > 0) return exact;
        JSONObject history = store.value("history:" + scope);
        return from.equals(history.optString("from")) && to.equals(history.optString("to"))
            ? history : exact;
    }

    /**
     * A call made while a refresh is running is dropped, or queued when force is true. Scope,
     * range and session are captured before the worker starts, so the completion can tell whether
     * the user moved to another scope or cutoff meanwhile.
     */
    void refresh(boolean force) {
        bind();
        if (closed || scope.isEmpty()) return;
        if (loading) {
            if (force) queued = true;
            return;
        }
        loading = true;
        String requestScope = scope, start = from, end = to;
        JSONObject session = store.session();
        worker.execute(() -> {
            String problem = "";
            try {
                // The return value is not used. The page picks up new data on redraw by reading
                // the store again through snapshot().
                DtrCache.refresh(activity.getApplicationContext(), session, start, end, force);
            } catch (Exception e) {
                // ApiClient.Failure messages are shown as they are. Any other exception, or a
                // Failure with no message, shows the offline notice instead.
                problem = e instanceof ApiClient.Failure && e.getMessage() != null
                    ? e.getMessage()
                    : "Offline or server unavailable. Showing records saved on this phone.";
            }
            final String message = problem;
            main.post(() -> {
                // loading is cleared before the closed check, so the flag never stays set after
                // the callback runs.
                loading = false;
                if (closed) return;
                // A queued forced refresh replaces this result. The new run captures the scope and
                // range current at that moment.
                if (queued) {
                    queued = false;
                    refresh(true);
                    return;
                }
                // Results for a scope or range that changed while the request ran are ignored, and
                // error keeps its previous value.
                if (!requestScope.equals(scope) || !start.equals(from) || !end.equals(to)) return;
                // Re-validate the credential owner before showing the result;
                // skip the redraw if it no longer matches.
                try { store.requireCredentialOwner(session); }
                catch (Exception ignored) { return; }
                error = message;
                redraw.run();
            });
        });
    }

    /**
     * Builds the whole page. The refresh action clears error and starts a forced refresh, unless
     * one is already running. In that case it only redraws and does not queue another refresh.
     */
    void page(LinearLayout host, ScrollView scroller, LinearLayout container, JSONObject company,
              boolean syncing, boolean connected, String message, Runnable openLocation,
              Consumer<String> navigate) {
        bind();
        layout();
        viewport = scroller;
        LinearLayout panel = dtrUi.page(host, scroller, container, "DTR Record", company,
            syncing, connected, loading, openLocation, () -> {
                error = "";
                if (!loading) refresh(true);
                redraw.run();
            }, navigate);
        render(panel, message);
        dtrUi.footer(panel);
    }

    void setGps(GpsSignalQuality.Grade grade) { if (dtrUi != null) dtrUi.setGps(grade); }

    void dismiss() { if (dtrUi != null) dtrUi.dismiss(); }

    /**
     * Releases the views but keeps scope, range and the collapsed set, so coming back to the page
     * shows the same cutoff and expansion state.
     */
    void leave() {
        dismiss();
        cards.clear();
        viewport = null;
        dtrUi = null;
    }

    /**
     * Redraw entry point with no banner message. It still rebinds scope and layout first.
     */
    void render(LinearLayout panel) {
        bind();
        layout();
        render(panel, "");
    }

    /**
     * Only the first 62 daily rows are used, the same count as the longest range accepted in
     * customDates. Rows with status incomplete, pending or not_started form the list behind the
     * summary's details sheet. The count shown there comes from the server's incomplete_days value
     * instead.
     */
    private void render(LinearLayout panel, String message) {
        JSONObject payload = DtrProjection.display(snapshot(), store.events(scope, false, 1000),
            from, to);
        JSONArray daily = payload.optJSONArray("daily");
        JSONArray recentEvents = payload.optJSONArray("events");
        JSONObject summary = payload.optJSONObject("summary");
        List<JSONObject> days = new ArrayList<>();
        List<JSONObject> incomplete = new ArrayList<>();
        if (daily != null) for (int i = 0; i < Math.min(daily.length(), 62); i++) {
            JSONObject row = daily.optJSONObject(i);
            if (row == null) continue;
            days.add(row);
            String status = row.optString("status");
            if ("incomplete".equals(status) || "pending".equals(status) || "not_started".equals(status)) {
                incomplete.add(row);
            }
        }

        // Cleared because dayCard registers each new card again during this pass.
        cards.clear();
        dtrUi.cutoff(panel, range(from, to), this::select);
        // The caller's message is skipped when it equals error, so the same text is never shown
        // twice.
        if (!message.isEmpty() && !message.equals(error)) dtrUi.para(panel, message, 9);
        if (!error.isEmpty()) dtrUi.para(panel, error, 9);
        summary(panel, summary, incomplete);

        LinearLayout heading = ui.row();
        heading.addView(dtrUi.text("Daily records", 18, 0xFF071E35, 3), dtrUi.weight());
        heading.addView(dtrUi.sub(days.size() + (days.size() == 1 ? " record" : " records")));
        dtrUi.block(panel, heading, dtrUi.shortScreen ? 13 : 19);

        // With no daily rows, the page ends with a loading or empty note and no day cards.
        if (days.isEmpty()) {
            LinearLayout empty = dtrUi.card(panel, 9);
            dtrUi.pad(dtrUi.para(empty,
                loading ? "Loading this cutoff…" : "No saved records for this cutoff yet. Connect to download older records.", 0),
                0, 20, 0, 20);
            return;
        }

        // A day is marked open only when the profile's active session has that date and is neither
        // ended nor corrected closed. badge then shows On duty instead of Incomplete.
        JSONObject profile = store.session().optJSONObject("profile");
        JSONObject active = profile == null ? null : profile.optJSONObject("session");
        Map<String, List<JSONObject>> eventsByDate = new LinkedHashMap<>();
        // Groups non-visit events by work_date, falling back to session_date. Each day card
        // receives only its own date's events for badge checks and fallback pairing.
        if (recentEvents != null) for (int i = 0; i < recentEvents.length(); i++) {
            JSONObject event = recentEvents.optJSONObject(i);
            if (event == null || event.optString("type").startsWith("visit_")) continue;
            eventsByDate.computeIfAbsent(event.optString("work_date", event.optString("session_date")),
                ignored -> new ArrayList<>()).add(event);
        }
        for (JSONObject day : days) {
            String workDate = day.optString("work_date");
            boolean open = active != null && workDate.equals(active.optString("date"))
                && !active.optBoolean("ended") && !active.optBoolean("corrected_closed");
            dayCard(panel, day, open, eventsByDate.getOrDefault(workDate, Collections.emptyList()));
        }
        // When the projection returns at least events_limit events (500 if missing), the list may
        // be cut short, so the user is pointed to the server DTR.
        if (recentEvents != null
            && recentEvents.length() >= payload.optInt("events_limit", 500)) {
            dtrUi.para(panel,
                "This cutoff contains many punches. Open the server DTR for the complete evidence trail.", 12);
        }
    }

    /**
     * Metrics show dashes when the projection has no summary. The incomplete row appears only when
     * the server reports incomplete_days above zero. With no summary, a sync note is shown.
     * Otherwise the card only gets bottom padding.
     */
    private void summary(LinearLayout panel, JSONObject summary, List<JSONObject> incomplete) {
        boolean present = summary != null;
        LinearLayout card = dtrUi.card(panel, dtrUi.gap);
        LinearLayout head = ui.row(); LinearLayout copy = ui.col();
        dtrUi.block(copy, dtrUi.text("Timekeeping Summary", dtrUi.narrow ? 16 : 17, 0xFF071E35, 3), 0);
        dtrUi.block(copy, dtrUi.sub("Completed days only"), 2); head.addView(copy, dtrUi.weight());
        LinearLayout infoSlot = ui.row(); infoSlot.setGravity(Gravity.CENTER);
        dtrUi.icon(infoSlot, R.drawable.dtr_info, 0xFF687E94, 19, 0);
        dtrUi.action(infoSlot, "How the totals are calculated", () -> about(summary, incomplete));
        LinearLayout.LayoutParams slot = dtrUi.size(44, 44);
        // Moves the 44×44 dp info slot 11 dp to the right within the header row.
        slot.rightMargin = -dtrUi.dp(11); head.addView(infoSlot, slot);
        dtrUi.block(card, head, dtrUi.shortScreen ? 10 : 14);
        dtrUi.metrics(card, true,
            present ? hours(summary.optInt("worked_min")) : "—",
            present ? summary.optInt("late_min") + "m" : "—",
            present ? summary.optInt("undertime_min") + "m" : "—", false);
        int count = present ? summary.optInt("incomplete_days") : 0;
        if (count > 0) {
            LinearLayout row = ui.row(); row.setMinimumHeight(dtrUi.dp(dtrUi.shortScreen ? 43 : 46));
            dtrUi.icon(row, R.drawable.dtr_clock_alert, 0xFFDF721B, 16, 0);
            String label = count + (count == 1 ? " incomplete day" : " incomplete days");
            TextView text = dtrUi.text(label, dtrUi.narrow ? 12 : 13, 0xFF445973, 1);
            dtrUi.pad(text, 7, 4, 5, 4); row.addView(text, dtrUi.weight());
            row.addView(dtrUi.text("View details", dtrUi.narrow ? 12 : 12.5f, 0xFFB9470A, 2));
            dtrUi.icon(row, R.drawable.dtr_chevron_right, 0xFFB9470A, 15, 1);
            dtrUi.action(row, label + ". View details", () -> details(label, incomplete));
            dtrUi.block(card, row, 0);
        } else if (!present) {
            TextView note = dtrUi.para(card, "Totals update when this cutoff syncs with the server.", 10);
            dtrUi.pad(note, 0, 0, 0, 12);
        } else {
            dtrUi.pad(card, dtrUi.inner, 0, dtrUi.inner, 14);
        }
    }

    /**
     * The sheet explains the totals. With a summary present, it also adds one callout for the
     * first incomplete day that has late minutes, no phone records and a visible late value. The
     * loop stops after that first match. The heading asks why Late is 0m only when the cutoff
     * total itself is zero.
     */
    private void about(JSONObject summary, List<JSONObject> incomplete) {
        dtrUi.sheet("Timekeeping Summary", body -> {
            dtrUi.block(body, dtrUi.text("Completed days only", 14, 0xFF071E35, 3), 0);
            dtrUi.para(body, "The cutoff totals include completed days saved on the server. Punches stored only on your phone are excluded until they sync.", 4);
            if (summary != null) for (JSONObject day : incomplete) {
                if (day.optInt("late_min") > 0 && !day.optBoolean("_has_phone_records")) {
                    String value = dailyMetric(day, "late_min");
                    if ("—".equals(value)) continue;
                    LinearLayout note = dtrUi.callout(body, R.drawable.dtr_clock_3);
                    dtrUi.block(note, dtrUi.text(summary.optInt("late_min") == 0
                        ? "Why is Late still 0m?" : "Late minutes on incomplete days",
                        14, 0xFF071E35, 3), 0);
                    dtrUi.para(note, "The " + value + " shown for " + day(day.optString("work_date"))
                        + " are excluded from the cutoff totals while the day is incomplete.", 4);
                    break;
                }
            }
            dtrUi.button(body, "Got it", true, this::dismiss);
        });
    }

    /**
     * Lists each incomplete day with one explanation, checked in this order: phone records,
     * pending review, time in without time out, no time in, then a generic note. Worked minutes
     * come from the day's single session when it has worked_min, otherwise from the day. Close is
     * shown only for an empty list; otherwise each day offers a jump to its card.
     */
    private void details(String heading, List<JSONObject> incomplete) {
        dtrUi.sheet(heading, body -> {
            if (incomplete.isEmpty()) dtrUi.para(body, "Refresh DTR to download the details for this cutoff.", 4);
            for (JSONObject day : incomplete) {
                String workDate = day.optString("work_date");
                JSONArray sessions = day.optJSONArray("session_summary");
                JSONObject only = sessions != null && sessions.length() == 1
                    ? sessions.optJSONObject(0) : null;
                String title = day(workDate) + (only == null ? "" : " · " + sessionName(only));
                // The first title has no top gap; later titles are spaced 19 dp apart.
                dtrUi.block(body, dtrUi.text(title, 14, 0xFF071E35, 3), body.getChildCount()==0?0:19);
                // For example, a parsable first_in with an empty last_out gives a time for in and
                // a dash for out, which picks the clocked-in message below.
                String in = shortTime(day.optString("first_in")), out = shortTime(day.optString("last_out"));
                dtrUi.para(body, day.optBoolean("_has_phone_records")
                    ? "This record includes phone punches. Check the daily record for its sync status."
                    : "pending".equals(day.optString("status")) ? "This day is awaiting review."
                    : !"—".equals(in) && "—".equals(out)
                    ? "You clocked in at " + in + ". There’s no time out yet, so this day is still marked as incomplete."
                    : "—".equals(in) ? "There’s no time in recorded for this workday."
                    : "This workday is still incomplete. Check the recorded times and any additional sessions.", 5);
                LinearLayout note = dtrUi.callout(body, R.drawable.dtr_clock_alert);
                if (!day.optBoolean("_has_phone_records")) {
                    JSONObject daySummary = only == null || only.isNull("worked_min") ? day : only;
                    String worked = !daySummary.isNull("worked_min")
                        ? "Recorded " + hours(daySummary.optInt("worked_min")) : "";
                    String late = dailyMetric(day, "late_min");
                    if (!"—".equals(late) && day.optInt("late_min") > 0) {
                        worked += (worked.isEmpty() ? "" : " · ") + late + " late";
                    }
                    if (!worked.isEmpty()) dtrUi.block(note,
                        dtrUi.text(worked, 14, 0xFF071E35, 3), 0);
                }
                dtrUi.para(note, "This day is excluded from the cutoff totals until it’s completed and reviewed.", 3);
                dtrUi.button(body, "Show daily record", true, () -> showDay(workDate));
            }
            if (incomplete.isEmpty()) dtrUi.button(body, "Close", true, this::dismiss);
        });
    }

    /**
     * Closes the sheet and jumps to the day's card from the latest render. It returns quietly if
     * that day was not drawn.
     */
    private void showDay(String workDate) {
        dismiss();
        View row = cards.get(workDate);
        if (row == null) return;
        // Expand the requested daily breakdown if that day was collapsed.
        if (collapsed.contains(workDate)) row.findViewWithTag("toggle:" + workDate).performClick();
        // Posted so the expanded card is laid out before its position is measured.
        row.post(() -> {
            // The page may have been redrawn or left before this runs. A replaced or detached card
            // is skipped.
            if (viewport == null || cards.get(workDate) != row || !row.isAttachedToWindow()) return;
            Rect target = new Rect(); row.getDrawingRect(target);
            viewport.offsetDescendantRectToMyCoords(row, target);
            // Aims 12 dp above the card. It scrolls only when the card is partly above or below
            // the visible area.
            int scroll = Math.max(0, target.top - dtrUi.dp(12));
            if (target.top < viewport.getScrollY()
                || target.bottom > viewport.getScrollY() + viewport.getHeight()) {
                viewport.smoothScrollTo(0, scroll);
            }
            row.setBackground(ui.border(0xFFFFFFFF, 0xFFFFA36B, dtrUi.radius));
            row.announceForAccessibility(day(workDate) + ". Daily record.");
            // Returns the highlighted border to the normal one after 1.4 s, but only if the card
            // is still current and the UI still exists.
            row.postDelayed(() -> { if (cards.get(workDate) == row && dtrUi != null) row.setBackground(
                ui.border(0xFFFFFFFF, 0xFFE3E9F1, dtrUi.radius)); }, 1400);
        });
    }

    /**
     * For an additional session, number minus one names it, with 2 assumed when missing and a
     * floor of 1. Number 3 gives Additional work 2, and a missing number gives Additional work 1.
     */
    private static String sessionName(JSONObject item) {
        return "additional".equals(item.optString("kind"))
            ? "Additional work " + Math.max(1, item.optInt("number", 2) - 1) : "Regular shift";
    }

    /**
     * Picks one label by priority. Phone-record states come first (conflict, then review, then
     * pending, then updating), followed by HR credit, an open or incomplete extra session, review
     * statuses on the day or on any event, time in without time out, and finally the day status.
     */
    private static String badge(JSONObject day, boolean active, List<JSONObject> events) {
        if (day.optBoolean("_has_phone_records")) return day.optBoolean("_phone_conflict")
            ? "Needs HR help" : day.optBoolean("_phone_review") ? "Needs review"
            : day.optBoolean("_phone_pending") ? "Saved on phone" : "Updating DTR";
        if ("approved_exception".equals(day.optString("regular_status"))) return "HR credited";
        String additional = day.optString("additional_status"), status = day.optString("status");
        if ("open".equals(additional) || "incomplete".equals(additional)) return "Extra session incomplete";
        if ("pending".equals(status) || "for_review".equals(status) || "review".equals(status)) return "Needs review";
        for (JSONObject event : events) if ("for_review".equals(event.optString("state"))) return "Needs review";
        if (!empty(day.optString("first_in")) && empty(day.optString("last_out")))
            return active ? "On duty" : "Incomplete";
        // present shows as Complete, an empty status as Incomplete, and any other status is
        // title-cased by EmployeePanels.
        return "present".equals(status) ? "Complete" : empty(status) ? "Incomplete"
            : EmployeePanels.titleCase(status);
    }

    /**
     * Builds one day card and registers it in cards under its work date. Server session summaries
     * are drawn when present; otherwise raw events are paired. Pending phone punches and a
     * saved-photo button follow. The stats section can be collapsed by tapping the header.
     */
    private void dayCard(LinearLayout panel, JSONObject day, boolean active, List<JSONObject> rawEvents) {
        String workDate = day.optString("work_date"), result = badge(day, active, rawEvents);
        List<JSONObject> sessions = new ArrayList<>();
        JSONArray array = day.optJSONArray("session_summary");
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.optJSONObject(i); if (value != null) sessions.add(value);
        }
        // With no session summaries, the subtitle reads Approved exception or Regular shift.
        // Otherwise it names the first session.
        String shift = sessions.isEmpty() ? ("approved_exception".equals(day.optString("regular_status"))
            ? "Approved exception" : "Regular shift") : sessionName(sessions.get(0));
        LinearLayout block = dtrUi.card(panel, dtrUi.shortScreen ? 8 : 10);
        LinearLayout header = ui.row(); LinearLayout text = ui.col();
        cards.put(workDate, block); block.setTag("day:" + workDate);
        dtrUi.pad(header, 0, dtrUi.rowSpace, 0, dtrUi.rowSpace);
        dtrUi.block(text, dtrUi.text(day(workDate), dtrUi.narrow ? 15 : 16, 0xFF071E35, 3), 0);
        dtrUi.block(text, dtrUi.sub(shift), 2); dtrUi.pad(text, 0, 0, 5, 0); header.addView(text, dtrUi.weight());
        // Only On duty and Complete get the highlighted chip style.
        dtrUi.chip(header, result, "On duty".equals(result) || "Complete".equals(result));
        ImageView chevron = dtrUi.icon(R.drawable.dtr_chevron_down, 0xFF73869C, 18);
        LinearLayout.LayoutParams chevronSize = dtrUi.size(18, 18);
        chevronSize.leftMargin = dtrUi.dp(dtrUi.narrow ? 6 : 10); header.addView(chevron, chevronSize);
        header.setTag("toggle:" + workDate); dtrUi.block(block, header, 0);
        if (!sessions.isEmpty()) for (int i = 0; i < sessions.size(); i++) {
            renderSession(block, day, sessions.get(i), i, sessions.size());
        } else fallbackPairs(block, day, rawEvents);
        JSONArray updates = day.optJSONArray("_phone_updates");
        if (updates != null) {
            dtrUi.para(block, "New phone punches · pending sync", 6);
            for (int i = 0; i < updates.length(); i++) {
                JSONObject value = updates.optJSONObject(i);
                if (value != null) ui.detail(block, AttendanceState.label(value.optString("type")),
                    shortTime(value.optString("captured_at")));
            }
        }
        if (day.optBoolean("_phone_pending")) dtrUi.button(block, "View saved photos", false, this::showSavedPhotos);
        LinearLayout stats = ui.col(); stats.setTag("stats:" + workDate); dtrUi.line(stats);
        String late = dailyMetric(day, "late_min");
        dtrUi.metrics(stats, false, dailyMetric(day, "worked_min"), late,
            dailyMetric(day, "undertime_min"), !"—".equals(late) && day.optInt("late_min") > 0);
        // Adds a 12 dp gap when pending phone content sits above the stats.
        dtrUi.block(block, stats, day.optBoolean("_phone_pending") || updates != null ? 12 : 0);
        String accessible = day(workDate) + ", " + shift + ", " + result;
        // Applies the state held in collapsed to the stats visibility, the chevron angle and the
        // spoken description. It runs once at build time, so a redrawn card matches its earlier
        // state.
        Runnable toggle = () -> {
            boolean expanded = !collapsed.contains(workDate);
            stats.setVisibility(expanded ? View.VISIBLE : View.GONE);
            chevron.setRotation(expanded ? 180 : 0);
            header.setContentDescription(accessible + (expanded
                ? ". Collapse daily breakdown" : ". Expand daily breakdown"));
        };
        dtrUi.action(header, accessible, () -> {
            // Set.add returns false when the date is already present, which then removes it. Each
            // tap flips membership: the first tap collapses the card, the second expands it.
            if (!collapsed.add(workDate)) collapsed.remove(workDate); toggle.run();
        }); toggle.run();
    }

    /**
     * Later sessions get a title row; the first is named in the card header instead. Phone
     * sessions show their sync status and break punches. Server sessions get a Recorded line only
     * when the day has several sessions or this one is additional.
     */
    private void renderSession(LinearLayout block, JSONObject day, JSONObject session, int index, int total) {
        boolean additional = "additional".equals(session.optString("kind"));
        if (index > 0) {
            TextView title = dtrUi.text(sessionName(session), 14, 0xFF071E35, 3);
            dtrUi.pad(title, 0, 7, 0, 9); dtrUi.block(block, title, 0);
        }
        dtrUi.times(block, shortTime(session.optString("first_in")),
            shortTime(session.optString("last_out")), "Time in", "Time out");
        if (session.optBoolean("_phone")) {
            String status = day.optBoolean("_phone_conflict") ? "Saved on phone · needs HR help"
                : day.optBoolean("_phone_pending") ? "Saved on phone · pending sync" : "Received by server · updating DTR";
            dtrUi.pad(dtrUi.para(block, status, 0), 0, 0, 0, 10);
            JSONArray breaks = session.optJSONArray("_phone_breaks");
            if (breaks != null) for (int i = 0; i < breaks.length(); i++) {
                JSONObject value = breaks.optJSONObject(i);
                if (value != null) ui.detail(block, AttendanceState.label(value.optString("type")),
                    shortTime(value.optString("captured_at")));
            }
        } else if (total > 1 || additional) {
            String worked = session.isNull("worked_min") ? "—" : hours(session.optInt("worked_min"));
            // A complete additional session adds the HR review note, a complete regular one adds
            // nothing, and an incomplete one adds incomplete. worked_min 450 reads Recorded 7h
            // 30m.
            dtrUi.pad(dtrUi.para(block, "Recorded " + worked + (session.optBoolean("complete")
                ? additional ? " · subject to HR review" : "" : " · incomplete"), 0), 0, 0, 0, 10);
        }
    }

    /**
     * Pairs raw punches in time order into rows; an unmatched start or end is
     * shown against a dash.
     */
    private void fallbackPairs(LinearLayout block, JSONObject day, List<JSONObject> raw) {
        List<JSONObject> punches = new ArrayList<>();
        // Once a correction is applied, raw punches are ignored and the day's own first_in and
        // last_out are shown. Otherwise only in, out and break punches with a positive
        // attendance_id that were not rejected are paired.
        if (!day.optBoolean("correction_applied")) for (JSONObject event : raw) {
            String type = event.optString("type");
            if (event.optLong("attendance_id") > 0 && !"rejected".equals(event.optString("state"))
                && ("in".equals(type) || "out".equals(type) || "break_in".equals(type)
                || "break_out".equals(type))) punches.add(event);
        }
        if (punches.isEmpty()) {
            // An approved exception with no punches shows no time rows at all.
            if (!"approved_exception".equals(day.optString("regular_status"))) {
                dtrUi.times(block, shortTime(day.optString("first_in")), shortTime(day.optString("last_out")),
                    "Time in", "Time out");
            }
            return;
        }
        punches.sort(Comparator.comparingLong(event ->
            AttendanceState.parseTime(event.optString("captured_at"))));
        // An in or break_in opens a row, and an out or break_out closes it. A second open before a
        // close ends the earlier row with a dash. For in, break_out, break_in: a Time in row
        // ending at Lunch out, then a Lunch in row with Time out as a dash.
        String openTime = ""; String openLabel = "Time in";
        for (JSONObject event : punches) {
            String type = event.optString("type"), current = shortTime(event.optString("captured_at"));
            if ("in".equals(type) || "break_in".equals(type)) {
                if (!openTime.isEmpty()) dtrUi.times(block, openTime, "—", openLabel, "Time out");
                openTime = current; openLabel = "break_in".equals(type) ? "Lunch in" : "Time in";
            } else {
                dtrUi.times(block, openTime.isEmpty() ? "—" : openTime, current, openLabel,
                    "break_out".equals(type) ? "Lunch out" : "Time out");
                openTime = ""; openLabel = "Time in";
            }
        }
        if (!openTime.isEmpty()) dtrUi.times(block, openTime, "—", openLabel, "Time out");
    }

    /**
     * Formats one daily metric, or a dash when it must not be shown. Days with phone records, null
     * values and negative values always give a dash. Worked minutes use hours(); other keys read
     * as N min. A day with time in, no time out and late_min 15 shows late as 15 min and worked as
     * a dash.
     */
    static String dailyMetric(JSONObject day, String key) {
        if (day.optBoolean("_has_phone_records")) return "—";
        if (day.isNull(key) || day.optInt(key, -1) < 0) return "—";
        String status = day.optString("regular_status", "");
        boolean exception = "approved_exception".equals(status);
        boolean hasIn = !empty(day.optString("first_in")), hasOut = !empty(day.optString("last_out"));
        boolean workdayComputed = "present".equals(status)
            || (hasIn && hasOut && !"incomplete".equals(status) && !"incomplete".equals(day.optString("status")));
        // Late shows once a time in exists; the other metrics need a completed
        // day, unless HR approved an exception.
        boolean visible = "late_min".equals(key) ? (exception || hasIn) : (exception || workdayComputed);
        if (!visible) return "—";
        int value = day.optInt(key);
        return "worked_min".equals(key) ? hours(value) : value + " min";
    }

    /**
     * Shows the pending photos in a scrollable dialog.
     */
    private void showSavedPhotos() {
        LinearLayout panel = ui.col(); ScrollView scroller = new ScrollView(activity); scroller.addView(panel);
        pendingPhotos(panel);
        new AlertDialog.Builder(activity).setTitle("Saved attendance photos").setView(scroller)
            .setPositiveButton("Close", null).show();
    }

    /**
     * Lists non-visit previews in pending or blocked_conflict state whose session date lies inside
     * the selected range. ISO date strings compare correctly as text. A new card starts whenever
     * the date differs from the previous listed photo, so grouping follows list order.
     */
    private void pendingPhotos(LinearLayout panel) {
        JSONArray photos = store.pendingPreviews(scope);
        LinearLayout block = null; String lastDate = "";
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.optJSONObject(i);
            if (photo == null || photo.optString("type").startsWith("visit_")) continue;
            if (!"pending".equals(photo.optString("_state")) && !"blocked_conflict".equals(photo.optString("_state"))) continue;
            // Falls back to the capture time's date when session_date is missing.
            String sessionDate = photo.optString("session_date", AttendanceState.date(
                AttendanceState.parseTime(photo.optString("captured_at"))));
            if (sessionDate.compareTo(from) < 0 || sessionDate.compareTo(to) > 0) continue;
            if (block == null || !lastDate.equals(sessionDate)) {
                block = ui.card(panel); ui.title(block, day(sessionDate), 18); block.addView(ui.chip("Saved on this phone", false));
                ui.para(block, "Photo stays here until the server confirms receipt."); lastDate = sessionDate;
            }
            LinearLayout row = ui.row(); String base64 = photo.optString("_thumbnail");
            // A thumbnail that fails to decode leaves the row with text only. decodeByteArray
            // returns null for unreadable data, and decode exceptions are swallowed.
            if (!base64.isEmpty()) try {
                byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    ImageView image = new ImageView(activity); image.setImageBitmap(bitmap);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setContentDescription("Pending attendance photo");
                    LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(ui.dp(64), ui.dp(64));
                    size.setMargins(0, ui.dp(8), ui.dp(12), ui.dp(8)); row.addView(image, size);
                    // Tapping the thumbnail opens the same bitmap in a larger preview dialog.
                    image.setOnClickListener(v -> { ImageView full = new ImageView(activity);
                        full.setImageBitmap(bitmap); full.setAdjustViewBounds(true);
                        new AlertDialog.Builder(activity).setTitle("Saved attendance preview").setView(full)
                            .setPositiveButton("Close", null).show(); });
                }
            } catch (Exception ignored) {}
            LinearLayout text = ui.col();
            ui.title(text, AttendanceState.label(photo.optString("type")), 16);
            String status = "blocked_conflict".equals(photo.optString("_state"))
                ? "Needs HR help · photo kept" : "Pending sync";
            ui.para(text, shortTime(photo.optString("captured_at")) + " · " + status); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            block.addView(row);
        }
    }

    /**
     * Same day gives d MMM yyyy. Different years give both dates in full. Same month gives the
     * start day, a dash, then the full end date. Otherwise the start shows without its year.
     * Unparsable input is joined as it is.
     */
    static String range(String start, String end) {
        try {
            LocalDate first = LocalDate.parse(start), last = LocalDate.parse(end);
            DateTimeFormatter full = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
            if (first.equals(last)) return first.format(full);
            if (first.getYear() != last.getYear()) return first.format(full) + " – " + last.format(full);
            if (first.getMonthValue() == last.getMonthValue())
                return first.getDayOfMonth() + "–" + last.format(full);
            return first.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)) + " – "
                + last.format(full);
        } catch (Exception ignored) {
            return start + " – " + end;
        }
    }

    /**
     * Options are keyed by their formatted label, so equal ranges collapse into one entry. The
     * current range is listed first, then the server's known cutoffs, then the 16th-to-month-end
     * and 1st-to-15th periods of this month and the five before it. Picking the range already
     * selected only closes the sheet.
     */
    private void select() {
        Map<String, String[]> options = new LinkedHashMap<>(); add(options, from, to);
        JSONArray known = store.value("history:" + scope).optJSONArray("cutoffs");
        if (known != null) for (int i = 0; i < known.length(); i++) {
            JSONObject item = known.optJSONObject(i);
            if (item != null) add(options, item.optString("date_from"), item.optString("date_to"));
        }
        // The current month comes from the Asia/Manila calendar, not the device zone.
        LocalDate month = LocalDate.now(ZoneId.of("Asia/Manila")).withDayOfMonth(1);
        for (int i = 0; i < 6; i++) {
            LocalDate current = month.minusMonths(i);
            add(options, current.withDayOfMonth(16).toString(), current.withDayOfMonth(current.lengthOfMonth()).toString());
            add(options, current.toString(), current.withDayOfMonth(15).toString());
        }
        dtrUi.sheet("Select cutoff", body -> {
            dtrUi.block(body, dtrUi.sub("Choose a pay period or select your own dates."), 0);
            dtrUi.button(body, "Choose other dates…", false, () -> { dismiss(); customDates(); });
            for (Map.Entry<String, String[]> option : options.entrySet()) {
                String[] cutoff = option.getValue();
                boolean selected = from.equals(cutoff[0]) && to.equals(cutoff[1]);
                dtrUi.choice(body, option.getKey(), selected, () -> {
                    dismiss(); if (!selected) choose(cutoff[0], cutoff[1]); });
            }
        });
    }

    /**
     * Ranges that DtrCache.requireRange rejects are left out. A later range with the same label
     * replaces the stored dates but keeps the first entry's position.
     */
    private void add(Map<String, String[]> values, String start, String end) {
        try { DtrCache.requireRange(start, end); } catch (RuntimeException ignored) { return; }
        values.put(range(start, end), new String[]{start, end});
    }

    /**
     * Two pickers run in sequence: the start date, then the end date, with the second opening on
     * the chosen start. DatePickerDialog months are zero-based, hence the plus and minus one.
     */
    private void customDates() {
        LocalDate current = LocalDate.parse(from);
        new DatePickerDialog(activity, (startPicker, year, month, day) -> {
            LocalDate start = LocalDate.of(year, month + 1, day);
            new DatePickerDialog(activity, (endPicker, endYear, endMonth, endDay) -> {
                LocalDate end = LocalDate.of(endYear, endMonth + 1, endDay);
                try { DtrCache.requireRange(start.toString(), end.toString()); }
                catch (IllegalArgumentException invalid) {
                    // Explain the accepted bounds instead of applying an
                    // invalid range.
                    new AlertDialog.Builder(activity)
                        .setTitle("Select 1–62 days")
                        .setMessage("The cutoff end must be on or after the start, within 62 days.")
                        .setPositiveButton("OK", null)
                        .show();
                    return;
                }
                choose(start.toString(), end.toString()); }, start.getYear(),
                start.getMonthValue() - 1, start.getDayOfMonth()).show();
        }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
    }

    private void choose(String start, String end) {
        // Never persist a new range after another identity or lifecycle change.
        if (closed || !scope.equals(store.session().optString("scope")) || store.tenantBlocked()) return;
        try {
            store.put("cutoff:" + scope, new JSONObject().put("from", start).put("to", end));
        } catch (Exception e) {
            // Leave the visible selection unchanged if it cannot be saved.
            error = "Could not save this cutoff. Your previous selection is unchanged.";
            redraw.run();
            return;
        }
        // A new range resets expansion and card state, scrolls to the top, starts a forced refresh
        // and redraws at once from the cache.
        from = start; to = end; error = ""; collapsed.clear(); cards.clear();
        if (viewport != null) viewport.scrollTo(0, 0); refresh(true); redraw.run();
    }

    /**
     * Treats the text null as empty, since org.json optString turns a JSON null into that string.
     */
    private static boolean empty(String value) {
        return value == null || value.isEmpty() || "null".equals(value);
    }

    /**
     * Formats as EEE, d MMM, and returns the input unchanged when it doesn't parse.
     */
    private static String day(String date) {
        try {
            return LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH));
        } catch (Exception ignored) {
            return date;
        }
    }

    /**
     * Splits minutes into hours and remaining minutes: 480 gives 8h and 450 gives 7h 30m.
     */
    private static String hours(int minutes) {
        int remainder = minutes % 60;
        return remainder == 0 ? minutes / 60 + "h"
            : minutes / 60 + "h " + remainder + "m";
    }

    /**
     * Shows a dash when parseTime gives zero or less. Otherwise it prints a 12-hour clock time in
     * Asia/Manila, for example 08:05 AM.
     */
    static String shortTime(String value) {
        long millis = AttendanceState.parseTime(value);
        if (millis <= 0) return "—";
        return Instant.ofEpochMilli(millis).atZone(ZoneId.of("Asia/Manila"))
            .format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH));
    }

    /**
     * Sets closed first so callbacks already running return early. It then drops posted callbacks
     * and interrupts the worker. After this, refresh() and choose() return without doing anything.
     */
    void close() {
        closed = true;
        leave();
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }
}
