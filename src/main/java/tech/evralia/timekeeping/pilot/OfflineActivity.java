/*
 * Drives the employee attendance screen: each draw() rereads the stored session, rebuilds an
 * AttendanceState from server and queued local events, and replaces the whole view tree with the
 * Home terminal, result, history, DTR or employee pages. A punch runs beginCapture, access and
 * policy gates, location and camera permission checks, the camera activity, onActivityResult, a
 * final location check, then store.enqueue and the receipt. draft and capturing carry that punch
 * across the asynchronous steps and block redraws and navigation. Lifecycle callbacks start and
 * stop periodic sync, the GPS indicator, provider broadcasts and the post-unlock preparation
 * overlay, while active and dead gate every posted callback.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Location updates are requested on the main looper and timed work goes through the main Handler,
 * so in those paths the many boolean flags below are read and written from the main thread.
 */
public final class OfflineActivity extends ProtectedActivity {
    /**
     * PHOTO is the camera result code. GPS and CAMERA are permission request codes. Enrollment
     * uses its own code, VerificationPanel.CAMERA_PERMISSION (74).
     */
    private static final int PHOTO = 41, GPS = 42, CAMERA = 40;
    private static final int NAVY = MobileUi.NAVY, ORANGE = MobileUi.ORANGE, MUTED = MobileUi.MUTED, BG = MobileUi.BG;
    private SecureStore store;
    /**
     * profile, session and rules are replaced by reload() on every draw; captureProfile and
     * captureSession are frozen when a capture starts, so the saved record is checked against the
     * profile and session that were current when the punch began, even if a sync replaces the
     * stored session meanwhile.
     */
    private JSONObject profile, session, rules, draft, captureProfile, captureSession;
    private AttendanceState attendance;
    /**
     * draftPhoto holds the JPEG bytes read from the CaptureProvider file for the record being
     * built; lastPhoto keeps them after saving for the result view, and result() reloads it from
     * the "pending-photo:" store entry when the activity was recreated and the bytes are gone.
     */
    private byte[] draftPhoto, lastPhoto;
    private LocationManager locations;
    private LocationListener listener;
    /**
     * Posted by startLocation to fire after 30 seconds without a fresh fix; stopLocation removes
     * it so a finished or cancelled lookup cannot report a late failure.
     */
    private Runnable gpsTimeout;
    /**
     * Held so lifecycle callbacks and timeOff can dismiss them; visitConfirmation is the "Confirm
     * your attendance" preview dialog, and captureFeedback is non-null only while
     * showCaptureFeedback's timed dialog is up.
     */
    private AlertDialog locationDialog, visitConfirmation, preparationDialog, captureFeedback;
    private final AutomaticTime phoneTime = new AutomaticTime(this);
    private LinearLayout root, body;
    private ScrollView pageScroll;
    /**
     * capturing is set in beginCaptureAllowed and cleared by showSavedReceipt, clearDraft or
     * strictUnavailable; while it is true draw(), navigate(), sync() and logout() return early.
     * resumeLocation and resumePreview remember a capture step skipped because the activity was
     * paused, and onResume replays it. captureSyncRequested records a denial-alerting sync asked
     * for while another sync was running.
     */
    private boolean active, dead, capturing, pendingEnd, locationBeforeCamera, syncing, resumePreview, resumeLocation, captureSyncRequested;
    private boolean connected, providerReceiverRegistered, strictCapture, checkingAccess, faceRetake, visitOpen, verificationOpen;
    private NetworkReconnect networkReconnect;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * tab values act as page keys: "Home", "Attendance result", "Recent activity", "DTR Record",
     * "Request", "Profile" and "Settings". renderedTab is the tab last put on screen; draw() keeps
     * the scroll offset only when redrawing that same tab, so setting it to "" makes the next draw
     * start at the top.
     */
    private String scope = "", tab = "Home", workDate = "", notice = "", pendingType, visitName = "", visitSite = "", visitRemarks = "", renderedTab = "";
    private long lastHomeLocationAttempt, preparationStarted;
    /**
     * Up to 1000 queued events for the current scope, reloaded on each reload(); both the merged
     * state and the history list read from it.
     */
    private JSONArray localEvents = new JSONArray();
    /**
     * lastPhotoUuid and receiptScope identify the record on the result page and the session scope
     * it was saved under. feedbackKey holds "uuid:OUTCOME" for the automatic retake already
     * triggered, so repeated draws of the same result do not retrigger it; onPause clears it.
     */
    private String lastPhotoUuid = "", receiptScope = "", feedbackKey = "";
    /**
     * The AttendancePreparation unlock revision the overlay last ran for; -1 means no revision
     * matches, so the next prepareAfterUnlock runs again.
     */
    private long preparedUnlock = -1L;
    private final PreparationWindow preparationWindow = new PreparationWindow();
    private String preparationScope = "";
    private BrandGlowView preparationView;
    /**
     * Polls every 100 ms while the preparation overlay is shown. It stops when the activity is
     * paused, finishing or locked, or when the stored scope no longer matches the one preparation
     * started for. Camera and location readiness count only if the profile allows capture;
     * complete then also needs warmed face resources and a location the policy accepts.
     * preparationWindow decides from elapsed time, completion and any problem whether to keep
     * waiting.
     */
    private final Runnable preparationTick = new Runnable() { @Override public void run() {
        if (dead || !active || isFinishing() || AppSecurity.locked(OfflineActivity.this) ||
            !preparationScope.equals(store.session().optString("scope", ""))) { finishPreparation(); return; }
        boolean cameraReady = profile != null && attendanceAppDenial().isEmpty();
        if (cameraReady) AttendancePreparation.warm(OfflineActivity.this);
        Location accepted = locationSession.best(l -> profile != null && locationDecision(l, profile, connected).allowed);
        boolean complete = profile != null && (!cameraReady || (AttendancePreparation.ready() && accepted != null));
        String problem = preparationProblem(cameraReady);
        if (preparationWindow.waiting(SystemClock.elapsedRealtime(), complete, !problem.isEmpty())) {
            main.postDelayed(this, 100L);
            return;
        }
        // Once waiting ends, a recovery dialog is shown only if the window reports it is required;
        // with no specific problem found, the message blames a missing accepted location first,
        // otherwise the face resources.
        boolean required = preparationWindow.recoveryRequired();
        if (required && problem.isEmpty()) problem = accepted == null
            ? locationProblem() : "The face capture resources are not ready. Retry preparation or reopen the app.";
        finishPreparation();
        if (required) showPreparationRecovery(problem);
    } };
    private PersonalPunchPanel terminal;
    private EmployeePanels panels;
    private VerificationPanel verification;
    private DtrPanel dtr;
    private GpsSignalView gpsBadge; private TextView connectionBadge;
    private AttendanceLocationSession locationSession;
    private Location latestLocation;
    private boolean preparingHomeLocation;
    private String homeLocationState = "";
    private MobileUi ui;
    /**
     * Fires on GPS provider toggles. On Home it restarts home location preparation; during a
     * capture, GPS being switched off aborts the draft at once rather than waiting for the
     * location timeout.
     */
    private final BroadcastReceiver providerReceiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
        updateGpsBadge();
        if (!capturing && "Home".equals(tab)) {
            lastHomeLocationAttempt = 0L; prepareHomeLocation();
        }
        if (capturing && !gpsOn()) { stopLocation(); clearDraft("Turn on GPS before recording attendance."); }
    } };
    /**
     * Re-evaluates the best location and the badge once a second; onResume restarts it and onPause
     * removes it, and it stops rescheduling itself once the activity is inactive or dead.
     */
    private final Runnable gpsIndicatorTick = new Runnable() { @Override public void run() {
        if (active && !dead) { onLocationChanged(); main.postDelayed(this, 1000L); }
    } };

    /**
     * Restores a shown receipt from saved state, builds the panels with draw as their redraw
     * callback and resolves the location services. draw() here does nothing because active stays
     * false until onResume, which performs the first real render. An empty session sends the user
     * to sign-in; any store exception goes to storageError, which marks the activity dead.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); ui = new MobileUi(this); terminal = new PersonalPunchPanel(this, ui);
        store = SecureStore.get(this);
        networkReconnect = new NetworkReconnect(this, this::internetRestored);
        // Only a non-empty receipt uuid reopens the result page; draw() still drops back to Home
        // if receiptScope no longer matches the session scope.
        if (saved != null) {
            lastPhotoUuid = saved.getString("receipt_uuid", "");
            receiptScope = saved.getString("receipt_scope", "");
            if (!lastPhotoUuid.isEmpty()) tab = "Attendance result";
        }
        panels = new EmployeePanels(this, store, this::draw);
        verification = new VerificationPanel(this, store, this::draw, this::enrollCamera);
        dtr = new DtrPanel(this, store, this::draw);
        getWindow().setStatusBarColor(MobileUi.NAVY); getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationSession = AttendanceLocationSession.get(this);
        try { if (store.session().length() == 0) { openSignIn(); finish(); return; } draw(); SyncJobService.schedule(this); }
        catch (Exception ex) { storageError(ex); }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) is 44 pixels.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    private TextView label(String s,int sp,int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setLineSpacing(dp(3),1);return t;}
    private void heading(LinearLayout p,String s,int sp){TextView t=label(s,sp,NAVY);t.setTypeface(null,android.graphics.Typeface.BOLD);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(10);p.addView(t,lp);}
    private TextView para(LinearLayout p,String s){TextView t=label(s,14,MUTED);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(12);p.addView(t,lp);return t;}
    private LinearLayout card(){return ui.card(body);}
    private Button button(LinearLayout p,String s,boolean primary,Runnable r){return ui.button(p,s,primary,r);}
    /**
     * Returns the child object or a new empty one, so callers can chain optString and optBoolean
     * without null checks; the empty object is not attached to the parent, so writing into it
     * changes nothing stored.
     */
    private JSONObject obj(JSONObject p,String k){JSONObject v=p==null?null:p.optJSONObject(k);return v==null?new JSONObject():v;}
    /**
     * getJSONObject and getString throw when the session lacks profile or scope, which reaches
     * storageError through draw(). connected needs both a stored connected flag and a check under
     * 90 seconds old: checked 100 seconds ago counts as offline even if the flag is true.
     */
    private void reload() throws Exception {
        session = store.session(); profile = session.getJSONObject("profile"); rules = obj(profile,"rules"); scope = session.getString("scope");
        localEvents = store.events(scope,false,1000);
        JSONObject status = store.value("connection");
        connected = status.optBoolean("connected", false) && System.currentTimeMillis() - status.optLong("checked_at", 0) < 90_000;
        buildState();
    }
    /**
     * Merges the server's session events with the device queue into one time-ordered list. Server
     * request_uuids are collected first so a local copy of a record the server already knows is
     * skipped; local records with the same uuid as an earlier local record are skipped too,
     * including every empty uuid after the first.
     */
    private List<JSONObject> allEvents() throws Exception {
        List<JSONObject> out = new ArrayList<>(); Set<String> uuids = new HashSet<>(); JSONObject sessionJson = obj(profile, "session");
        JSONArray serverEvents = sessionJson.optJSONArray("events");
        if (serverEvents != null) for (int i = 0; i < serverEvents.length(); i++) {
            JSONObject event = serverEvents.optJSONObject(i);
            if (event != null && !event.optString("request_uuid", "").isEmpty()) uuids.add(event.optString("request_uuid"));
        }
        JSONArray accepted = sessionJson.optJSONArray("effective_events");
        // effective_events is preferred; when the server sends only events, those are used for
        // both the uuid set and the state.
        if (accepted == null) accepted = serverEvents;
        if (accepted != null) for (int i = 0; i < accepted.length(); i++) {
            // Copies the event through its JSON text so stamping session_date and captured_at does
            // not alter the profile's own arrays; captured_at falls back from at to punched_at to
            // captured_at.
            JSONObject event = new JSONObject(accepted.getJSONObject(i).toString());
            if (!AttendanceState.contributesToState(true, event.optString("status", ""), true)) continue;
            event.put("session_date", sessionJson.optString("date", ""))
                .put("captured_at", event.optString("at", event.optString("punched_at", event.optString("captured_at", ""))));
            out.add(event);
        }
        for (int i = 0; i < localEvents.length(); i++) {
            JSONObject event = localEvents.getJSONObject(i);
            if (!uuids.add(event.optString("request_uuid", ""))) continue;
            JSONObject receipt = obj(event, "_receipt");
            boolean server = receipt.optLong("attendance_id", 0) > 0 || receipt.optLong("visit_id", 0) > 0;
            if (!StrictFaceRules.contributesToState(false, event.optString("type"), event.optString("_state"),
                    server, !event.optString("face_challenge_token", "").isEmpty(), strictRequired(), event.optBoolean("local_verified"))) continue;
            // A synced local record dated the server's current session date is left out, since the
            // server list already covers that day; pending records and records from other dates
            // are kept.
            if ("pending".equals(event.optString("_state")) ||
                !sessionJson.optString("date", "").equals(event.optString("session_date", ""))) out.add(event);
        }
        // Sorted ascending by parsed captured_at, so later loops can take the last matching event
        // as the most recent.
        out.sort(Comparator.comparingLong(event -> AttendanceState.parseTime(event.optString("captured_at", ""))));
        return out;
    }
    /**
     * Derives workDate and the AttendanceState for this screen. It finds the most recent non-visit
     * event not in the future, uses its session date (or the server's date when there is none) and
     * the earliest Time In or server workday start for that date, then lets WorkdayResolver pick
     * workDate. The shift and rules for that date decide lunch and mode flags, and the day's
     * events are applied in time order with server context in between.
     */
    private void buildState() throws Exception {
        long now = store.captureClock().getLong("epoch_ms");
        JSONObject shift = obj(profile,"shift"), sessionJson = obj(profile,"session");
        JSONObject nextShift = obj(sessionJson,"next_regular_shift");
        String nextDate = sessionJson.optString("next_regular_date", "");
        List<JSONObject> events = allEvents();
        JSONObject last = null;
        // Events whose captured_at lies ahead of the capture clock are ignored, so a record
        // stamped in the future cannot become the latest punch.
        for (JSONObject event : events)
            if (!event.optString("type").startsWith("visit_") && AttendanceState.parseTime(event.optString("captured_at","")) <= now) last = event;
        String lastDate = last == null ? sessionJson.optString("date","") : last.optString("session_date","");
        long firstIn = 0;
        for (JSONObject event : events) {
            if (!lastDate.equals(event.optString("session_date","")) || !"in".equals(event.optString("type"))) continue;
            long punchedAt = AttendanceState.parseTime(event.optString("captured_at",""));
            if (punchedAt > 0 && (firstIn == 0 || punchedAt < firstIn)) firstIn = punchedAt;
        }
        // If the latest punch is filed under the server's next regular date instead of its current
        // date, that next shift's start and end feed the resolver.
        if (!lastDate.equals(sessionJson.optString("date","")) && lastDate.equals(nextDate) && nextShift.length() > 0) shift = nextShift;
        JSONObject effectiveShift = shift;
        // Server timestamps for workday start and the next regular shift apply only when the
        // latest punch is on the server's current date; otherwise they are zeroed and ignored.
        long workdayStartedAt = lastDate.equals(sessionJson.optString("date","")) ? AttendanceState.parseTime(
            sessionJson.optString("workday_started_at","")) : 0L;
        if (workdayStartedAt > 0 && (firstIn == 0 || workdayStartedAt < firstIn)) firstIn = workdayStartedAt;
        long nextShiftStart = lastDate.equals(sessionJson.optString("date","")) ? AttendanceState.parseTime(
            sessionJson.optString("next_regular_at", "")) : 0L;
        long nextRuleStart = lastDate.equals(sessionJson.optString("date","")) ? AttendanceState.parseTime(
            sessionJson.optString("next_regular_ready_at", "")) : 0L;
        String nextRuleDate = lastDate.equals(sessionJson.optString("date","")) ? sessionJson.optString("next_regular_date","") : "";
        // Once the clock passes next_regular_at on the current date, the resolver is given the
        // next shift's start and end times.
        if (lastDate.equals(sessionJson.optString("date","")) && nextShiftStart > 0 && now >= nextShiftStart && nextShift.length() > 0) effectiveShift = nextShift;
        workDate = WorkdayResolver.resolve(now, effectiveShift.optString("start_time",""), effectiveShift.optString("end_time",""),
            lastDate, firstIn, last == null ? 0 : AttendanceState.parseTime(last.optString("captured_at","")),
            last == null ? "" : last.optString("type"),
            nextShiftStart, nextRuleStart, nextRuleDate);
        JSONObject effectiveRules = rules;
        // When the resolved workday is the next regular date, its shift and, if sent, its rules
        // replace the current ones for the flags below.
        if (workDate.equals(nextDate) && nextShift.length() > 0) {
            shift = nextShift;
            JSONObject nextRules = obj(sessionJson,"next_regular_rules");
            if (nextRules.length() > 0) {
                effectiveRules = nextRules;
            }
        }
        // "required" makes lunch mandatory; "follow_shift" (the default) makes it mandatory only
        // when the shift's break_mode is "actual"; any other value leaves it optional.
        String lunchPolicy = effectiveRules.optString("lunch_policy", "follow_shift");
        boolean lunchMandatory = "required".equals(lunchPolicy) ||
            ("follow_shift".equals(lunchPolicy) && "actual".equals(shift.optString("break_mode")));
        attendance = new AttendanceState("multiple".equals(effectiveRules.optString("attendance_mode")),
            lunchMandatory, "required".equals(lunchPolicy),
            effectiveRules.optBoolean("additional_sessions", false));
        // The server's visit state is the default; the day's visit events below override it, and
        // because events are time-ordered the last visit_in or visit_out wins.
        visitOpen = sessionJson.optBoolean("visit_open",false); visitName = sessionJson.optString("site_name","");
        List<JSONObject> unconfirmed = new ArrayList<>();
        for (JSONObject event : events) {
            // An event without session_date is assigned the date of its captured_at.
            if (!workDate.equals(event.optString("session_date", AttendanceState.date(AttendanceState.parseTime(
                event.optString("captured_at", "")))))) continue;
            if (AttendanceState.parseTime(event.optString("captured_at","")) > now) continue;
            String type = event.optString("type","");
            if (type.startsWith("visit_")) { visitOpen = "visit_in".equals(type); if (visitOpen) visitName = event.optString("site_name",""); continue; }
            // Pending device records are applied after the server's session state below.
            if ("pending".equals(event.optString("_state"))) unconfirmed.add(event);
            else attendance.apply(type, event.optBoolean("end_shift", false),
                event.optString("work_session_kind", "regular"), event.optInt("work_session_no", 1));
        }
        // Server session context applies only when workDate is the server's current date. With
        // additional sessions enabled it receives kind, number, regular completion and additional
        // status, accepting camelCase keys as fallbacks; otherwise an ended or corrected-closed
        // session closes the state.
        if (workDate.equals(sessionJson.optString("date",""))) {
            if (attendance.additionalEnabled) attendance.serverContext(
                sessionJson.optString("session_kind", sessionJson.optString("sessionKind", "regular")),
                sessionJson.optInt("session_number", sessionJson.optInt("sessionNumber", 1)),
                sessionJson.optBoolean("regular_complete", sessionJson.optBoolean("regularComplete", false)),
                sessionJson.optString("additional_status", sessionJson.optString("additionalStatus", "none")));
            else if (sessionJson.optBoolean("ended", false) || sessionJson.optBoolean("corrected_closed", false))
                attendance.serverClosed();
            JSONArray allowed = sessionJson.optJSONArray("allowed_types");
            // The server's allowed_types replace the locally derived actions only when no pending
            // device records exist for the day.
            if (unconfirmed.isEmpty() && allowed != null) {
                List<String> values = new ArrayList<>();
                for (int i=0;i<allowed.length();i++) values.add(allowed.optString(i));
                attendance.setServerActions(values);
            }
        }
        for (JSONObject event : unconfirmed) attendance.apply(event.optString("type"), event.optBoolean("end_shift", false),
            event.optString("work_session_kind", "regular"), event.optInt("work_session_no", 1));
    }

    /**
     * Recreates the punch panel with the new configuration and redraws, keeping all capture state
     * because the activity itself is not recreated here.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); terminal=new PersonalPunchPanel(this,ui); draw();
    }
    /**
     * Only the result page is persisted, so after recreation onCreate can reopen that receipt.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ("Attendance result".equals(tab)) {
            outState.putString("receipt_uuid", lastPhotoUuid);
            outState.putString("receipt_scope", receiptScope);
        }
    }

    /**
     * Ignored during a capture. Stops any location lookup, forgets the receipt when leaving the
     * result page, redraws, then starts the DTR or employee panel load for the new tab.
     */
    private void navigate(String next) {
        if (capturing) return; stopLocation();
        lastHomeLocationAttempt = 0L;
        if ("Attendance result".equals(tab) && !"Attendance result".equals(next)) forgetReceipt();
        tab=next; verificationOpen=false; notice=""; draw();
        if ("DTR Record".equals(next)) dtr.refresh(false);
        if ("Request".equals(next) || "Profile".equals(next)) panels.load(false);
    }
    private void forgetReceipt() {
        lastPhoto = null;
        lastPhotoUuid = "";
        receiptScope = "";
    }
    private boolean resultView() { return "Attendance result".equals(tab); }
    private boolean employeeTab() { return "Request".equals(tab) || "Profile".equals(tab) || "Settings".equals(tab); }
    /**
     * Tabs that show sync status in their body; when none is visible, sync() only refreshes the
     * connection badge instead of redrawing.
     */
    private boolean syncVisible() {
        return ("Settings".equals(tab) && !verificationOpen) || "Home".equals(tab)
            || "Recent activity".equals(tab) || resultView() || "DTR Record".equals(tab) || store.tenantBlocked();
    }
    /**
     * The result page gets only the brand and GPS badge; other terminal pages also get the Recent
     * activity button and the title row.
     */
    private void terminalHeader(LinearLayout header) {
        LinearLayout row = ui.row();
        LinearLayout brand = column(); ui.brandLogo(brand,true,true);
        row.addView(brand, new LinearLayout.LayoutParams(0,-2,1));
        if (!resultView()) terminal.iconButton(row,"Clock","Recent activity",() -> navigate("Recent activity"));
        gpsBadge=new GpsSignalView(this); gpsBadge.setOnClickListener(v -> openLocationSettings());
        row.addView(gpsBadge,new LinearLayout.LayoutParams(dp(70),dp(48))); updateGpsBadge(); header.addView(row);
        if (resultView()) return;
        LinearLayout titleRow = ui.row();
        TextView title = label(resultView() ? "Attendance result" : "Attendance", 21, Color.WHITE);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        titleRow.addView(title, new LinearLayout.LayoutParams(0,-2,1));
        header.addView(titleRow);
    }

    /**
     * Rebuilds the whole screen from stored data. Skipped while inactive, dead, finishing or
     * capturing, so a sync callback cannot tear down views mid-capture. An empty session ends in
     * sign-in. Exactly one of three layouts is built: the DTR page, an employee page, or the
     * header-plus-scroll layout for Home, result and history; store failures go to storageError.
     */
    private void draw() {
        if (!active || dead || isFinishing() || capturing) return;
        try {
            if (store.session().length() == 0) { openSignIn(); finish(); return; }
            // The scroll offset survives only a redraw of the tab already on screen; switching
            // tabs starts at the top.
            int savedScroll = pageScroll != null && tab.equals(renderedTab) ? pageScroll.getScrollY() : 0;
            reload();
            // A receipt saved under another scope is dropped and the page falls back to Home.
            if (resultView() && !scope.equals(receiptScope)) { forgetReceipt(); tab = "Home"; }
            boolean terminalShell = !store.tenantBlocked() &&
                ("Home".equals(tab) || resultView());
            getWindow().setNavigationBarColor(terminalShell ? NAVY : Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(
                terminalShell ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            connectionBadge = null; gpsBadge = null; root=column();
            root.setBackgroundColor(terminalShell ? PersonalPunchPanel.BACKDROP : BG);
            // Pads the root by the system window insets so content stays clear of the status and
            // navigation bars.
            root.setOnApplyWindowInsetsListener((view,insets) -> {
                view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
                return insets;
            });
            if (!employeeTab() || store.tenantBlocked()) panels.leavePage();
            if ("DTR Record".equals(tab) && !store.tenantBlocked()) {
                ScrollView scroll = new ScrollView(this); pageScroll = scroll;
                body = column(); body.setFocusableInTouchMode(true);
                dtr.page(root,scroll,body,obj(profile,"company"),syncing,connected,notice,
                    this::openLocationSettings,target -> {
                        if ("DTR Record".equals(target)) scroll.smoothScrollTo(0, 0); else navigate(target);
                    });
                updateGpsBadge(); setContentView(root); body.requestFocus();
                // Restores the scroll after layout; the identity check makes a post from a screen
                // already replaced do nothing.
                renderedTab = tab; scroll.post(() -> { if (scroll == pageScroll) scroll.scrollTo(0, savedScroll); });
                return;
            }
            // Leaving the DTR page releases its state; the employee panels are released above in
            // the same way.
            dtr.leave();
            if (employeeTab() && !store.tenantBlocked()) {
                EmployeeUi design=panels.design();
                boolean settingsPage="Settings".equals(tab);
                ScrollView scroll=new ScrollView(this); pageScroll=scroll;
                LinearLayout content=column(); content.setFocusableInTouchMode(true);
                body=design.page(root,scroll,content,tab,obj(profile,"company"),syncing,connected,
                    settingsPage ? syncing : panels.loading(),this::openLocationSettings,
                    settingsPage ? () -> sync(true) : panels::refresh,target -> {
                        if (target.equals(tab) && !verificationOpen) scroll.smoothScrollTo(0, 0); else navigate(target);
                    });
                if(!notice.isEmpty()){
                    LinearLayout notificationCard=design.card(body,0);
                    design.pad(notificationCard,design.inner,9,design.inner,9);
                    design.note(notificationCard,R.drawable.dtr_info,notice,0,false,true);
                    ((LinearLayout.LayoutParams)notificationCard.getLayoutParams()).bottomMargin=design.dp(design.gap);
                }
                if(settingsPage) settings(); else if("Profile".equals(tab)) panels.profile(body,profile); else panels.requests(body);
                design.footer(body);
                updateGpsBadge(); setContentView(root); content.requestFocus();
                renderedTab = tab; scroll.post(() -> { if (scroll == pageScroll) scroll.scrollTo(0, savedScroll); });
                return;
            }
            LinearLayout header=column();
            header.setPadding(dp(16),dp(terminalShell?6:14),dp(16),dp(terminalShell?2:16));
            header.setBackground(ui.background(MobileUi.NAVY,0));
            if(terminalShell) terminalHeader(header); else {
                ui.brandLogo(header,true,true);
                LinearLayout row=ui.row(); TextView tv=label("Home".equals(tab)?"Attendance":tab,24,Color.WHITE);
                tv.setTypeface(null,android.graphics.Typeface.BOLD);row.addView(tv,new LinearLayout.LayoutParams(0,-2,1));
                connectionBadge=label(syncing?"Syncing…":(connected?"● Online":"● Offline"),10,NAVY);
                connectionBadge.setTypeface(null,android.graphics.Typeface.BOLD);connectionBadge.setPadding(dp(7),dp(4),dp(7),dp(4));
                updateConnectionBadge();row.addView(connectionBadge);
                gpsBadge=new GpsSignalView(this); gpsBadge.setOnClickListener(v -> openLocationSettings());
                row.addView(gpsBadge,new LinearLayout.LayoutParams(dp(88),dp(58)));updateGpsBadge();
                header.addView(row);JSONObject company=obj(profile,"company");
                if(!company.optString("name").isEmpty())header.addView(label(company.optString("name")+" · "+company.optString("code"),11,Color.rgb(190,207,225)));
            }
            root.addView(header);
            pageScroll = new ScrollView(this); pageScroll.setFillViewport(true);
            pageScroll.setClipToPadding(false); body=column();
            body.setFocusableInTouchMode(true);
            // Centres the terminal content: a 800 dp wide screen with a 600 dp content width gets
            // (800-600)/2 = 100 dp each side, while a 360 dp phone gives a negative value and
            // falls back to 14 dp.
            int shellPadding = terminalShell
                ? Math.max(14, (getResources().getConfiguration().screenWidthDp - (terminal.wide ? 1_080 : 600)) / 2)
                : 16;
            body.setPadding(dp(shellPadding),dp(terminalShell ? 8 : 16),dp(shellPadding),dp(8));
            pageScroll.addView(body); root.addView(pageScroll,new LinearLayout.LayoutParams(-1,0,1));
            // On the Home terminal, offline and unreachable notices are hidden while disconnected.
            if (!resultView() && !notice.isEmpty() && (!terminalShell || !"Home".equals(tab) || connected
                || (!notice.startsWith("Server unreachable") && !notice.startsWith("Offline."))
            )) {
                TextView tv=label(notice,12,terminalShell?PersonalPunchPanel.SOFT:MUTED);
                tv.setPadding(dp(10),dp(8),dp(10),dp(9)); body.addView(tv);
            }
            // A blocked company shows only the access screen, with no bottom navigation.
            if(store.tenantBlocked()){companyAccessScreen();ui.brandFooter(body);setContentView(root);return;}
            // prepareHomeLocation is posted so it runs after this draw has finished and set the
            // content view.
            if ("Home".equals(tab)) { home(); main.post(this::prepareHomeLocation); } else if (resultView()) result(); else if ("Recent activity".equals(tab)) history();
            if(!terminalShell) ui.brandFooter(body);
            // The result page has no navigation bar; after it is shown, capture feedback may start
            // an automatic retake.
            if(resultView()){setContentView(root);renderedTab=tab;main.post(this::presentCaptureFeedback);return;}
            LinearLayout nav=new LinearLayout(this); nav.setPadding(dp(3),dp(6),dp(3),dp(4));
            nav.setBackgroundColor(terminalShell ? NAVY : Color.WHITE);
            nav.setElevation(dp(5));
            for (String label:new String[]{"Request","DTR Record","Home","Profile","Settings"}) {
                // Home stays highlighted while Recent activity is open, since that page is reached
                // from Home.
                boolean selected = tab.equals(label)||("Home".equals(label)&&"Recent activity".equals(tab));
                LinearLayout item=column();item.setGravity(Gravity.CENTER);
                LinearLayout holder=column(); holder.setGravity(Gravity.CENTER);
                holder.setBackground(ui.background(selected ? ORANGE : (terminalShell ? NAVY : Color.WHITE),11));
                holder.addView(new MobileUi.Icon(this,label,selected ? NAVY : (terminalShell ? PersonalPunchPanel.SOFT : MUTED)), new LinearLayout.LayoutParams(dp(26),dp(26)));
                item.addView(holder,new LinearLayout.LayoutParams(dp(40),dp(36)));
                TextView t=label(label,10,terminalShell ? (selected ? MobileUi.ORANGE : PersonalPunchPanel.SOFT) : (selected ? NAVY : MUTED));
                t.setGravity(Gravity.CENTER);
                if(selected)t.setTypeface(null,android.graphics.Typeface.BOLD);item.addView(t,new LinearLayout.LayoutParams(-1,-2));
                nav.addView(item,new LinearLayout.LayoutParams(0,dp(58),1));
                item.setContentDescription(label); item.setOnClickListener(v->navigate(label));
            }
            root.addView(nav); setContentView(root); body.requestFocus();
            renderedTab = tab; pageScroll.post(() -> { if (pageScroll != null) pageScroll.scrollTo(0, savedScroll); });
        } catch (Exception e){storageError(e);}
    }
    /**
     * The "suspended" state shows a suspension title; other states ask to sign in again, and only
     * "reauth_required" adds the sign-in button, which logs out first.
     */
    private void companyAccessScreen(){
        LinearLayout l=card();String state=store.tenantAccess().optString("state","");
        heading(l,"suspended".equals(state)?"Company access suspended":"Sign in again",21);
        para(l,store.tenantAccessMessage());
        para(l,"Time In/Out, face enrollment and photo uploads are unavailable. "+
            store.countPending(scope)+" saved record(s) remain encrypted on this phone.");
        button(l,syncing?"Checking access…":"Check company access",true,()->sync(false)).setEnabled(!syncing);
        if("reauth_required".equals(state))button(l,"Sign in to the same account",false,this::logout);
        para(l,"Keep the app installed. Your saved attendance can be reviewed after HR restores access and you sign in again.");
    }
    private void checkBeforeCapture(boolean ignoreCooldown,Runnable completion){
        checkBeforeCapture(ignoreCooldown,false,completion);
    }
    /**
     * Asks SyncEngine whether capture is allowed before running completion. checkingAccess blocks
     * overlapping checks and disables the punch buttons meanwhile. A reply arriving after the
     * activity paused is dropped; a denial becomes the notice; otherwise tenant access is verified
     * once more before completion runs, and its exception message becomes the notice.
     */
    private void checkBeforeCapture(boolean ignoreCooldown,boolean allowCachedWhenBlocked,Runnable completion){
        if(checkingAccess||capturing||dead)return;checkingAccess=true;notice="Checking company access…";draw();
        SyncEngine.checkCapture(this,ignoreCooldown,allowCachedWhenBlocked,(allowed,online,message)->{checkingAccess=false;
            if(dead||!active||isFinishing())return;connected=online;
            if(!allowed){notice=message;draw();return;}
            try{store.requireTenantAccess();notice="";completion.run();}catch(Exception ex){notice=ex.getMessage();draw();}
        });
    }
    private String person(){return obj(profile,"employee").optString("name","Employee");}
    /**
     * Checks in priority order: needs review, additional-work status, completed, on duty, on
     * break, then ready for Time In.
     */
    private String stateText(){if(attendance.invalid)return "Needs review";if(attendance.additionalEnabled&&attendance.regularComplete)return "working".equals(attendance.state)?"Additional work ongoing":"Regular shift completed";if(attendance.ended||"out".equals(attendance.state))return "Shift completed";if("working".equals(attendance.state))return "On Duty";if("break".equals(attendance.state))return "On lunch break";return "Ready for Time In";}
    /**
     * Builds the Home terminal. Punching needs automatic time, no app or location denial, no
     * strict record waiting for the server and no access check running, and each button
     * additionally needs its action in the allowed list. Break actions get their own buttons, all
     * sharing canPunch.
     */
    private void home(){
        List<String> allowed=attendance.allowed(); String reason=attendanceAppDenial();
        String locationDenial=homeLocationDenial();
        if(reason.isEmpty())reason=locationDenial;
        boolean manualTime=AutomaticTime.manual(this), strictPending=pendingStrict(); boolean canPunch=!manualTime&&reason.isEmpty()&&!strictPending&&!checkingAccess;
        JSONObject employee=obj(profile,"employee"), face=obj(profile,"face");
        String employeeNo=employee.optString("employee_no","");
        LinearLayout header=column(), actions=column();
        LinearLayout summary=terminal.guide(person()+(employeeNo.isEmpty()?"":" · "+employeeNo),this::cameraAction);
        terminal.centered(header,obj(profile,"company").optString("name",""),terminal.tablet?19:16,Color.WHITE,true);
        connectionBadge=terminal.centered(header,"",12,PersonalPunchPanel.MINT,true);
        String connection=connected?"Online":"Offline";
        connectionBadge.setText("approved".equals(face.optString("status"))&&LocalFaceVerifier.ready(obj(face,"cache"))
            ?connection+" · Approved face ready":connection);
        showClock(header);
        LinearLayout row=ui.row();
        terminal.punch(row,"Time In",true,canPunch&&allowed.contains("in"),()->beginCapture("in",false));
        terminal.punch(row,"Time Out",false,canPunch&&allowed.contains("out"),()->beginCapture("out",false));
        actions.addView(row);
        for(String s:allowed) if("break_out".equals(s)||"break_in".equals(s)) button(actions,AttendanceState.label(s),false,()->beginCapture(s,false)).setEnabled(canPunch);
        // Status priority: manual time, then a denial, then a pending strict record, then a
        // review-needed day. With no actions it shows stateText; with exactly one it says "Ready
        // for" when an accepted location already exists, otherwise "Tap to prepare"; with several
        // it shows stateText.
        int pending=store.countPending(scope); String status=manualTime?"Tap to turn on automatic date & time":(reason.isEmpty()?(strictPending?"Waiting for server confirmation. Open Recent activity to sync.":(attendance.invalid?"Sync your records and ask HR to review this workday.":(allowed.isEmpty()?stateText():(allowed.size()==1?(locationSession.best(l->locationDecision(l,profile,connected).allowed)!=null?"Ready for ":"Tap to prepare ")+AttendanceState.label(allowed.get(0)):stateText())))):reason);
        // After the regular shift is complete, Time In starts additional work.
        if (attendance.regularComplete && canPunch && !allowed.isEmpty()) {
            status += " · Additional work";
        }
        TextView statusText=terminal.centered(actions,status,13,Color.WHITE,true);
        statusText.setPadding(0,dp(8),0,0);
        if(manualTime){statusText.setMinHeight(dp(48));statusText.setTextColor(-18045);statusText.setFocusable(true);statusText.setOnClickListener(v->phoneTime.block());}
        // The pending count comes from the store, so it includes records for the current scope
        // that the merged state may filter out.
        terminal.centered(actions,pending>0?(connected?pending+" waiting to sync":("Offline · "+pending+" saved on this phone, pending sync")):(connected?"No pending punches":"Offline · No pending punches"),12,PersonalPunchPanel.SOFT,false);
        // Shows the assigned office and a retry when location is denied or timed out.
        if(!locationDenial.isEmpty()||locationSession.timedOut()){
            terminal.centered(actions,"Assigned office: "+AttendanceLocationPolicy.officeName(profile.optJSONObject("location_policy")),12,PersonalPunchPanel.SOFT,false);
            button(actions,"Retry location",false,()->{locationSession.startHome();prepareHomeLocation();});
        }
        // Wide screens place the summary beside the clock and actions; narrower ones stack header,
        // summary and actions.
        if (terminal.wide) {
            LinearLayout controls = column();
            controls.addView(header);
            actions.setPadding(0, dp(16), 0, 0);
            controls.addView(actions);
            terminal.arrange(body, summary, controls);
        } else {
            body.addView(header);
            LinearLayout.LayoutParams spacing=new LinearLayout.LayoutParams(-1,-2);spacing.topMargin=dp(9);spacing.bottomMargin=dp(11);body.addView(summary,spacing);body.addView(actions);
        }
        String unresolved=obj(profile,"session").optString("previous_unresolved","");
        // The literal text "null" is treated as no unresolved earlier workday.
        if(!unresolved.isEmpty() && !"null".equals(unresolved)) terminal.centered(body,"Earlier workday ("+unresolved+") needs a Time Out or HR review.",12,PersonalPunchPanel.SOFT,false);
        if(rules.optBoolean("client_visits_enabled",false)) shortcut("Visit","Client Visits",visitOpen?"Current visit · "+visitName:"Record a client visit",true,()->visitForm(visitOpen?"visit_out":"visit_in"));
    }
    private void showClock(LinearLayout parent){
        // Uses the capture clock's epoch_ms, falling back to system time, and always formats in
        // the Asia/Manila zone regardless of the phone's zone; epoch 0 shows 08:00 AM and Thu, 1
        // Jan 1970.
        ZonedDateTime manila=Instant.ofEpochMilli(store.captureClock().optLong("epoch_ms", System.currentTimeMillis())).atZone(ZoneId.of("Asia/Manila"));
        terminal.centered(parent,manila.format(DateTimeFormatter.ofPattern("hh:mm a",Locale.ENGLISH)),terminal.tablet?40:34,Color.WHITE,true);
        terminal.centered(parent,manila.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy",Locale.ENGLISH)),13,PersonalPunchPanel.SOFT,false);
    }
    private void history(){LinearLayout l=card();showLocal(l,50);button(l,syncing?"Syncing…":"Sync now",false,()->sync(true)).setEnabled(!syncing);button(l,"Back to Home",false,()->navigate("Home"));}
    /**
     * Returns the first reason capture is refused, or "" when it is allowed: the store's own
     * denial, then the company's online and offline policy, then an outstanding refresh token, a
     * paused device, and for strict face capture an unapproved face or a face cache that is not
     * ready.
     */
    private String attendanceAppDenial(){
        if(!store.captureDenialMessage().isEmpty())return store.captureDenialMessage();
        JSONObject access = obj(profile, "attendance_access");
        String reason = AttendanceAppPolicy.denial(access.optBoolean("can_capture",true),
            access.optBoolean("offline_allowed",true),
            connected,access.optString("message",""),access.optString("offline_message",""));
        if(!reason.isEmpty()) return reason;
        if(!store.attendanceRefreshToken(scope).isEmpty()) return "Sync to refresh your attendance after the last server result.";
        if(store.punchPaused()) return "Connect and sync to check the device assigned by HR.";
        JSONObject face = obj(profile,"face");
        if(strictRequired() && !"approved".equals(face.optString("status"))) return face.optString("enrollment_message","Open Face photo in Settings to check your enrollment.");
        if(strictRequired() && !LocalFaceVerifier.ready(obj(face,"cache"))) return "Sync to load your approved face on this phone.";
        return "";
    }
    /**
     * Time In is labelled as additional work once the regular shift is complete.
     */
    private String punchLabel(String type){
        if(!"in".equals(type))return AttendanceState.label(type);
        return attendance.regularComplete?"Time In · Additional work":"Time In · Regular shift";
    }
    /**
     * Entry point from the guide panel. With one allowed action it starts at once; with several it
     * shows a chooser whose labels are built from the same list, so the tapped index maps straight
     * back to the action.
     */
    private void cameraAction(){if(capturing||phoneTime.block())return;String reason=attendanceAppDenial();if(!reason.isEmpty()){notice=reason;draw();return;}List<String>actions=attendance.allowed();if(pendingStrict()){new AlertDialog.Builder(this).setMessage("Sync pending attendance before starting another capture.").setPositiveButton("Sync now",(d,w)->sync(true)).setNegativeButton("Close",null).show();return;}if(actions.isEmpty()){new AlertDialog.Builder(this).setTitle(stateText()).setMessage("There is no attendance action available for this workday.").setPositiveButton("OK",null).show();return;}if(actions.size()==1){beginCapture(actions.get(0),false);return;}String[] labels=new String[actions.size()];for(int i=0;i<actions.size();i++)labels[i]=punchLabel(actions.get(i));new AlertDialog.Builder(this).setTitle("Record attendance").setItems(labels,(d,w)->beginCapture(actions.get(w),false)).show();}
    /**
     * With bottomMargin true the card gets a 12 dp top margin and 7 dp vertical padding, and the
     * title's gap below shrinks from 10 dp to 2 dp.
     */
    private void shortcut(String icon,String title,String subtitle,boolean bottomMargin,Runnable r){LinearLayout card=card(),row=ui.row();if(bottomMargin){card.setPadding(card.getPaddingLeft(),dp(7),card.getPaddingRight(),dp(7));LinearLayout.LayoutParams parameter=(LinearLayout.LayoutParams)card.getLayoutParams();parameter.topMargin=dp(12);card.setLayoutParams(parameter);}MobileUi.Icon badge=new MobileUi.Icon(this,icon,ORANGE);badge.setBackground(ui.background(Color.rgb(255,240,228),12));badge.setPadding(dp(8),dp(8),dp(8),dp(8));row.addView(badge,new LinearLayout.LayoutParams(dp(42),dp(42)));LinearLayout text=column();text.setPadding(dp(13),0,dp(5),0);TextView head=label(title,18,NAVY);head.setTypeface(null,android.graphics.Typeface.BOLD);LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-1,-2);pp.bottomMargin=dp(bottomMargin?2:10);text.addView(head,pp);text.addView(label(subtitle,13,MUTED));row.addView(text,new LinearLayout.LayoutParams(0,-2,1));row.addView(new MobileUi.Icon(this,"Chevron",MUTED),new LinearLayout.LayoutParams(dp(17),dp(25)));card.addView(row);card.setOnClickListener(v->r.run());}
    /**
     * When verificationOpen is set, only the back control and the verification panel are drawn;
     * clearing renderedTab makes both directions open at the top.
     */
    private void settings(){
        EmployeeUi design=panels.design();
        if(verificationOpen){ design.control(body,"Back to Settings",0,false,0,()->{ verificationOpen=false; renderedTab=""; draw(); }); verification.render(body,profile); return; }
        JSONObject face=obj(profile,"face"),company=obj(profile,"company");
        // The title-cased status is compared ignoring case, so "approved" from the server still
        // counts as approved.
        String status=EmployeePanels.titleCase(face.optString("status","not enrolled")); boolean approved="approved".equalsIgnoreCase(status);
        String update=face.optBoolean("pending_update")?"Update awaiting HR":"Update your picture";
        LinearLayout faceCard=design.card(body,0),row=ui.row();
        int p=design.shortScreen?11:design.small?13:15;design.pad(row,0,p,0,p);
        design.tile(row,R.drawable.personal_scan_face,-1_745_386,-3_867,design.narrow?32:design.small?36:41,design.narrow?19:23);
        LinearLayout text=design.caption(row,"Face photo",update,design.small?8:10,design.small?14:15);
        // Large type or a status longer than 10 characters moves the chip onto its own line under
        // the caption.
        if(design.largeType||status.length()>10){LinearLayout line=ui.row();design.chip(line,status,approved);design.block(text,line,4);}else design.chip(row,status,approved);
        design.arrow(row);design.block(faceCard,row,0);
        design.action(faceCard,"Face photo, "+status+", "+update,()->{verificationOpen=true; renderedTab=""; draw();});

        LinearLayout connection=design.card(body,design.gap);design.pad(connection,design.inner,p,design.inner,p);
        LinearLayout title=ui.row();design.title(title,"Company & account",16.5f);
        design.info(title,"About your company connection",()->design.explain("Company & account","Your company administrator manages the connection. Contact HR if the company details need to change."));
        design.block(connection,title,0);LinearLayout details=ui.col();
        design.detail(details,"Company",company.optString("name","Not yet refreshed"),true);design.detail(details,"Company code",company.optString("code","Sync to update"),true);design.block(connection,details,7);
        offlineRow(design,connection);

        design.heading(body,"Preferences",design.shortScreen?13:18);LinearLayout list=design.card(body,design.shortScreen?8:9);
        design.preference(list,R.drawable.personal_key_round,-1_745_386,-3_867,"Change password","",panels::password);
        String alarmSummary=AlarmSettingsView.summary(this);
        // "No reminders" shows Off, "All reminders paused" shows Paused, and any other summary
        // keeps its first word plus "on", so a summary starting "2 " shows "2 on".
        String alarmValue="No reminders".equals(alarmSummary)?"Off":"All reminders paused".equals(alarmSummary)?"Paused":alarmSummary.split(" ")[0]+" on";
        design.preference(list,R.drawable.personal_alarm_clock,-16_022_933,-1_902_608,"Attendance alarms",alarmValue,
            ()->AlarmSettingsView.showDialog(this,this::draw));
        design.preference(list,R.drawable.personal_shield_check,-13_345_140,-1_379_588,"App security","",()->startActivity(new Intent(this,AppSecurityActivity.class)));
        AppRelease.bind(this,design.preference(list,R.drawable.personal_download,-11_112_308,-1_182_984,
            "Check for updates","v1.0.7",null),"Check for updates");
        LinearLayout exit=ui.row();exit.setGravity(Gravity.CENTER);exit.setMinimumHeight(dp(44));design.icon(exit,R.drawable.dtr_log_out,-4_832_448,17,0);design.append(exit,design.text("Sign out",13.5f,-4_832_448,2),8);
        design.action(exit,"Sign out",()->new AlertDialog.Builder(this).setTitle("Sign out of this account?")
            .setMessage("Saved attendance stays protected on this phone. Sign back into the same company and account to sync pending records.")
            .setPositiveButton("Sign out",(d,w)->logout()).setNegativeButton("Cancel",null).show());
        design.block(body,exit,design.shortScreen?7:12);
    }
    /**
     * Summarises whether offline capture would work now. Ready needs capture and offline allowed
     * by policy, no denial, an approved device, a known clock, a non-empty offline lease that
     * expires after now, a ready face cache, and offline permission for Time In or Time Out. A
     * policy that disallows offline replaces any other denial text.
     */
    private void offlineRow(EmployeeUi design, LinearLayout parent){
        JSONObject attendanceAccess=obj(profile,"attendance_access");long expiry=AttendanceState.parseTime(profile.optString("offline_expires_at",""));long now=store.captureClock().optLong("epoch_ms",0);
        String reason=attendanceAppDenial();if(!attendanceAccess.optBoolean("offline_allowed",true))reason=attendanceAccess.optString("offline_message","Connect before recording attendance.");
        boolean allowed=attendanceAccess.optBoolean("can_capture",true)&&attendanceAccess.optBoolean("offline_allowed",true),deviceApproved="approved".equals(obj(profile,"device").optString("status"));
        boolean ready=allowed&&reason.isEmpty()&&deviceApproved&&now>0&&expiry>now&&!profile.optString("offline_lease","").isEmpty()
            &&LocalFaceVerifier.ready(obj(obj(profile,"face"),"cache"))&&(offlineTypeAllowed("in")||offlineTypeAllowed("out"));
        String name=ready?"Offline attendance ready":(allowed?"Offline attendance unavailable":"Connection required"),until=expiry>0?
            Instant.ofEpochMilli(expiry).atZone(ZoneId.of("Asia/Manila")).format(DateTimeFormatter.ofPattern("d MMM yyyy · h:mm a",Locale.ENGLISH)):"";
        // An expiry at or before now shows "Expired" with the date; no expiry at all asks for a
        // sync.
        String state=ready?"Until "+until:(!allowed?"Check company policy":(expiry>0&&expiry<=now?"Expired "+until:"Sync to check permission"));
        String detail=ready?"Your approved face is saved on this phone. Offline permission is valid until "+until+". Records upload when the company server is reachable.":(reason.isEmpty()?(!deviceApproved?"Check the device assigned by HR.":"Connect and tap Sync now to refresh your offline permission."):reason);
        LinearLayout row=ui.row();design.pad(row,11,design.shortScreen?9:11,10,design.shortScreen?9:11);row.setBackground(ui.background(ready?-1181451:-2584,11));
        design.icon(row,ready?R.drawable.personal_cloud_check:R.drawable.dtr_clock_alert,ready?-15891095:-5348323,22,0);
        LinearLayout text=design.caption(row,name,state,10,13);((TextView)text.getChildAt(0)).setTextColor(ready?-15507888:-8302564);((TextView)text.getChildAt(1)).setTextColor(ready?-12226198:-8170462);
        design.arrow(row);design.action(row,name+", "+state,()->design.explain("Offline attendance",detail));design.block(parent,row,10);
    }
    /**
     * Switches straight to the Request tab with the correction form open, bypassing navigate() so
     * the panel's correction state is set before drawing.
     */
    private void openCorrection(){renderedTab="";tab="Request";verificationOpen=false;notice="";panels.openCorrection();draw();panels.load(false);}
    private void enrollCamera(){ checkBeforeCapture(false,this::enrollCameraAllowed); }
    /**
     * If camera permission is missing it is requested with the enrollment code;
     * onRequestPermissionsResult then re-enters enrollCamera, so the access check runs again
     * before launching.
     */
    private void enrollCameraAllowed(){ if(checkSelfPermission(android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{android.Manifest.permission.CAMERA},VerificationPanel.CAMERA_PERMISSION); else verification.launchCamera(); }
    /**
     * Uses the first present key among strict_required, strict_enabled and required; when none is
     * present, strict face capture is required.
     */
    private boolean strictRequired(){JSONObject face=obj(profile,"face");return face.optBoolean("strict_required",face.optBoolean("strict_enabled",face.optBoolean("required",true)));}
    /**
     * True when any queued event is still pending under the strict face rules; an event that is
     * both pending and locally verified is skipped.
     */
    private boolean pendingStrict(){for(int i=0;i<localEvents.length();i++){JSONObject e=localEvents.optJSONObject(i);if(e!=null&&(!e.optBoolean("local_verified")||!"pending".equals(e.optString("_state")))&&StrictFaceRules.pendingAttendance(e.optString("type",""),e.optString("_state",""),strictRequired(),!e.optString("face_challenge_token","").isEmpty()))return true;}return false;}
    /**
     * Distinguishes a missing offline_allowed_types key (null list) from a present one (a list,
     * empty when the value is not an array), leaving the meaning of each to StrictFaceRules.
     */
    private boolean offlineTypeAllowed(String type){JSONArray array=profile.optJSONArray("offline_allowed_types");List<String> types=null;if(profile.has("offline_allowed_types")){types=new ArrayList<>();if(array!=null)for(int i=0;i<array.length();i++)types.add(array.optString(i));}return StrictFaceRules.offlineTypeAllowed(type,types);}

    /**
     * The positive button's listener is installed after show, so invalid input keeps the dialog
     * open with a field error. The site name must be 1 to 120 characters and not "null" or
     * "undefined"; remarks are capped at 1000. For visit_out the current visit's name is
     * prefilled.
     */
    private void visitForm(String type){if(phoneTime.block())return;if(!obj(profile,"rules").optBoolean("client_visits_enabled",false)){notice="Client Visits is not enabled for this account. Sync your profile or contact HR.";draw();return;}LinearLayout form=column();form.setPadding(dp(22),dp(8),dp(22),0);EditText site=new EditText(this);site.setHint("Client / site name");site.setSingleLine(true);site.setText(visitOpen&&!"null".equalsIgnoreCase(visitName)&&!"undefined".equalsIgnoreCase(visitName)?visitName:"");form.addView(site);EditText remarks=new EditText(this);remarks.setHint("Visit remarks (optional)");remarks.setMaxLines(3);form.addView(remarks);TextView privacyNote=new TextView(this);privacyNote.setText("Your selfie and location are saved privately for HR visit review.");privacyNote.setTextSize(13);privacyNote.setPadding(0,dp(12),0,dp(8));form.addView(privacyNote);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(AttendanceState.label(type)).setView(form).setPositiveButton("Take selfie",null).setNegativeButton("Cancel",null).create();dialog.setOnShowListener(d->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{String value=site.getText().toString().trim();if(value.isEmpty()||value.length()>120||"null".equalsIgnoreCase(value)||"undefined".equalsIgnoreCase(value)){site.setError("Enter a valid client/site name, up to 120 characters.");return;}if(remarks.length()>1000){remarks.setError("Limit remarks to 1,000 characters.");return;}visitSite=value;visitRemarks=remarks.getText().toString().trim();dialog.dismiss();beginCapture(type,false);}));dialog.show();}

    /**
     * Lists the first limit queued events, coloured green when accepted, red when rejected and
     * amber otherwise. Additional work shows work_session_no minus one, at least 1: session 3
     * shows "#2", and a missing number defaults to 2 and shows "#1".
     */
    private void showLocal(LinearLayout parent,int limit){if(localEvents.length()==0){para(parent,"Your app records appear here with their server verification result.");return;}for(int index=0;index<Math.min(localEvents.length(),limit);index++){
        JSONObject event=localEvents.optJSONObject(index);if(event==null)continue;JSONObject receipt=obj(event,"_receipt");
        String state=event.optString("_state","pending"),faceResult=receipt.isNull("face_result")?"":receipt.optString("face_result","");
        boolean strictFace=!event.optString("face_challenge_token","").isEmpty();
        para(parent,AttendanceState.label(event.optString("type",""))+("additional".equals(event.optString("work_session_kind"))?" · Additional work #"+Math.max(1,event.optInt("work_session_no",2)-1):(event.optBoolean("end_shift")?" · regular shift":""))+"\n"+displayTime(event.optString("captured_at",""))+"\n"+StrictFaceRules.resultLabel(state,strictFace,faceResult))
            .setTextColor("accepted".equals(state)?MobileUi.SUCCESS:"rejected".equals(state)?MobileUi.ERROR:MobileUi.AMBER);
        if(!faceResult.isEmpty()&&!"null".equals(faceResult))para(parent,"Face result · "+faceResult.replace('_',' '));String message=receipt.optString("message","");if(!message.isEmpty())para(parent,message);
    }}
    /**
     * Unparseable or non-positive times show a dash.
     */
    private String displayTime(String value){long epoch=AttendanceState.parseTime(value);return epoch<=0?"—":Instant.ofEpochMilli(epoch).atZone(ZoneId.of("Asia/Manila")).format(DateTimeFormatter.ofPattern("MMM d, yyyy · h:mm a",Locale.ENGLISH));}
    /**
     * Employee pages draw no badge of their own, so their connection state is forwarded to the
     * panels instead.
     */
    private void updateConnectionBadge() {
        if (connectionBadge == null) {
            if (panels != null && employeeTab()) panels.connection(syncing, connected);
            return;
        }
        boolean blocked = store.tenantBlocked();
        connectionBadge.setText(syncing ? "Checking…" : (blocked ? "Access blocked" :
            (connected ? "● Online" : "● Offline")));
        connectionBadge.setTextColor(syncing || blocked ? MobileUi.AMBER : (connected ? MobileUi.SUCCESS : MUTED));
        connectionBadge.setBackground(ui.background(syncing || blocked ? 0xFFFFF3DE :
            (connected ? 0xFFE5F9EB : 0xFFEBEFF4), 24));
    }
    private void sync(boolean interactive){ sync(interactive,false); }
    /**
     * Only one sync runs at a time; a request during a run only remembers whether denial alerts
     * were wanted, and one follow-up sync with alerts runs after completion. When the sync ends
     * online but the app is locked, the screen is left for the unlock flow. Offline results keep
     * the message as the notice.
     */
    private void sync(boolean interactive,boolean alertNewDenials){
        if(syncing){
            captureSyncRequested |= alertNewDenials;
            return;
        }
        if(dead||capturing)return;
        syncing=true;
        if(syncVisible())draw(); else updateConnectionBadge();
        SyncEngine.run(this,interactive,alertNewDenials,(online,message)->{
            if(dead)return;syncing=false;connected=online;AppSecurity.applyScreen(this);
            if(online&&!AppSecurity.ensureUnlocked(this))return;
            notice=online?"":message;
            if(syncVisible())draw(); else updateConnectionBadge();
            if(captureSyncRequested){captureSyncRequested=false;if(active&&!capturing)sync(false,true);}
        });
    }

    /**
     * Attendance types skip the network access check and go straight to the capture gates, but are
     * ignored while an access check runs or the preparation overlay is up; other types such as
     * visits first pass checkBeforeCapture with its cooldown ignored.
     */
    private void beginCapture(String type,boolean end){if(phoneTime.block())return;if(StrictFaceRules.attendanceType(type)){if(checkingAccess||preparationView!=null)return;beginCaptureAllowed(type,end);}else checkBeforeCapture(true,false,()->beginCaptureAllowed(type,end));}
    /**
     * Runs every gate before committing to a capture: tenant access, a fresh reload, policy denial
     * for attendance, app unlock, minimum app version (11 when unset), pending strict records and
     * a ready face cache. Only after all pass is capturing set and the profile and session frozen
     * for the rest of the flow.
     */
    private void beginCaptureAllowed(String requestedType,boolean requestedEnd){
        if(capturing||dead||phoneTime.block())return;pendingType=requestedType;pendingEnd=requestedEnd;
        try{
            store.requireTenantAccess();reload();
            if(!requestedType.startsWith("visit_")){
                String policyDenial=attendanceAppDenial();if(!policyDenial.isEmpty()){notice=policyDenial;draw();return;}
            }
            if(!AppSecurity.ensureUnlocked(this))return;
            if(AppSecurity.policy(this).optInt("minimum_version",11)>AppVersion.code(this)){strictUnavailable("Update the InNOutCam APK without uninstalling. Your pending records stay saved.");return;}
            strictCapture=StrictFaceRules.attendanceType(requestedType);
            if(strictCapture&&pendingStrict()){notice="Sync the older pending attendance or ask HR to resolve the conflict first.";draw();return;}
            if(strictCapture&&!LocalFaceVerifier.ready(obj(obj(profile,"face"),"cache"))){strictUnavailable("Sync to load your approved face before recording attendance.");return;}
            // Visits use visit-specific expiry and lease keys when the profile has them, otherwise
            // the general offline ones.
            long now=store.captureClock().getLong("epoch_ms");long expiry=AttendanceState.parseTime(profile.optString(
                (requestedType.startsWith("visit_")&&profile.has("visit_offline_expires_at"))?"visit_offline_expires_at":"offline_expires_at",""));
            String lease=profile.optString((requestedType.startsWith("visit_")&&profile.has("visit_offline_lease"))?"visit_offline_lease":"offline_lease","");
            // Strict capture, or any capture while offline, needs an approved device, an unexpired
            // lease, a non-empty lease string and offline permission for this type.
            if((strictCapture||!connected)&&(!"approved".equals(obj(profile,"device").optString("status"))||expiry<=now||lease.isEmpty()||!offlineTypeAllowed(requestedType))){
                strictUnavailable("Your capture permission needs a refresh. Connect to the company server and tap Sync now. Saved records remain on this phone.");return;}
            if(!requestedType.startsWith("visit_")&&!attendance.allowed().contains(requestedType)){notice="Use the currently available attendance action.";draw();return;}
            capturing=true;captureProfile=profile;captureSession=store.session();
            // Work session kind and number are recorded only for attendance punches with
            // additional sessions enabled, so launchCamera can detect a session change before the
            // camera opens.
            draft=new JSONObject().put("app_version_code",AppVersion.code(this)).put("device_risk",AppSecurity.risks(this)).put("was_offline",!connected).put("offline_lease",lease).put("session_date",workDate);if(!requestedType.startsWith("visit_")&&attendance.additionalEnabled){draft.put("work_session_kind",attendance.sessionKind).put("work_session_no",attendance.sessionNumber);}
            if(!requestedType.startsWith("visit_")){JSONObject locationPolicy=profile.optJSONObject("location_policy");draft.put("location_policy_version",locationPolicy!=null?locationPolicy.optInt("version",0):0).put("office_location_id",AttendanceLocationPolicy.officeId(profile.optJSONObject("location_policy"))).put("office_location_version",AttendanceLocationPolicy.officeVersion(profile.optJSONObject("location_policy")));}
            // Strict capture checks location and permissions before the camera; other captures
            // take a fresh fix before the camera and again after it.
            locationBeforeCamera=true; if(strictCapture) prepareAttendanceCamera(); else requireLocation();
        }catch(Exception ex){capturing=false;if(store.tenantBlocked()){notice=store.tenantAccessMessage();draw();}else storageError(ex);}
    }
    /**
     * Aborts the capture with a dialog whose neutral button opens the signed correction form on
     * the Request tab.
     */
    private void strictUnavailable(String message){capturing=false;draft=null;draw();new AlertDialog.Builder(this).setTitle("Face verification required").setMessage(message+"\n\nNo attendance was recorded. Previously saved records are preserved.").setPositiveButton("OK",null).setNeutralButton("Submit signed form",(d,w)->openCorrection()).show();}
    /**
     * Runs just before the camera opens and rechecks, after a reload, that the attendance action
     * is still allowed and that the workday and session kind and number match what the draft
     * recorded; any change or error clears the draft.
     */
    private void launchCamera(){
        if(draft==null||dead)return;
        if(phoneTime.block()){clearDraft("");return;}
        try{store.requireTenantAccess();reload();if(!pendingType.startsWith("visit_")&&(!attendance.allowed().contains(pendingType)||!workDate.equals(draft.optString("session_date"))||(attendance.additionalEnabled&&(!attendance.sessionKind.equals(draft.optString("work_session_kind"))||attendance.sessionNumber!=draft.optInt("work_session_no"))))){clearDraft("Your attendance or shift changed. Check the available action and try again.");return;}}catch(Exception ex){clearDraft("Sync your attendance and try again.");return;}
        // Discard any earlier capture evidence before a new capture starts.
        store.remove("capture:"+scope);
        draft.remove("request_uuid");draft.remove("face_challenge_token");draft.remove("local_face");draft.remove("selfie");draft.remove("captured_at");CaptureProvider.file(this).delete();
        // faceRetake is passed once and reset, so only the retake started by retryFailedCapture
        // carries it.
        Intent camera=new Intent(this,strictCapture?StrictFaceActivity.class:SelfieActivity.class);camera.putExtra("retake_face",faceRetake);faceRetake=false;camera.putExtra("type",pendingType).putExtra("end_shift",pendingEnd).putExtra("was_offline",draft.optBoolean("was_offline")).putExtra("location_policy",obj(captureProfile,"location_policy").toString());
        if(strictCapture){locationSession.beginCapture();camera.putExtra("access_in_preview",true);}
        startActivityForResult(camera,PHOTO);
    }

    /**
     * Other components get the result first. For the camera, a switch to manual time discards
     * everything, and cancellation clears the draft. The photo file is read and deleted, and the
     * capture time comes from the camera's elapsed and wall-clock extras when present. Strict
     * captures must match the stored capture reference and take profile, clock, face proof and
     * location from it; the rest go back for a second location fix.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);if(verification!=null&&verification.onActivityResult(request,result,data))return;
        if(panels!=null&&panels.onActivityResult(request,result,data))return;
        if(AlarmSettingsView.onActivityResult(this,request,result,data))return;
        if(request!=PHOTO)return;if(AutomaticTime.manual(this)){if(strictCapture&&scope.length()>0)store.remove("capture:"+scope);clearDraft("");if(active)phoneTime.show();return;}
        if(result!=Activity.RESULT_OK||draft==null){clearDraft("Capture cancelled. No attendance was recorded.");return;}
        try{store.requireSession(captureSession);
            draftPhoto=java.nio.file.Files.readAllBytes(CaptureProvider.file(this).toPath());CaptureProvider.file(this).delete();JSONObject clock;
            // Uses the capture instant reported by the camera screen when available.
            if(data!=null){clock=store.captureClock(captureProfile,data.getLongExtra("captured_elapsed",SystemClock.elapsedRealtime()),data.getLongExtra("captured_wall",System.currentTimeMillis()));}else clock=store.captureClock();
            for(Iterator<String> i=clock.keys();i.hasNext();){String key=i.next();draft.put(key,clock.get(key));}
            String uuid=UUID.randomUUID().toString();boolean strict=strictCapture;
            if(strict){
                if(data==null)throw new IllegalStateException("Missing verified capture.");
                uuid=data.getStringExtra("request_uuid");
                JSONObject reference=store.value("capture:"+scope);
                // The uuid returned by the camera must equal the one in the stored capture
                // reference, so a result belonging to another capture is refused.
                if(uuid==null||!uuid.equals(reference.optString("uuid"))) throw new IllegalStateException("Capture reference changed.");
                JSONObject referenceProfile = reference.optJSONObject("capture_profile");
                // The reference's profile must be compatible with the one frozen at start and then
                // replaces it, along with its offline lease.
                if(referenceProfile!=null){AttendanceCaptureSnapshot.requireCompatible(captureProfile,referenceProfile);captureProfile=referenceProfile;draft.put("offline_lease",referenceProfile.optString("offline_lease"));}
                JSONObject referenceClock = reference.optJSONObject("clock");
                if(referenceClock!=null) for(Iterator<String> i=referenceClock.keys();i.hasNext();){String key=i.next();draft.put(key,referenceClock.get(key));}
                // was_offline is taken from the face challenge's mode, so it reflects how the
                // proof was made rather than the connection when the punch began.
                draft.put("local_face",reference.getJSONObject("proof")).put("was_offline","offline".equals(reference.getJSONObject("proof").getJSONObject("challenge").getString("mode")));
                JSONObject location=reference.getJSONObject("location");
                for(String field:new String[]{"latitude","longitude","accuracy_m","location_at","mock_location"})draft.put(field,location.get(field));
                store.remove("capture:"+scope);
            }
            // The selfie is stored as a base64 JPEG data URI without line breaks; site name and
            // remarks are kept only for visits.
            draft.put("request_uuid",uuid).put("type",pendingType).put("end_shift",pendingEnd).put("selfie","data:image/jpeg;base64,"+Base64.encodeToString(draftPhoto,Base64.NO_WRAP)).put("device_label",Build.MANUFACTURER+" "+Build.MODEL).put("site_name",pendingType.startsWith("visit_")?visitSite:"").put("remarks",pendingType.startsWith("visit_")?visitRemarks:"");
            locationBeforeCamera=false; if(strict) saveAttendanceCapture(); else requireLocation();
        }catch(Exception e){clearDraft("The verified selfie could not be prepared. Please try again.");}
    }
    /**
     * Camera permission for enrollment re-enters enrollCamera. For a capture, a granted camera
     * restarts the location-then-camera path, and granted precise location resumes whichever
     * location path the capture uses; a refusal either way ends with a message.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){
        super.onRequestPermissionsResult(code,permissions,results);
        if(AlarmSettingsView.onPermissionResult(this,code))return;
        if(code==VerificationPanel.CAMERA_PERMISSION){if(checkSelfPermission(android.Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)enrollCamera();else Toast.makeText(this,"Allow Camera in Android settings to enroll your face.",Toast.LENGTH_LONG).show();return;}
        if(code==CAMERA){if(checkSelfPermission(android.Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED){locationBeforeCamera=true;if(strictCapture)prepareAttendanceCamera();else requireLocation();}else clearDraft("Allow Camera in Android app settings to record a selfie.");}
        else if(code==GPS){if(preciseLocation())if(strictCapture)prepareAttendanceCamera();else requireLocation();else locationUnavailable("Allow precise location in Android app settings before recording attendance.");}
    }

    /**
     * API 31 and later use isMock; older versions use isFromMockProvider.
     */
    private boolean mocked(Location location){return location!=null&&(Build.VERSION.SDK_INT>=31?location.isMock():location.isFromMockProvider());}
    /**
     * Keeps a copy of the new fix only when LocationReadiness prefers it over the one held,
     * comparing accuracy (NaN when missing), age in nanoseconds and the mock flag.
     */
    private void rememberLocation(Location location){
        if(location==null) return;
        long now=SystemClock.elapsedRealtimeNanos();
        if(latestLocation==null||LocationReadiness.prefer(
            latestLocation.hasAccuracy()?latestLocation.getAccuracy():Float.NaN,
            now-latestLocation.getElapsedRealtimeNanos(),mocked(latestLocation),
            location.hasAccuracy()?location.getAccuracy():Float.NaN,
            now-location.getElapsedRealtimeNanos(),mocked(location)
        )) latestLocation=new Location(location);
        updateGpsBadge();
    }
    /**
     * With no fix the age is Long.MAX_VALUE; accuracy counts as good at 100 m or better. An
     * accuracy of 42.6 m appends "43 m".
     */
    private String locationProblem(){
        long age=latestLocation==null?Long.MAX_VALUE:SystemClock.elapsedRealtimeNanos()-latestLocation.getElapsedRealtimeNanos();
        String reason=LocationReadiness.problem(gpsOn(),preciseLocation(),latestLocation!=null,
            mocked(latestLocation),latestLocation!=null&&latestLocation.hasAccuracy()&&latestLocation.getAccuracy()<=100f,age);
        // Adds the last reported accuracy when the phone has one.
        return latestLocation!=null&&latestLocation.hasAccuracy()&&Float.isFinite(latestLocation.getAccuracy())?
            reason+" Last reported accuracy: "+Math.round(latestLocation.getAccuracy())+" m.":reason;
    }
    /**
     * Evaluates a fix against the employee's location policy; the offline lease counts only when
     * present and expiring after the capture clock's now. A null location passes NaN coordinates
     * and the largest age.
     */
    private AttendanceLocationPolicy.Decision locationDecision(Location location, JSONObject employee, boolean wasOnline){
        long now=store.captureClock().optLong("epoch_ms",System.currentTimeMillis());
        boolean lease=!employee.optString("offline_lease").isEmpty()&&AttendanceState.parseTime(employee.optString("offline_expires_at"))>now;
        long age=location==null?Long.MAX_VALUE:(SystemClock.elapsedRealtimeNanos()-location.getElapsedRealtimeNanos())/1_000_000L;
        return AttendanceLocationPolicy.evaluate(employee.optJSONObject("location_policy"),
            location==null?Double.NaN:location.getLatitude(),location==null?Double.NaN:location.getLongitude(),
            location==null||!location.hasAccuracy()?Float.NaN:location.getAccuracy(),age,mocked(location),
            preciseLocation(),wasOnline,now,lease);
    }
    /**
     * A missing or non-v1 policy always blocks. An accepted fix clears the denial and becomes
     * latestLocation. Otherwise only a fresh fallback with a definite denial blocks Home; an
     * uncertain or unverified boundary, or no fresh fix, does not, since the capture path checks
     * location again.
     */
    private String homeLocationDenial(){
        JSONObject policy=profile.optJSONObject("location_policy");
        if(policy==null||!"attendance-location-v1".equals(policy.optString("protocol")))return "Connect and sync your attendance location policy before punching.";
        Location accepted=locationSession.best(location->locationDecision(location,profile,connected).allowed);
        if(accepted!=null){latestLocation=accepted;return "";}
        Location fallback=locationSession.best(null); if(fallback==null) fallback=locationSession.latest();
        if(!freshLocation(fallback))return "";
        AttendanceLocationPolicy.Decision decision=locationDecision(fallback,profile,connected);
        return "boundary_uncertain".equals(decision.status)||"unverified".equals(decision.status)?
            "":(decision.allowed?"":decision.message);
    }
    /**
     * Callback for the shared location session and the one-second tick. Home is redrawn only when
     * the combined "denial|timedOut|accepted" text changes, so the tick does not rebuild the
     * screen every second.
     */
    private void onLocationChanged(){
        if(dead||!active)return;
        // Prefers a location that the attendance policy accepts.
        Location accepted=locationSession.best(location->profile!=null&&locationDecision(location,profile,connected).allowed);
        latestLocation=accepted!=null?accepted
            : locationSession.best(null); if(latestLocation==null)latestLocation=locationSession.latest();updateGpsBadge();
        if(!capturing&&"Home".equals(tab)&&profile!=null){String reason=homeLocationDenial()+"|"+locationSession.timedOut()+"|"+(accepted!=null);
            if(!reason.equals(homeLocationState)){homeLocationState=reason;draw();}}
    }
    private void prepareHomeLocation(){
        if(!active||dead||capturing||!"Home".equals(tab)||store.tenantBlocked())return;
        locationSession.attach(this,this::onLocationChanged);
        // A timed-out session is not restarted here; the Retry location button calls startHome
        // explicitly.
        if(!locationSession.timedOut())locationSession.startHome();
        latestLocation=locationSession.latest();updateGpsBadge();
    }
    /**
     * Strict path before the camera: precise location, then GPS, then camera permission, each
     * stopping to ask or explain. It does not wait for a fresh fix; the strict capture's location
     * comes from the capture reference in onActivityResult.
     */
    private void prepareAttendanceCamera(){
        if(draft==null||dead)return;
        if(!active){resumeLocation=true;return;}
        if(!preciseLocation()){
            requestPermissions(new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            },GPS);
            return;
        }
        if(!gpsOn()){locationUnavailable("Turn on GPS in Android Location Settings before recording attendance.");return;}
        if(checkSelfPermission(android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{android.Manifest.permission.CAMERA},CAMERA);return;}
        Location accepted=locationSession.best(location->locationDecision(location,captureProfile,!draft.optBoolean("was_offline")).allowed);
        if(accepted==null){
            Location fallback=locationSession.best(null); if(fallback==null) fallback=locationSession.latest();
            if(freshLocation(fallback)){
                AttendanceLocationPolicy.Decision decision=locationDecision(fallback,captureProfile,!draft.optBoolean("was_offline"));
                // Only a definite denial of a fresh fix stops the capture here.
                if(!decision.allowed&&!"boundary_uncertain".equals(decision.status)&&!"unverified".equals(decision.status)){
                    locationUnavailable(decision.message);return;
                }
            }
        }
        launchCamera();
    }
    private boolean preciseLocation(){return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;}
    private boolean gpsOn(){try{return locations!=null&&locations.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){return false;}}
    /**
     * A fix without accuracy is never fresh; otherwise LocationReadiness decides from GPS state,
     * permission, coordinates, accuracy, age and mock flag.
     */
    private boolean freshLocation(Location location){
        return location!=null&&location.hasAccuracy()&&LocationReadiness.fresh(gpsOn(),preciseLocation(),
            location.getLatitude(),location.getLongitude(),location.getAccuracy(),
            SystemClock.elapsedRealtimeNanos()-location.getElapsedRealtimeNanos(),
            Build.VERSION.SDK_INT>=31?location.isMock():location.isFromMockProvider());
    }
    /**
     * Sends the signal grade to whichever surface is on screen: this activity's badge, the DTR
     * page or the employee panels. Without a fix the age is passed as -1.
     */
    private void updateGpsBadge(){
        boolean dtrPage=gpsBadge==null&&dtr!=null&&"DTR Record".equals(tab);
        boolean employeePage=gpsBadge==null&&panels!=null&&employeeTab();
        if(gpsBadge==null&&!dtrPage&&!employeePage)return;
        Location location=latestLocation;
        GpsSignalQuality.Grade grade=GpsSignalQuality.grade(gpsOn(),preciseLocation(),location!=null,
            location==null?Double.NaN:location.getLatitude(),location==null?Double.NaN:location.getLongitude(),
            location!=null&&location.hasAccuracy()?location.getAccuracy():Float.NaN,
            location==null?-1L:SystemClock.elapsedRealtimeNanos()-location.getElapsedRealtimeNanos(),
            mocked(location));
        if(dtrPage)dtr.setGps(grade);
        else if(employeePage)panels.gps(grade);
        else gpsBadge.setGrade(grade);
    }
    private void openLocationSettings(){
        try{
            // With precise permission granted the system location settings open; without it the
            // app's own details page opens so permission can be changed.
            Intent intent=new Intent(preciseLocation()?
                Settings.ACTION_LOCATION_SOURCE_SETTINGS:Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            if(!preciseLocation())intent.setData(Uri.parse("package:"+getPackageName()));
            startActivity(intent);
        }catch(Exception ignored){
            Toast.makeText(this,"Open Android Settings and enable GPS and precise location for InNOutCam.",
                Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Non-strict capture path; a fresh latestLocation finishes at once, otherwise live updates
     * start.
     */
    private void requireLocation(){if(draft==null||dead)return;if(!active){resumeLocation=true;return;}
        if(!preciseLocation()){requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION},GPS);return;}
        if(!gpsOn()){locationUnavailable("Turn on GPS in Android Location Settings before recording attendance.");return;}
        if(freshLocation(latestLocation)){finishLocation(latestLocation);return;}
        startLocation();}
    /**
     * Requests updates from the GPS and network providers every 500 ms with no distance filter and
     * fails when neither could start. A 30 second timeout reports locationProblem, and a
     * non-cancelable dialog offers Cancel. Last known fixes are checked after the dialog shows, so
     * a fresh cached fix finishes immediately.
     */
    private void startLocation(){
        if(draft==null||dead)return;stopLocation();
        if(!gpsOn()||!preciseLocation()){locationUnavailable("Enable GPS and allow precise location before recording attendance.");return;}
        listener=new LocationListener(){
            @Override public void onLocationChanged(Location location){rememberLocation(location);if(freshLocation(location))finishLocation(location);}
            @Override public void onStatusChanged(String provider,int status,Bundle extras){}
            @Override public void onProviderEnabled(String provider){updateGpsBadge();}
            @Override public void onProviderDisabled(String provider){updateGpsBadge();if(!gpsOn())locationUnavailable("GPS was turned off. Enable it and try again.");}
        };
        int started=0;
        for(String provider:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER}){
            try{if(locations.isProviderEnabled(provider)){locations.requestLocationUpdates(provider,500,0,listener,Looper.getMainLooper());started++;}}catch(Exception ignored){}
        }
        if(started==0){locationUnavailable("Location is unavailable. Check GPS and app permissions.");return;}
        gpsTimeout=()->locationUnavailable(locationProblem());main.postDelayed(gpsTimeout,30_000L);
        locationDialog=new AlertDialog.Builder(this).setTitle("Checking location")
            .setMessage(locationBeforeCamera?"Checking GPS before opening the camera…":"Refreshing your location before saving attendance…")
            .setCancelable(false).setNegativeButton("Cancel",(d,w)->{stopLocation();clearDraft("Cancelled. No attendance was recorded.");}).create();
        locationDialog.show();updateGpsBadge();
        for(String provider:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER}) try{Location last=locations.getLastKnownLocation(provider);rememberLocation(last);if(freshLocation(last)){finishLocation(last);break;}}catch(Exception ignored){}
    }
    private void stopLocation(){
        // Also detaches and stops the shared location session, so ending a capture lookup stops
        // home location preparation too.
        preparingHomeLocation=false;if(locationSession!=null){locationSession.detach(this);locationSession.stop();}
        if(listener!=null){try{locations.removeUpdates(listener);}catch(Exception ignored){}listener=null;}
        if(gpsTimeout!=null){main.removeCallbacks(gpsTimeout);gpsTimeout=null;}
        if(locationDialog!=null){locationDialog.dismiss();locationDialog=null;}updateGpsBadge();
    }
    /**
     * While paused, the failure is deferred to onResume through resumeLocation; otherwise the
     * dialog's Retry reruns the path matching strictCapture, and Settings marks the lookup to
     * resume on return.
     */
    private void locationUnavailable(String reason){
        stopLocation();if(draft==null||dead)return;
        if(!active){resumeLocation=true;return;}
        new AlertDialog.Builder(this).setTitle("Location needed").setMessage(reason+"\n\nAttendance has not been recorded.")
            .setPositiveButton("Retry location",(d,w)->{if(strictCapture)prepareAttendanceCamera();else requireLocation();})
            .setNeutralButton("Location settings",(d,w)->{resumeLocation=true;openLocationSettings();})
            .setNegativeButton("Cancel",(d,w)->clearDraft("No attendance was recorded. You can submit an OB or signed explanation from Requests."))
            .setOnCancelListener(d->clearDraft("No attendance was recorded.")).show();
    }
    /**
     * Rechecks freshness, then applies the office policy to attendance punches (visits skip it)
     * using the frozen profile and the connection state the draft recorded. Before the camera it
     * asks for camera permission or launches it; after the camera it opens the preview.
     */
    private void finishLocation(Location location){
        stopLocation();if(draft==null||dead)return;
        if(!freshLocation(location)){locationUnavailable("A fresh accurate GPS location is required.");return;}
        latestLocation=new Location(location);updateGpsBadge();
        if(!active){resumeLocation=true;return;}
        if(!pendingType.startsWith("visit_")){AttendanceLocationPolicy.Decision decision=locationDecision(location,captureProfile,!draft.optBoolean("was_offline"));if(!decision.allowed){locationUnavailable(decision.message+"\nAssigned office: "+AttendanceLocationPolicy.officeName(captureProfile.optJSONObject("location_policy")));return;}}
        if(locationBeforeCamera){
            if(checkSelfPermission(android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{android.Manifest.permission.CAMERA},CAMERA);
            else launchCamera();
        }else preview(location);
    }
    /**
     * Stamps the draft with the fix and a location time derived from the capture clock: the fix's
     * elapsed time, and wall time minus its age in milliseconds. A stale fix sends the flow back
     * for a new one.
     */
    private void preview(Location location){
        if(draft==null||dead)return;if(!active){resumePreview=true;return;}
        if(!freshLocation(location)){locationBeforeCamera=false;requireLocation();return;}
        try{long ageMs=(SystemClock.elapsedRealtimeNanos()-location.getElapsedRealtimeNanos())/1_000_000L;
            JSONObject clock=store.captureClock(captureProfile,location.getElapsedRealtimeNanos()/1_000_000L,System.currentTimeMillis()-ageMs);
            draft.put("latitude",location.getLatitude()).put("longitude",location.getLongitude()).put("accuracy_m",location.getAccuracy()).put("location_at",AttendanceState.iso(clock.getLong("epoch_ms"))).put("mock_location",false);}
        catch(Exception ignored){clearDraft("Could not validate the location time. Sync and try again.");return;}
        if(StrictFaceRules.attendanceType(pendingType)){
            saveAttendanceCapture();return;
        }
        LinearLayout layout=column();layout.setPadding(dp(20),dp(8),dp(20),dp(8));
        ImageView image=new ImageView(this);image.setAdjustViewBounds(true);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setImageBitmap(BitmapFactory.decodeByteArray(draftPhoto,0,draftPhoto.length));
        layout.addView(image,new LinearLayout.LayoutParams(-1,dp(210)));layout.addView(label(AttendanceState.label(pendingType)+"\n"+displayTime(draft.optString("captured_at",""))+"\nLocation captured · Face verification happens on the server.",14,NAVY));
        // The Save listener is installed after show, so a failed enqueue shows a Toast and leaves
        // the dialog open; Retake restarts from the location check before the camera.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Confirm your attendance").setView(layout).setPositiveButton("Save record",null)
            .setNegativeButton("Retake",(d,w)->{draftPhoto=null;locationBeforeCamera=true;requireLocation();})
            .setNeutralButton("Cancel",(d,w)->clearDraft("Cancelled. No attendance was recorded.")).setOnCancelListener(d->clearDraft("Cancelled. No attendance was recorded.")).create();
        visitConfirmation=dialog;dialog.setOnDismissListener(d->{if(visitConfirmation==dialog)visitConfirmation=null;});
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            // GPS, precise location and automatic time are checked again at save time, so
            // switching any of them off after the photo discards the record.
            try{if(draft==null||phoneTime.block()){dialog.dismiss();clearDraft("");return;}
                if(!gpsOn()||!preciseLocation()){dialog.dismiss();clearDraft("GPS and precise location must stay enabled until attendance is saved.");return;}
                store.enqueue(draft);dialog.dismiss();
                showSavedReceipt();
            }catch(Exception e){Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();}
        }));
        dialog.show();
    }
    /**
     * Shows the record whose uuid matches lastPhotoUuid. If it is missing, the user is sent to
     * Recent activity; a record needing a fresh face capture shows a placeholder while
     * presentCaptureFeedback handles the retake; accepted or locally saved records use
     * SavedAttendanceView; other states get a heading and message chosen by _state.
     */
    private void result(){
        JSONObject current = null;
        for (int i = 0; i < localEvents.length(); i++) {
            JSONObject event = localEvents.optJSONObject(i);
            if (event != null && lastPhotoUuid.equals(event.optString("request_uuid"))) { current = event; break; }
        }
        if(current==null){
            terminal.centered(body,"Open Recent activity to check this record.",16,Color.WHITE,true);
            terminal.primary(body,"Recent activity",()->navigate("Recent activity"));
            return;
        }
        if(CaptureFeedback.forEvent(current,connected)==CaptureFeedback.Outcome.RETRY_FACE){
            body.setGravity(Gravity.CENTER);terminal.centered(body,"Preparing camera…",23,Color.WHITE,true);
            terminal.centered(body,"A fresh capture is needed. No attendance was recorded.",15,PersonalPunchPanel.SOFT,false);
            if(!canRetakeFace(current))terminal.centered(body,"Refreshing attendance permission. Check Recent activity if this takes longer.",13,PersonalPunchPanel.SOFT,false);
            terminal.primary(body,"Back to Home",()->navigate("Home"));return;
        }
        if(lastPhoto == null){
            // After recreation the photo bytes are reloaded from the encrypted pending-photo
            // entry; an invalid encoding leaves no thumbnail.
            String encodedPhoto=store.value("pending-photo:"+scope+":"+lastPhotoUuid).optString("image","");
            if(!encodedPhoto.isEmpty()){try{lastPhoto=Base64.decode(encodedPhoto,Base64.NO_WRAP);}catch(IllegalArgumentException ignored){}}
        }
        if(SavedAttendanceView.accepted(current)||SavedAttendanceView.locallySaved(current)){
            body.setGravity(Gravity.CENTER);body.addView(new SavedAttendanceView(this,current,person(),
                obj(profile,"employee").optString("employee_no",""),lastPhoto,()->navigate("Home"),this::showOriginalPhoto),
                new LinearLayout.LayoutParams(-1,-2));return;
        }
        String type = current.optString("type", ""), action = AttendanceState.label(type), state = current.optString("_state", "pending");
        String heading, message;
        switch(state){case "accepted": boolean confirmed=CaptureFeedback.forEvent(current,connected)==CaptureFeedback.Outcome.ACCEPTED;heading=confirmed?action+" successful":"Confirmation incomplete";
            message=confirmed?"Confirmed by the company server.":"Open Recent activity and sync to check this record.";break;case "for_review": heading="Submitted";
            message="For HR review.";break;case "held_locked": heading="Held for HR review";
            message="The attendance cutoff is locked.";break;case "rejected": heading=action+" declined";
            message="Check the server message before trying again.";break;case "blocked_conflict": heading="Record needs HR review";
            // Any other state, including pending, reads as saved on the phone when the record was
            // offline or the app is offline, otherwise as still being checked.
            message="Your record remains on this phone. Contact HR.";break;default: heading=(current.optBoolean("was_offline")||!connected)?"Saved on this phone":"Checking face…";
            message=(current.optBoolean("was_offline")||!connected)?"Attendance will be confirmed after sync. Check Recent activity.":
                "Your capture is saved. Checking face and attendance.";
        }
        if("pending".equals(state)&&current.optBoolean("location_review"))
            message+=" Outside your assigned office — for HR review after server verification.";
        LinearLayout visual=column(),textColumn=column();visual.setGravity(Gravity.CENTER);textColumn.setGravity(Gravity.CENTER);
        if(lastPhoto!=null){
            ImageView thumbnail=new ImageView(this);thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(lastPhoto,0,lastPhoto.length));
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int size=dp(terminal.tablet?122:100);thumbnail.setBackground(ui.background(PersonalPunchPanel.PANEL,size));
            thumbnail.setClipToOutline(true);thumbnail.setContentDescription("Captured attendance photo");
            visual.addView(thumbnail,new LinearLayout.LayoutParams(size,size));thumbnail.setOnClickListener(v->showOriginalPhoto());
        }
        TextView name=terminal.centered(visual,person(),18,Color.WHITE,true);name.setPadding(0,dp(8),0,dp(4));
        terminal.centered(visual,obj(profile,"employee").optString("employee_no",""),13,PersonalPunchPanel.SOFT,false);
        TextView headingView=terminal.centered(textColumn,heading,23,Color.WHITE,true);headingView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        terminal.centered(textColumn,displayTime(current.optString("captured_at")),15,PersonalPunchPanel.SOFT,false);
        LinearLayout outcome=column();outcome.setPadding(dp(10),dp(10),dp(10),dp(10));outcome.setBackground(ui.background("accepted".equals(state)?-15381440:PersonalPunchPanel.PANEL,12));
        terminal.centered(outcome,message,15,Color.WHITE,true);
        String serverMessage=obj(current,"_receipt").optString("message","");
        if(!serverMessage.isEmpty()&&!"null".equals(serverMessage)&&!"accepted".equals(state))terminal.centered(outcome,serverMessage,13,PersonalPunchPanel.SOFT,false);
        LinearLayout.LayoutParams messageParams=new LinearLayout.LayoutParams(-1,-2);messageParams.topMargin=dp(12);textColumn.addView(outcome,messageParams);
        terminal.primary(textColumn,"Back to Home",()->navigate("Home"));
        if("rejected".equals(state)){
            // Retake is offered only for a rejected attendance punch whose type is still allowed,
            // with no app denial and no pending strict record.
            String retryType=type;if(!retryType.startsWith("visit_")&&attendance.allowed().contains(retryType)&&attendanceAppDenial().isEmpty()&&!pendingStrict())button(textColumn,"Retake photo",false,()->beginCapture(retryType,false));
        }
        if(terminal.wide)terminal.arrange(body,visual,textColumn);else{body.setGravity(Gravity.CENTER);body.addView(visual);textColumn.setPadding(0,dp(18),0,0);body.addView(textColumn);}
    }
    /**
     * Starts the automatic face retake at most once per record and outcome, only on the result
     * page for a strict attendance type in the receipt's scope. feedbackKey is set before the
     * retry is posted, so further draws return early.
     */
    private void presentCaptureFeedback(){
        if(dead||!active||capturing||!resultView()||AppSecurity.locked(this)||!scope.equals(receiptScope)||captureFeedback!=null)return;
        JSONObject current=null;
        for(int i=0;i<localEvents.length();i++){
            JSONObject event=localEvents.optJSONObject(i);
            if(event!=null&&lastPhotoUuid.equals(event.optString("request_uuid"))){current=event;break;}
        }
        if(current==null||!StrictFaceRules.attendanceType(current.optString("type")))return;
        CaptureFeedback.Outcome outcome=CaptureFeedback.forEvent(current,connected);
        if(outcome!=CaptureFeedback.Outcome.RETRY_FACE)return;
        String key=lastPhotoUuid+":"+outcome.name();
        if(key.equals(feedbackKey))return;
        String expectedScope=scope;
        String expectedUuid=lastPhotoUuid;
        if(outcome==CaptureFeedback.Outcome.RETRY_FACE){
            if(!canRetakeFace(current))return;
            feedbackKey=key;
            main.post(()->retryFailedCapture(expectedScope,expectedUuid));
        }
    }
    /**
     * A retake needs no sync or access check running, no preparation overlay, no denial or pending
     * strict record, and a record from the current workday whose type is still allowed.
     */
    private boolean canRetakeFace(JSONObject current){
        return !syncing&&!checkingAccess&&preparationView==null&&attendanceAppDenial().isEmpty()&&!pendingStrict()
            &&workDate.equals(current.optString("session_date"))&&attendance.allowed().contains(current.optString("type"));
    }
    /**
     * Rechecks the target before and after reloading, since a sync or navigation may have
     * intervened. If the record no longer needs a retake, the key is cleared and the page redrawn.
     * Otherwise type and end flag are read first, because navigate("Home") forgets the receipt,
     * and the capture restarts marked as a face retake.
     */
    private void retryFailedCapture(String expectedScope,String expectedUuid){
        if(!sameFeedbackTarget(expectedScope,expectedUuid))return;
        try{
            reload();
            if(!sameFeedbackTarget(expectedScope,expectedUuid))return;
            for(int i=0;i<localEvents.length();i++){
                JSONObject current=localEvents.optJSONObject(i);
                if(current==null||!expectedUuid.equals(current.optString("request_uuid")))continue;
                if(CaptureFeedback.forEvent(current,connected)!=CaptureFeedback.Outcome.RETRY_FACE||!canRetakeFace(current))
                    feedbackKey="";
                else{
                    String type=current.optString("type");
                    boolean endShift=current.optBoolean("end_shift");
                    navigate("Home");
                    faceRetake=true;
                    beginCapture(type,endShift);
                    return;
                }
                draw();
                return;
            }
        }catch(Exception error){storageError(error);}
    }
    /**
     * The result page must still show the same uuid in the same session scope, with the activity
     * resumed, unlocked and not capturing.
     */
    private boolean sameFeedbackTarget(String expectedScope,String expectedUuid){
        return active&&!dead&&!capturing&&!isFinishing()&&!AppSecurity.locked(this)&&resultView()
            &&expectedScope.equals(store.session().optString("scope"))&&expectedUuid.equals(lastPhotoUuid);
    }
    /**
     * Shows a non-cancelable dialog for 2.5 seconds, then runs completion; a newer dialog
     * replacing captureFeedback, or onPause clearing it, makes the timer do nothing.
     */
    private void showCaptureFeedback(String title,String message,Runnable completion){
        captureFeedback=new AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setCancelable(false).create();
        captureFeedback.show();
        AlertDialog shown=captureFeedback;
        main.postDelayed(()->{
            if(captureFeedback!=shown)return;
            captureFeedback=null;
            if(shown.isShowing())shown.dismiss();
            completion.run();
        },2_500L);
    }
    private void showOriginalPhoto(){
        if(lastPhoto==null)return;
        ImageView original=new ImageView(this);
        original.setScaleType(ImageView.ScaleType.FIT_CENTER);
        original.setAdjustViewBounds(true);
        original.setImageBitmap(BitmapFactory.decodeByteArray(lastPhoto,0,lastPhoto.length));
        new AlertDialog.Builder(this).setTitle("Original photo").setView(original)
            .setPositiveButton("Close",null).show();
    }
    /**
     * Turns the draft into the receipt: the uuid is read before draft is cleared, and capturing is
     * cleared before draw(), which would otherwise return early. A denial-alerting sync is posted
     * to run after this draw.
     */
    private void showSavedReceipt(){
        stopLocation();
        lastPhotoUuid = draft.optString("request_uuid");
        receiptScope = scope;
        lastPhoto = draftPhoto;
        draft=null;draftPhoto=null;capturing=false;CaptureProvider.file(this).delete();notice="";tab="Attendance result";SyncQueueSchedule.afterSave(store);
        SyncJobService.schedule(this);draw();
        main.post(()->{if(active&&!dead&&!capturing)sync(false,true);});
    }
    /**
     * Final gate for strict captures: the policy is re-evaluated from the draft's own fix.
     * Location age is captured_at minus location_at, floored at zero, so a fix 4 seconds before
     * the photo counts as 4000 ms old; a missing mock flag is treated as mocked. The office policy
     * must be unchanged since capture began. Any failure clears the draft with the exception
     * message.
     */
    private void saveAttendanceCapture(){
        if(phoneTime.block()){clearDraft("");return;}
        try{
            long capturedAt=AttendanceState.parseTime(draft.optString("captured_at")),
                locationAt=AttendanceState.parseTime(draft.optString("location_at")),
                now=store.captureClock().getLong("epoch_ms");
            boolean lease=!captureProfile.optString("offline_lease").isEmpty()&&
                AttendanceState.parseTime(captureProfile.optString("offline_expires_at"))>now;
            AttendanceLocationPolicy.Decision decision=AttendanceLocationPolicy.evaluate(
                captureProfile.optJSONObject("location_policy"),
                draft.optDouble("latitude",Double.NaN),draft.optDouble("longitude",Double.NaN),
                (float)draft.optDouble("accuracy_m",Double.NaN),Math.max(0L,capturedAt-locationAt),
                draft.optBoolean("mock_location",true),preciseLocation(),
                !draft.optBoolean("was_offline"),now,lease);
            if(!gpsOn())throw new IllegalStateException("GPS must stay enabled until attendance is saved.");
            if(!decision.allowed)throw new IllegalStateException(decision.message);
            JSONObject currentPolicy=obj(store.session().getJSONObject("profile"),"location_policy");
            if(!AttendanceLocationPolicy.sameSnapshot(currentPolicy,captureProfile.optJSONObject("location_policy")))
                throw new IllegalStateException("Your office policy changed during capture. Sync and try again.");
            if(!AttendanceLocationRules.captureLocationFresh(
                AttendanceState.parseTime(draft.optString("captured_at")),
                AttendanceState.parseTime(draft.optString("location_at"))))
                throw new IllegalStateException("The location no longer matches the photo time. Retry location and capture again.");
            draft.put("location_review",decision.review).put("_location_status",decision.status);
            store.enqueue(draft);
            showSavedReceipt();
        }catch(Exception e){
            clearDraft(e.getMessage()==null?"Could not finish saving this record. Check Recent activity.":
                e.getMessage());
        }
    }
    /**
     * Removes the capture reference and locks the session before clearing photos, alarms and
     * pending sync work, then wipes web storage and cookies and opens sign-in as a fresh task.
     */
    private void logout(){
        if(capturing)return;
        try{
            store.remove("capture:"+scope);
            store.lockSession();
            lastPhoto=null;draftPhoto=null;CaptureProvider.file(this).delete();
            try{AlarmStore.onSessionChanged(this);}catch(Exception cleared){}
            SyncEngine.revokePending(this);
            SyncJobService.schedule(this);
            WebStorage.getInstance().deleteAllData();
            CookieManager.getInstance().removeAllCookies(null);CookieManager.getInstance().flush();
            startActivity(new Intent(this,MainActivity.class).putExtra("sign_in",true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));
            // Inactive at once: a GPS tick due before onPause would read the signed-out session.
            active=false;finish();
        }catch(Exception e){new AlertDialog.Builder(this).setMessage(e.getMessage()).setPositiveButton("OK",null).show();}
    }
    /**
     * Abandons any capture: stops location, cancels deferred steps, deletes the photo file, and
     * shows reason as the notice after redrawing.
     */
    private void clearDraft(String reason){
        stopLocation();resumeLocation=false;resumePreview=false;draft=null;draftPhoto=null;capturing=false;CaptureProvider.file(this).delete();notice=reason;draw();
    }
    private void openSignIn(){startActivity(new Intent(this,MainActivity.class).putExtra("sign_in",true));}
    /**
     * Only the first storage error is shown, since dead is set at once; the dialog cannot be
     * cancelled and closing it finishes the activity.
     */
    private void storageError(Exception e){if(dead)return;dead=true;
        new AlertDialog.Builder(this).setTitle("Protected storage needs attention").setMessage(e.getMessage()==null?"Do not clear app data. Contact your administrator.":e.getMessage()).setPositiveButton("Close",(d,w)->finish()).setCancelable(false).show();}
    /**
     * Reschedules the 45 second foreground loop, removing any earlier post so only one is queued.
     */
    private void scheduleForeground(){main.removeCallbacks(periodic);if(active&&!dead)main.postDelayed(periodic,45_000);}
    /**
     * Each pass syncs and, when unlocked and not blocked, schedules a DTR cache refresh, then
     * queues the next pass; sync itself is skipped while capturing.
     */
    private final Runnable periodic=()->{if(active&&!dead&&!capturing){sync(false);if(!AppSecurity.locked(this)&&!store.tenantBlocked())DtrCache.schedule(this,store.session(),false);}scheduleForeground();};
    /**
     * Called by SyncEngine when a scope's records change; redraws only for the signed-in scope and
     * only when sync status is visible.
     */
    private final SyncEngine.Changed receiptChanged = scopeOfChange -> {
        if (active && !dead && !capturing && !AppSecurity.locked(this) &&
                scopeOfChange.equals(store.session().optString("scope"))) {
            // Redraws when the changed scope's records are on screen.
            if (syncVisible()) draw();
        }
    };
    /**
     * Unlock comes first; while locked nothing is started. The provider receiver is registered
     * once and tracked by a flag. A deferred location step or preview resumes before any redraw;
     * otherwise the screen is drawn, an interactive sync starts and the tab's data reloads. Time
     * watching, preparation, the periodic loop and reconnect watching start last.
     */
    @Override protected void onResume(){super.onResume();
        if(!AppSecurity.ensureUnlocked(this))return;
        AlarmSettingsView.resume(this);active=true;SyncEngine.observe(receiptChanged);
        if(isFinishing())return;
        if(!providerReceiverRegistered){IntentFilter provider=new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);if(Build.VERSION.SDK_INT>=33)registerReceiver(providerReceiver,provider,RECEIVER_NOT_EXPORTED);else registerReceiver(providerReceiver,provider);providerReceiverRegistered=true;}
        main.removeCallbacks(gpsIndicatorTick);main.post(gpsIndicatorTick);
        if(store!=null&&store.session().length()==0){openSignIn();finish();return;}
        try{AlarmStore.onSessionChanged(this);}catch(Exception ignored){}
        if(resumeLocation){resumeLocation=false;if(strictCapture)prepareAttendanceCamera();else requireLocation();}else if(resumePreview){resumePreview=false;preview(latestLocation);}
        else if(store!=null&&!capturing){draw();sync(true);if(!store.tenantBlocked()){if("Request".equals(tab)||"Profile".equals(tab))panels.load(false);if("DTR Record".equals(tab))dtr.refresh(false);}}
        phoneTime.start(this::timeOff,this::timeRestored);
        prepareAfterUnlock();
        scheduleForeground(); if(networkReconnect!=null)networkReconnect.start();
    }
    /**
     * Automatic time was switched off: cancels preparation and any capture, including its preview
     * dialog, then shows the time prompt.
     */
    private void timeOff(){
        if(!active||dead||isFinishing()||AppSecurity.locked(this))return;
        if(preparationView!=null){preparedUnlock=-1L;finishPreparation();}
        if(preparationDialog!=null){preparationDialog.dismiss();preparationDialog=null;}
        if(capturing){if(visitConfirmation!=null){visitConfirmation.dismiss();visitConfirmation=null;}clearDraft("");}
        else if("Home".equals(tab))draw();
        phoneTime.show();
    }
    private void timeRestored(){
        if(!active||dead||isFinishing()||AppSecurity.locked(this))return;
        if("Home".equals(tab))draw();
        prepareAfterUnlock();
    }
    /**
     * preparedUnlock is stored before the blocked or locked check, so a blocked or locked state
     * still uses up this revision. The overlay is added on top of the whole window and the tick
     * polls until ready or failed.
     */
    private void prepareAfterUnlock(){
        if(AutomaticTime.manual(this))return;
        // Prepares at most once per unlock revision.
        long unlockRevision=AttendancePreparation.unlockRevision();
        if(dead||!active||capturing||preparedUnlock==unlockRevision||preparationView!=null) return;
        preparedUnlock=unlockRevision;
        if(store.tenantBlocked()||AppSecurity.locked(this)) return;
        preparationScope=store.session().optString("scope","");
        preparationStarted=SystemClock.elapsedRealtime();
        preparationWindow.start(preparationStarted);
        preparationView=new BrandGlowView(this);
        ((ViewGroup)getWindow().getDecorView()).addView(preparationView,new ViewGroup.LayoutParams(-1,-1));
        AttendancePreparation.warm(this);
        locationSession.attach(this,this::onLocationChanged);
        locationSession.startHome();
        main.post(preparationTick);
    }
    private void retryPreparation(){
        if(dead||!active||isFinishing()||AppSecurity.locked(this))return;
        // Resetting the revision lets prepareAfterUnlock run again for the same unlock.
        AttendancePreparation.retry(); preparedUnlock=-1L;
        sync(false); prepareAfterUnlock();
    }
    /**
     * Returns the first problem in order: blocked company, then, when camera and location are
     * needed, precise permission, GPS, failed face resources, missing v1 policy, a definite denial
     * of the best fix, and a location timeout; "" means none yet.
     */
    private String preparationProblem(boolean requiresCameraLocation){
        if(store.tenantBlocked())return store.tenantAccessMessage();
        if(!requiresCameraLocation)return "";
        if(!preciseLocation())return "Allow precise location for InNOutCam in Android app settings.";
        if(!gpsOn())return "Turn on GPS in Android Location Settings before recording attendance.";
        if(AttendancePreparation.failed())return "The face capture resources could not load. Retry preparation or reopen the app.";
        JSONObject policy=profile.optJSONObject("location_policy");
        if(policy==null||!"attendance-location-v1".equals(policy.optString("protocol")))
            return "Connect and sync your assigned-office policy before capturing.";
        Location best=locationSession.best(null);
        if(best!=null){
            AttendanceLocationPolicy.Decision decision=locationDecision(best,profile,connected);
            if(!decision.allowed&&!"boundary_uncertain".equals(decision.status)&&!"unverified".equals(decision.status))
                return decision.message;
        }
        return locationSession.timedOut()?locationProblem():"";
    }
    private void showPreparationRecovery(String problem){
        if(dead||!active||isFinishing()||AppSecurity.locked(this))return;
        notice=problem; draw();
        if(preparationDialog!=null)preparationDialog.dismiss();
        AlertDialog.Builder builder=new AlertDialog.Builder(this)
            .setTitle("Attendance not ready").setMessage(problem)
            .setPositiveButton("Retry",(dialog,which)->retryPreparation())
            .setNegativeButton("Open Home",(dialog,which)->{});
        // The settings button appears only when permission or GPS is the obstacle, and resets the
        // revision so preparation reruns on return.
        if(!preciseLocation()||!gpsOn())builder.setNeutralButton("Location settings",(dialog,which)->{
            preparedUnlock=-1L; openLocationSettings();
        });
        preparationDialog=builder.create(); preparationDialog.show();
    }
    /**
     * Stops the tick and the window and removes the overlay from whichever parent holds it; safe
     * to call repeatedly.
     */
    private void finishPreparation(){
        main.removeCallbacks(preparationTick); preparationWindow.cancel();
        if(preparationView!=null){preparationView.stop();if(preparationView.getParent() instanceof ViewGroup)
            ((ViewGroup)preparationView.getParent()).removeView(preparationView);preparationView=null;}
    }
    /**
     * Reconnection triggers a background sync and a forced DTR cache refresh only for a signed-in,
     * unlocked, unblocked session outside a capture.
     */
    private void internetRestored(){
        if(!active||dead||capturing||AppSecurity.locked(this)||store.session().length()==0||store.tenantBlocked())return;
        sync(false);DtrCache.schedule(this,store.session(),true);
    }
    /**
     * Stops everything onResume started. A visible overlay resets the revision so preparation
     * reruns after resume. A running location lookup is stopped and flagged to resume when a draft
     * still exists.
     */
    @Override protected void onPause(){phoneTime.stop();if(dtr!=null)dtr.dismiss();AlarmSettingsView.pause(this);if(panels!=null){panels.dismissSheet();panels.dismissPassword();}active=false;if(networkReconnect!=null)networkReconnect.stop();feedbackKey="";SyncEngine.removeObserver(receiptChanged);if(captureFeedback!=null){captureFeedback.dismiss();captureFeedback=null;feedbackKey="";}if(preparationView!=null)preparedUnlock=-1L;
        finishPreparation();
        if(preparationDialog!=null){preparationDialog.dismiss();preparationDialog=null;} main.removeCallbacks(periodic);main.removeCallbacks(gpsIndicatorTick);if(locationSession!=null)locationSession.detach(this);if(listener!=null){stopLocation();resumeLocation=draft!=null;}if(providerReceiverRegistered){unregisterReceiver(providerReceiver);providerReceiverRegistered=false;}super.onPause();}
    /**
     * Marks the activity dead before clearing every posted callback, so anything already running
     * checks dead and stops.
     */
    @Override protected void onDestroy(){if(visitConfirmation!=null)visitConfirmation.dismiss();AlarmSettingsView.close(this);if(networkReconnect!=null)networkReconnect.stop();SyncEngine.removeObserver(receiptChanged);finishPreparation();if(preparationDialog!=null){preparationDialog.dismiss();preparationDialog=null;}if(verification!=null)verification.close();if(panels!=null)panels.close();if(dtr!=null)dtr.close();dead=true;main.removeCallbacksAndMessages(null);if(locationSession!=null)locationSession.detach(this);if(listener!=null)try{locations.removeUpdates(listener);}catch(Exception ignored){}if(locationDialog!=null)locationDialog.dismiss();super.onDestroy();}

    /**
     * An "open_home" extra returns to Home; draw() still returns early during a capture.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if(intent.getBooleanExtra("open_home",false)){tab="Home";draw();}}
    /**
     * Back is ignored during a capture, closes the verification page first, then returns to Home
     * before leaving.
     */
    @Override public void onBackPressed(){if(capturing)return;if(verificationOpen){verificationOpen=false;renderedTab="";draw();return;}if(!"Home".equals(tab))navigate("Home");else super.onBackPressed();}
}
