/*
 * Runs a front-camera attendance capture that gates a randomized live face check behind
 * attendance-access, location and lighting checks, then stores a proof record and returns
 * RESULT_OK. startLocal begins each attempt: it bumps the generation counter, arms a startup
 * timeout, opens the camera, rechecks capture access and loads the verifier on the single worker
 * thread. updateLocationGate then asks for a challenge and starts the face sequence once location,
 * access and engine are all ready. Preview frames go from onFrame through motion analysis and face
 * verification on the worker, then back to the main thread in detected, which advances the
 * sequence and, on completion, saves the capture and finishes. Async callbacks compare the
 * generation they captured (and, for frames, the location generation) with the current one, so
 * results from an attempt that failed, retried, paused or rotated are dropped.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the camera opens only once a valid preview surface exists,
 * and so an attempt fails if that surface goes away mid-capture.
 */
public final class StrictFaceActivity extends ProtectedActivity implements SurfaceHolder.Callback {
    /**
     * Started in onResume with cancel as its first callback and stopped in onPause, so it runs
     * only while the activity is in the foreground.
     */
    private final AutomaticTime phoneTime = new AutomaticTime(this);
    /**
     * After correctFace, frames arriving within this many milliseconds are skipped through
     * correctionUntil, giving the user time to move before analysis resumes.
     */
    private static final int CORRECTION_HESITATION_MS = 650;
    /**
     * One worker thread runs verifier loading, motion analysis, face verification and challenge
     * requests in submission order. A verification task is queued behind any task already waiting.
     * shutdownNow in onDestroy ends it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final RandomFaceSequence sequence = new RandomFaceSequence();
    /**
     * Main-thread handler for the count tick, both 30-second timeouts and the delayed automatic
     * retry. Every exit path removes these callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout preview;
    private AttendanceCameraScreen screen;
    private CaptureScreenLight screenLight;
    private AttendanceLocationSession locations;
    private SurfaceHolder holder;
    private AttendanceCount count;
    private TextView prompt;
    private ProgressBar progress;
    private TextView detail;
    private Button retry;
    private Button locationSettings;
    private LocalFaceVerifier engine;
    private AttendanceMotionDetector motion;
    private Camera camera;
    /**
     * Display rotation in degrees at the moment the camera opened. orientationChanged compares
     * against it to detect rotation during an attempt.
     */
    private int cameraDisplayRotation;
    /**
     * Elapsed-realtime deadline set by correctFace. onFrame ignores frames until this time passes.
     */
    private long correctionUntil;
    private JSONObject session;
    private JSONObject cache;
    private JSONObject captureProfile;
    /**
     * Profile seen in onCreate. completeCaptureAccess requires the freshly loaded profile to stay
     * compatible with it, even after captureProfile is replaced.
     */
    private JSONObject initialProfile;
    /**
     * First passing verification of the attempt. Every later passing result must report the same
     * identity. Cleared whenever the sequence resets.
     */
    private LocalFaceVerifier.Result firstIdentity;
    private String type;
    private String requestUuid;
    private JSONObject challenge;
    /**
     * Attempt token. startLocal, showFailure, onPause and onDestroy increment it, and valid()
     * rejects any callback whose captured value no longer matches.
     */
    private int generation;
    /**
     * Second token for frame results. It is bumped when an attempt starts or location is lost
     * mid-sequence, so frames analysed before that are discarded even within the same generation.
     */
    private int locationGeneration;
    /**
     * Camera sensor orientation plus display rotation, modulo 360. Passed to the motion detector
     * so frames are analysed upright.
     */
    private int rotate;
    private long started;
    private long lastFrame;
    private boolean loading;
    private boolean processing;
    private boolean faceStarted;
    private boolean issuingChallenge;
    private boolean accessReady;
    private boolean terminal;
    private boolean dead;
    private boolean active;
    /**
     * Raw preview size from the camera. These defaults hold only until open picks a supported
     * size.
     */
    private int rawWidth = 640;
    private int rawHeight = 480;
    /**
     * Preview size in display orientation, with width and height swapped for 90° or 270° display
     * rotation. Used with the view size to test whether a face centre lies inside the guide.
     */
    private int previewWidth = 3;
    private int previewHeight = 4;
    /**
     * Frames the sequence chose to keep, each a base64 JPEG data URI with its offset and stage.
     * The list goes into the saved proof and is replaced with an empty array on every reset.
     */
    private JSONArray frames = new JSONArray();

    /**
     * Re-posts itself at the delay returned by sequence.nextTick while the sequence is counting.
     * It stops by itself once the activity leaves the foreground, fails or counting ends.
     */
    private final Runnable countTick = new Runnable() {
        @Override public void run() {
            if (!active || dead || terminal || !sequence.counting()) return;
            renderCount();
            main.postDelayed(this, sequence.nextTick(SystemClock.elapsedRealtime()));
        }
    };

    /**
     * Posted for 30 s by startLocal and removed when the face sequence starts. It therefore fires
     * only if location, access or the engine never became ready.
     */
    private final Runnable startupTimeout = () -> {
        if (!active || dead || terminal || faceStarted) return;
        showFailure("Attendance preparation took too long. Return to Home or try again.");
    };
    /**
     * Armed for 30 s when the face sequence starts. Unlike the startup timeout, it triggers an
     * automatic retry instead of waiting for the user.
     */
    private final Runnable captureTimeout = () -> {
        if (!active || dead || terminal) return;
        retryFace("The face check took too long. Try again in brighter, even lighting.");
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Unknown attendance types finish immediately without setting a result.
        type = getIntent().getStringExtra("type");
        if (!StrictFaceRules.attendanceType(type)) { finish(); return; }
        session = SecureStore.get(this).session();
        captureProfile = session.optJSONObject("profile");
        initialProfile = captureProfile;
        locations = AttendanceLocationSession.get(this);
        // Walks profile → face → cache. Any missing level yields null, and LocalFaceVerifier.ready
        // decides whether capture can proceed.
        cache = captureProfile == null ? null : captureProfile.optJSONObject("face");
        cache = cache == null ? null : cache.optJSONObject("cache");
        if (!LocalFaceVerifier.ready(cache)) {
            // Without a usable cached face, the activity returns RESULT_CANCELED before any view
            // or camera is created.
            setResult(RESULT_CANCELED); finish(); return;
        }

        // The screen receives cancel and startLocal as its two action callbacks.
        screen = new AttendanceCameraScreen(this, type, this, this::cancel, this::startLocal);
        // The light helper may restart an attempt, but only while the activity is in the
        // foreground and not already failed.
        screenLight = new CaptureScreenLight(this, screen, () -> { if (active && !terminal) startLocal(); });
        preview = screen.preview; holder = screen.holder;
        count = screen.count; prompt = screen.prompt; progress = screen.progress;
        detail = screen.detail; retry = screen.retry;
        // Extra button added beside retry. It stays hidden until showLocationFailure reveals it.
        locationSettings = new Button(this); locationSettings.setText("Location settings");
        locationSettings.setAllCaps(false); locationSettings.setVisibility(View.GONE);
        locationSettings.setOnClickListener(v -> {
            // Exceptions are swallowed so a device without a location settings screen leaves the
            // capture screen unchanged.
            try { startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }
            catch (Exception ignored) {}
        });
        ((LinearLayout) retry.getParent()).addView(locationSettings);

        setContentView(screen);
    }

    @Override protected void onResume() {
        super.onResume();
        // While locked, active stays false, so no camera, surface callback or frame work proceeds.
        if (!AppSecurity.ensureUnlocked(this)) return;
        if (SecureStore.get(this).tenantBlocked()) { finish(); return; }
        phoneTime.start(this::cancel, null);
        // phoneTime.start can end the activity through its callback; this check stops the camera
        // opening on a finishing activity.
        if (isFinishing()) return;
        // active is set before attaching location updates, because updateLocationGate returns
        // early while inactive.
        active = true; locations.attach(this, this::updateLocationGate);
        // After a failure the attempt stays terminal, and only the retry path starts a new one.
        if (!terminal) open();
    }

    @Override protected void onPause() {
        phoneTime.stop();
        // Incrementing generation makes every in-flight worker result stale before the camera is
        // released.
        active = false; generation++; main.removeCallbacks(startupTimeout);
        locations.detach(this); release();
        // A pending automatic retry (terminal with a hidden retry button) also counts as interrupted.
        if (!isFinishing() && (!terminal || retry.getVisibility() == View.GONE)) {
            terminal = true;
            // showFailure bumps the generation again, so a delayed startLocal queued by retryFace
            // no longer matches and is dropped. The user must then tap retry.
            showFailure("Capture interrupted. Start again to verify a fresh live session.");
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // dead is set first so that callbacks still queued on the main thread return early.
        dead = true; generation++;
        if (locations != null) locations.detach(this);
        main.removeCallbacks(countTick); main.removeCallbacks(captureTimeout);
        main.removeCallbacks(startupTimeout);
        // Frames and the first identity are dropped so captured images are not kept after
        // destruction.
        release(); frames = new JSONArray(); firstIdentity = null; worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * open can be reached from both onResume and here. Its camera-not-null and valid-surface
     * guards make whichever call comes second a no-op.
     */
    @Override public void surfaceCreated(SurfaceHolder h) {
        if (active && !terminal) open();
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hgt) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        // Losing the surface during a live attempt fails it, and showFailure releases the camera.
        // Otherwise the camera is just released.
        if (active && !terminal) showFailure("Camera preview interrupted. Start again for a fresh face check.");
        else release();
    }

    private void open() {
        // Needs the foreground, no camera already open and a valid surface. Otherwise it returns
        // quietly and surfaceCreated retries later.
        if (!active || dead || camera != null || holder == null || holder.getSurface() == null
                || !holder.getSurface().isValid()) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int selected = -1;
            // Takes the first front-facing camera by id. With none, the IllegalStateException
            // message reaches the user through the catch below.
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { selected = id; break; }
            }
            if (selected < 0) throw new IllegalStateException("A front camera is required for face verification.");
            Camera.getCameraInfo(selected, info);
            camera = Camera.open(selected);
            // getRotation returns 0 to 3 for the four quarter turns, so multiplying by 90 gives
            // degrees.
            cameraDisplayRotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Example: sensor orientation 270 and display rotation 0 give rotate 270, then display
            // orientation (360 − 270) % 360 = 90.
            rotate = (info.orientation + cameraDisplayRotation) % 360;
            int display = (360 - rotate) % 360;
            camera.setDisplayOrientation(display);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choose(parameters.getSupportedPreviewSizes());
            rawWidth = size.width; rawHeight = size.height;
            parameters.setPreviewSize(rawWidth, rawHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            if (parameters.isZoomSupported()) {
                parameters.setZoom(0);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(parameters);
            // Example: raw 640×480 with display orientation 90 gives a preview size of 480×640. At
            // 0 or 180 the raw size is kept.
            previewWidth = (display % 180) == 0 ? rawWidth : rawHeight;
            previewHeight = (display % 180) == 0 ? rawHeight : rawWidth;
            screen.buffer(previewWidth, previewHeight);
            camera.setPreviewDisplay(holder);
            // The callback fires for every preview frame. onFrame does its own throttling.
            camera.setPreviewCallback((data, ignored) -> onFrame(data));
            camera.startPreview();
            // On the first successful open, with no engine loaded or loading, the open itself
            // begins the attempt.
            if (engine == null && !loading) startLocal();
        } catch (Exception error) {
            // IllegalStateException messages, such as the missing-front-camera one, are shown
            // verbatim. Any other error gets the generic permission message.
            showFailure(error instanceof IllegalStateException ? error.getMessage()
                    : "The front camera could not open. Check Camera permission and close other camera apps.");
        }
    }

    // Prefers 4:3 preview sizes close to 640 px wide and strongly avoids widths above 960 px.
    private Camera.Size choose(List<Camera.Size> sizes) {
        // Falls back to the first listed size. The list is assumed non-empty.
        Camera.Size selected = sizes.get(0);
        double best = Double.MAX_VALUE;
        for (Camera.Size candidate : sizes) {
            // The 10000 weight makes each 0.0001 of aspect-ratio error cost as much as 1 px of
            // width. Example: 640×480 scores 0. 800×600 scores 160. 640×360 scores about 4444.
            // 1280×720 scores about 4444 + 640 + 100000.
            double ratioPenalty = Math.abs(candidate.width / (double) candidate.height - 4d / 3d) * 10000;
            double widthPenalty = Math.abs(candidate.width - 640);
            double capPenalty = candidate.width > 960 ? 100000 : 0;
            double score = ratioPenalty + widthPenalty + capPenalty;
            // Strict comparison, so on a tie the earlier size in the list wins.
            if (score < best) { best = score; selected = candidate; }
        }
        return selected;
    }

    private void startLocal() {
        if (dead || !active) return;
        // A fresh generation invalidates work from the previous attempt. Clearing terminal
        // re-enables the frame and gate checks.
        int myGeneration = ++generation; terminal = false;
        processing = false; faceStarted = false; issuingChallenge = false; locationGeneration++;
        locations.beginCapture();
        // A new request UUID per attempt ties the issued challenge to the saved capture and the
        // returned result.
        requestUuid = UUID.randomUUID().toString();
        challenge = null; accessReady = false; resetSequence();
        main.removeCallbacks(captureTimeout);
        // Any earlier startup timeout is replaced, so the 30 s count starts from this attempt.
        main.removeCallbacks(startupTimeout); main.postDelayed(startupTimeout, 30_000);
        started = SystemClock.elapsedRealtime(); lastFrame = 0; correctionUntil = 0;
        screen.guide(0); retry.setVisibility(View.GONE); locationSettings.setVisibility(View.GONE);
        // The retake_face extra changes only the heading and hint text shown while the attempt
        // prepares.
        progress.setProgress(0); screen.challenge("", getIntent()
                .getBooleanExtra("retake_face", false) ? "Let\u2019s take a fresh photo."
                        : "Checking location\u2026", getIntent().getBooleanExtra("retake_face", false)
                ? "Keep your eyes visible in even light, then blink once." : "Keep facing the camera.");
        preview.invalidate(); loading = true;
        // open may fail and call showFailure, which ends the attempt. The screen light starts only
        // if a camera actually opened.
        if (camera == null) open();
        if (camera != null) screenLight.begin();
        // Stops here if open, or anything before it, already ended this attempt.
        if (!valid(myGeneration)) return;
        checkCaptureAccess(myGeneration);
        // The verifier and motion detector load off the main thread. The motion detector is kept
        // across attempts once loaded.
        worker.execute(() -> {
            try {
                LocalFaceVerifier loaded = LocalFaceVerifier.get(this);
                if (motion == null) motion = AttendanceMotionDetector.get(this);
                runOnUiThread(() -> {
                    if (!valid(myGeneration)) return;
                    loading = false;
                    // completeCaptureAccess may have replaced cache by now, so readiness is
                    // checked against the current one.
                    if (!LocalFaceVerifier.ready(cache)) {
                        showFailure("Sync your approved face photo before trying again."); return;
                    }
                    engine = loaded;
                    // Storing the engine can complete the gate, so it is re-evaluated right away.
                    updateLocationGate();
                });
            } catch (Exception | LinkageError | OutOfMemoryError error) {
                runOnUiThread(() -> {
                    if (!valid(myGeneration)) return;
                    loading = false;
                    // Messages from IllegalStateException and ApiClient.Failure are shown as-is.
                    // Other errors get a generic sync hint.
                    showFailure(error instanceof IllegalStateException || error instanceof ApiClient.Failure
                            ? error.getMessage()
                            : "The face check could not start. Connect and sync, then try again.");
                });
            }
        });
    }

    private void checkCaptureAccess(int myGeneration) {
        // Captures the session in use now, so the callback can confirm it was not replaced while
        // the check ran.
        JSONObject requestedSession = session;
        SyncEngine.checkCapture(this, true, true, (ok, online, message) ->
                completeCaptureAccess(myGeneration, requestedSession, ok, online, message));
    }

    private void completeCaptureAccess(int myGeneration, JSONObject requestedSession, boolean ok,
                                       boolean online, String message) {
        // Results for a stale attempt, or arriving while the app is locked, are dropped without
        // changing the screen.
        if (!valid(myGeneration) || AppSecurity.locked(this)) return;
        if (!ok) {
            showFailure(message);
            return;
        }
        try {
            SecureStore recheck = SecureStore.get(this);
            recheck.requireSession(requestedSession);
            recheck.requireTenantAccess();
            recheck.requireCaptureAllowed();
            JSONObject freshSession = recheck.session();
            JSONObject profile = freshSession.getJSONObject("profile");
            // Compares with the profile from onCreate rather than the latest captureProfile, so
            // several refreshes cannot drift away from the starting profile.
            AttendanceCaptureSnapshot.requireCompatible(initialProfile, profile);
            JSONObject security = profile.optJSONObject("security");
            // A missing minimum_version is treated as 11. Example: with no field and an app
            // version code of 10, capture is refused.
            if (security != null && security.optInt("minimum_version", 11) > AppVersion.code(this))
                throw new IllegalStateException("Update the InNOutCam APK before recording attendance.");
            JSONObject access = profile.optJSONObject("attendance_access");
            if (access != null) {
                // can_capture and offline_allowed default to true. An empty denial string means
                // the action is allowed.
                String denial = AttendanceAppPolicy.denial(access.optBoolean("can_capture", true),
                        access.optBoolean("offline_allowed", true), online,
                        access.optString("message", ""), access.optString("offline_message", ""));
                if (!denial.isEmpty()) throw new IllegalStateException(denial);
            }
            // A paused punch state, or a non-empty refresh token for this scope, requires a sync
            // before capture.
            if (recheck.punchPaused() || !recheck.attendanceRefreshToken(freshSession.getString("scope")).isEmpty())
                throw new IllegalStateException("Return to Home and sync the latest attendance before trying again.");
            JSONObject freshFace = profile.optJSONObject("face");
            JSONObject freshCache = freshFace == null ? null : freshFace.optJSONObject("cache");
            // The face must still be approved and ready, with the same fingerprint as the cache
            // used when the attempt began.
            if (freshFace == null || !"approved".equals(freshFace.optString("status"))
                    || !LocalFaceVerifier.ready(freshCache)
                    || !cache.optString("fingerprint").equals(freshCache.optString("fingerprint")))
                throw new IllegalStateException("Your approved face changed. Return to Home and sync.");
            // Lease expiry is judged against the store's capture clock, not the raw device clock.
            long now = recheck.captureClock().getLong("epoch_ms");
            JSONObject device = profile.optJSONObject("device");
            if (device == null || !"approved".equals(device.optString("status"))
                    || profile.optString("offline_lease").isEmpty()
                    || AttendanceState.parseTime(profile.optString("offline_expires_at")) <= now)
                throw new IllegalStateException("Refresh your attendance permission before trying again.");
            JSONArray allowedTypes = profile.optJSONArray("offline_allowed_types");
            // With no offline_allowed_types key, every type is allowed. With the key present, the
            // type must appear in it. A key that is not an array leaves allowedTypes null and
            // refuses the type.
            boolean ownType = !profile.has("offline_allowed_types");
            for (int i = 0; allowedTypes != null && i < allowedTypes.length(); i++)
                ownType = ownType || type.equals(allowedTypes.optString(i));
            if (!ownType)
                throw new IllegalStateException("This attendance action is no longer available. Return to Home.");
            session = freshSession;
            captureProfile = profile;
            cache = freshCache;
            accessReady = true;
            // Records the connectivity result on the activity's intent. issueChallenge and
            // locationDecision read it back until a challenge exists.
            getIntent().putExtra("was_offline", !online);
            updateLocationGate();
        } catch (Exception error) {
            // Falls back to a generic message when the exception carries none.
            showFailure(error.getMessage() == null
                    ? "Attendance permission changed. Return to Home and try again." : error.getMessage());
        }
    }

    private boolean orientationChanged() {
        int current = getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (current == cameraDisplayRotation) return false;
        // Releasing first makes startLocal's open choose a rotation for the new orientation.
        // Callers must return when this is true, because their generation is now stale.
        release(); startLocal(); return true;
    }

    private boolean valid(int myGeneration) {
        // The single check used by async callbacks: the same attempt, still in the foreground, not
        // failed, not finishing and not destroyed.
        return !dead && active && !terminal && !isFinishing() && myGeneration == generation;
    }

    private void onFrame(byte[] frame) {
        if (!active || dead || terminal || frame == null) return;
        // The light helper sees every frame, even ones not analysed. The flag tells it whether a
        // check is in progress.
        screenLight.observe(frame, rawWidth, rawHeight,
                processing || sequence.proofFrames() > 0 || sequence.counting());
        // Light that never settles fails the attempt instead of waiting indefinitely.
        if (screenLight.settlingExpired()) {
            showFailure("The lighting is changing. Hold the phone steady or move to even lighting, then retry.");
            return;
        }
        if (!screenLight.ready()) {
            // Lighting prompts are shown only once the face sequence has started, so they don't
            // override location or preparation messages.
            if (faceStarted) {
                count.showStatus("Adjusting light\u2026");
                screen.challenge("", "Keep facing the camera.",
                        "Let the light settle before the live check.");
            }
            return;
        }
        if (screenLight.policy.tooDark()) {
            if (faceStarted) {
                count.showStatus("More light needed");
                screen.challenge("", "Too dark. Move to a brighter area.",
                        "Keep your face near the guide and try again.");
            }
            return;
        }
        // Analysis needs access confirmed, the engine and motion detector loaded, a challenge
        // issued, the sequence started and no other frame in flight.
        if (!active || dead || terminal || processing || loading || !accessReady || !faceStarted
                || engine == null || motion == null || challenge == null || frame == null) return;
        // Losing a usable fix mid-check sends control back to the gate, which may reset the
        // sequence.
        if (!locationReady()) { updateLocationGate(); return; }
        if (orientationChanged()) return;
        final int expectedGeneration = generation;
        final int expectedLocationGeneration = locationGeneration;
        long nowElapsed = SystemClock.elapsedRealtime();
        // Analyses at most one frame per 80 ms (about 12 per second), and none during the
        // correction pause.
        if (nowElapsed < correctionUntil || nowElapsed - lastFrame < 80) return;
        lastFrame = nowElapsed;
        // Measured from when the face sequence started, or from startLocal if it never started.
        if (nowElapsed - started > 30_000) {
            retryFace("The face check took too long. Try again in brighter, even lighting.");
            return;
        }
        final long frameElapsed = nowElapsed;
        final long frameWall = System.currentTimeMillis();
        // Only one frame is in flight at a time. Each branch below clears this flag, and
        // startLocal clears it for results dropped as stale.
        processing = true;
        final int width = rawWidth; final int height = rawHeight;
        // The worker gets its own copy of the frame and a snapshot of size and rotation, so
        // main-thread changes cannot alter the analysis.
        final int rotation = rotate; final byte[] source = frame.clone();
        // The best allowed fix at frame time goes with the frame, so the location evidence matches
        // that moment.
        final android.location.Location frameLocation = locations.best(this::locationAllowed);
        worker.execute(() -> {
            try {
                MotionFaceDetector.Frame evidence =
                        motion.frame(source, width, height, rotation);
                runOnUiThread(() -> {
                    if (!valid(expectedGeneration) || expectedLocationGeneration != locationGeneration
                            || orientationChanged()) return;
                    // Broken continuity resets the whole sequence through correctFace.
                    if (!sequence.continuous(evidence.motion, frameElapsed)) {
                        processing = false;
                        correctFace("Keep one face inside the guide.");
                        return;
                    }
                    // Requires exactly one face, with its centre inside the guide mapped from
                    // preview coordinates to the view size.
                    if (!evidence.motion.single || !FaceGuideAlignment.contains(
                            evidence.motion.centerX, evidence.motion.centerY, preview.getWidth(),
                            preview.getHeight(), previewWidth, previewHeight, true)) {
                        processing = false;
                        correctFace("Place your face inside the guide.");
                        return;
                    }
                    if (!evidence.motion.poseValid()) {
                        processing = false;
                        correctFace("Face the camera straight on.");
                        return;
                    }
                    // A frame that is not a candidate only refreshes the prompt and does not reset
                    // progress.
                    if (!sequence.candidate(evidence.motion, frameElapsed)) {
                        processing = false;
                        showMotionPrompt();
                        return;
                    }
                    // Verification is a second worker task queued behind anything already waiting,
                    // which keeps the main thread free.
                    worker.execute(() -> {
                        try {
                            LocalFaceVerifier.Result result = engine.verifyJpeg(evidence.jpeg, cache);
                            runOnUiThread(() -> {
                                if (!valid(expectedGeneration)
                                        || expectedLocationGeneration != locationGeneration
                                        || orientationChanged()) return;
                                processing = false;
                                // detected may throw while saving. IllegalStateException messages
                                // reach the user, and any other error gets the generic save
                                // message.
                                try { detected(result, evidence.motion, evidence.jpeg,
                                        frameElapsed, frameWall, frameLocation); }
                                catch (Exception saveFailure) {
                                    showFailure(saveFailure instanceof IllegalStateException
                                            ? saveFailure.getMessage()
                                            : "The verified capture could not be saved. Please try again.");
                                }
                            });
                        } catch (Exception | LinkageError | OutOfMemoryError error) {
                            runOnUiThread(() -> {
                                if (!valid(expectedGeneration)) return;
                                processing = false;
                                showFailure("The face verification could not complete. Try again in even lighting.");
                            });
                        }
                    });
                });
            } catch (Exception | LinkageError | OutOfMemoryError error) {
                runOnUiThread(() -> {
                    if (!valid(expectedGeneration)) return;
                    processing = false;
                    showFailure("The camera check could not complete. Close other apps and try again.");
                });
            }
        });
    }

    private void showMotionPrompt() {
        if (challenge == null) return;
        if (sequence.counting()) {
            // While counting, the guide and prompt switch to the passed state and the countdown is
            // drawn.
            screen.guide(1);
            screen.challenge("ready", "Face check passed", "Keep facing the camera.");
            renderCount();
        } else {
            screen.countdown(false);
            // Guide style 3 applies only after exactly one proof frame. The action label appears
            // only once proof frames exist.
            screen.guide(sequence.proofFrames() == 1 ? 3 : 0);
            screen.challenge(sequence.proofFrames() == 0 ? "" : sequence.action(),
                    sequence.instruction(), sequence.hint());
            count.showStatus(sequence.status());
            progress.setProgress(sequence.progress(SystemClock.elapsedRealtime()));
        }
    }

    private void detected(LocalFaceVerifier.Result result, MotionSignals signals, byte[] frameJpeg,
            long frameElapsed, long frameWall, android.location.Location frameLocation) throws Exception {
        // GPS or precise location lost between the frame and its result stops here and returns
        // control to the gate.
        if (!locations.gpsOn() || !locations.precise()) { updateLocationGate(); return; }
        long nowElapsed = SystemClock.elapsedRealtime();
        // The same 30 s limit as onFrame, rechecked because verification may have taken time.
        if (nowElapsed - started > 30_000) {
            retryFace("The face check took too long. Try again in brighter, even lighting.");
            return;
        }
        // A failed verification resets the sequence with the verifier's own message.
        if (!result.passed) { correctFace(result.message); return; }
        if (!FaceGuideAlignment.contains(result.centerX, result.centerY, preview.getWidth(),
                preview.getHeight(), previewWidth, previewHeight, true)) {
            correctFace("Place your face inside the guide.");
            return;
        }
        // Every passing frame must match the first passing identity, or the sequence restarts.
        if (firstIdentity != null && !firstIdentity.sameIdentity(result)) {
            correctFace("Keep the same face inside the guide."); return;
        }
        if (firstIdentity == null) firstIdentity = result;
        boolean wasCounting = sequence.counting();
        // The sequence decides whether this frame expires the attempt, is kept as proof, completes
        // the proof, or only advances.
        RandomFaceSequence.Action action = sequence.verified(signals, frameElapsed, SystemClock.elapsedRealtime());
        if (action == RandomFaceSequence.Action.EXPIRED) {
            retryFace("The live capture was interrupted. Start again and hold the phone steady."); return;
        }
        screen.guide(1); preview.invalidate();
        // Only frames marked KEEP or COMPLETE go into the proof's frame list.
        if (action == RandomFaceSequence.Action.KEEP || action == RandomFaceSequence.Action.COMPLETE) {
            addFrame(frameJpeg, frameElapsed);
        }
        if (action == RandomFaceSequence.Action.COMPLETE) {
            // Manual time at completion cancels the capture instead of saving it.
            if (AutomaticTime.manual(this)) { cancel(); return; }
            main.removeCallbacks(countTick); screen.countdown(false);
            count.showStatus("Saving capture\u2026"); progress.setProgress(100);
            SecureStore store = SecureStore.get(this);
            store.requireSession(session);
            store.requireTenantAccess();
            // The challenge must still be fresh for this type and request UUID, measured on the
            // capture clock.
            FaceChallengeClient.requireFresh(challenge, type, requestUuid,
                    store.captureClock().getLong("epoch_ms"));
            // Location evidence is built before anything is written, so a location failure leaves
            // no file or record.
            JSONObject locationProof = locationEvidence(frameLocation, frameElapsed, frameWall);
            JSONObject proof = new JSONObject()
                    .put("protocol", "sface-minifas-random-v2")
                    .put("fingerprint", cache.getString("fingerprint"))
                    .put("challenge", challenge).put("frames", frames);
            // The completing frame's JPEG becomes the capture file, written before the record that
            // refers to it.
            java.io.File finalCapture = CaptureProvider.file(this);
            try {
                try (java.io.FileOutputStream output = new java.io.FileOutputStream(finalCapture)) {
                    output.write(frameJpeg);
                }
                store.put("capture:" + session.getString("scope"), new JSONObject()
                        .put("uuid", requestUuid).put("proof", proof)
                        .put("location", locationProof)
                        .put("capture_profile", captureProfile)
                        .put("clock", store.captureClock(captureProfile, frameElapsed, frameWall)));
            } catch (Exception error) {
                // If the file or record write fails, the file is removed and the error goes to
                // onFrame's catch, which shows it.
                finalCapture.delete();
                throw error;
            }
            // Marked terminal before release, so the surfaceDestroyed that follows only frees
            // resources instead of failing the attempt.
            terminal = true;
            locations.stop();
            main.removeCallbacks(captureTimeout);
            release();
            setResult(RESULT_OK, new Intent()
                    .putExtra("request_uuid", requestUuid)
                    .putExtra("captured_elapsed", frameElapsed)
                    .putExtra("captured_wall", frameWall)
                    .putExtra("was_offline", "offline".equals(challenge.optString("mode"))));
            finish();
            return;
        }
        // countTick is posted only on the change into counting. Posting it again on every frame
        // would stack duplicate ticks.
        if (sequence.counting() && !wasCounting) main.post(countTick);
        showMotionPrompt();
    }

    private boolean locationAllowed(android.location.Location candidate) {
        return locationDecision(candidate).allowed;
    }

    private AttendanceLocationPolicy.Decision locationDecision(android.location.Location candidate) {
        // Uses the capture clock, falling back to system time when it has no epoch_ms.
        long epochNow = SecureStore.get(this).captureClock().optLong("epoch_ms", System.currentTimeMillis());
        // Before a challenge exists, online mode comes from the intent's was_offline flag. After
        // that, it comes from the challenge's mode.
        boolean onlineMode = challenge == null
                ? !getIntent().getBooleanExtra("was_offline", false)
                : !"offline".equals(challenge.optString("mode"));
        boolean offlineLeaseValid = !captureProfile.optString("offline_lease").isEmpty()
                && AttendanceState.parseTime(captureProfile.optString("offline_expires_at")) > epochNow;
        // A null candidate is evaluated with NaN coordinates and accuracy and the maximum age, so
        // the policy can still report why no fix qualifies.
        return AttendanceLocationPolicy.evaluate(captureProfile.optJSONObject("location_policy"),
                candidate == null ? Double.NaN : candidate.getLatitude(),
                candidate == null ? Double.NaN : candidate.getLongitude(),
                candidate == null || !candidate.hasAccuracy() ? Float.NaN : candidate.getAccuracy(),
                candidate == null ? Long.MAX_VALUE : locations.ageNanos(candidate) / 1_000_000,
                candidate != null && (Build.VERSION.SDK_INT >= 31 ? candidate.isMock() : candidate.isFromMockProvider()),
                locations.precise(), onlineMode, epochNow, offlineLeaseValid);
    }

    private boolean locationReady() {
        // True only with GPS on and at least one fix that the policy allows.
        return locations.gpsOn() && locations.best(this::locationAllowed) != null;
    }

    private void updateLocationGate() {
        // Applies the gates in order (store permissions, location settings, a qualifying fix,
        // access, engine, challenge, sequence start) and returns at the first one not yet met.
        if (dead || !active || terminal || screen == null) return;
        try {
            SecureStore store = SecureStore.get(this);
            store.requireSession(session);
            store.requireTenantAccess();
            store.requireCaptureAllowed();
        } catch (Exception error) {
            showFailure(error.getMessage());
            return;
        }
        // Missing precise permission is reported ahead of GPS being off.
        if (!locations.precise() || !locations.gpsOn()) {
            showLocationFailure(!locations.precise()
                    ? "Allow precise location for InNOutCam before recording attendance."
                    : "Turn on GPS in Android Location Settings before recording attendance.");
            return;
        }
        android.location.Location candidate = locations.best(this::locationAllowed);
        if (candidate == null) {
            // A frame already in flight is left to finish; its own checks handle the lost
            // location.
            if (processing) return;
            if (faceStarted) {
                // Losing the fix after the sequence started discards progress. The
                // locationGeneration bump drops frame results already queued.
                faceStarted = false; locationGeneration++; processing = false;
                resetSequence(); main.removeCallbacks(captureTimeout);
            }
            // With no allowed fix, the unfiltered best fix (or the latest one) is evaluated only
            // to pick a status and message.
            android.location.Location precise = locations.best(null);
            AttendanceLocationPolicy.Decision decision = locationDecision(precise == null
                    ? locations.latest() : precise);
            // Only unverified or boundary-uncertain statuses keep waiting. Any other denial ends
            // the attempt with the policy's message.
            boolean allowUncertainWrite = "unverified".equals(decision.status)
                    || "boundary_uncertain".equals(decision.status);
            if (!allowUncertainWrite) {
                showLocationFailure(decision.message);
                return;
            }
            // Waiting stops once the location session reports a timeout.
            if (locations.timedOut()) {
                showLocationFailure("Unable to confirm your location. Move near a window or outdoors, then retry.");
                return;
            }
            screen.countdown(false);
            count.showStatus("Checking location\u2026");
            screen.challenge("", "boundary_uncertain".equals(decision.status)
                    ? "Improving location accuracy\u2026" : "Checking location\u2026",
                    "Keep your face in the guide. The face check starts when location is ready.");
            screen.guide(0);
            return;
        }
        if (!accessReady) {
            screen.challenge("", "Checking attendance access\u2026", "Keep facing the camera.");
            count.showStatus("Preparing\u2026");
            return;
        }
        if (loading || engine == null) {
            screen.challenge("", "Preparing face check\u2026", "Location ready. Keep facing the camera.");
            count.showStatus("Location ready");
            return;
        }
        if (challenge == null) {
            screen.challenge("", "Preparing face check\u2026", "Location ready. Keep facing the camera.");
            count.showStatus("Location ready");
            // Requests a challenge. On success issueChallenge calls this method again, which then
            // reaches the sequence start.
            issueChallenge();
            return;
        }
        if (!faceStarted) {
            // Starting the sequence ends the startup timeout and restarts the 30 s clock from this
            // moment.
            main.removeCallbacks(startupTimeout);
            faceStarted = true; sequence.begin(challenge.optString("action"));
            started = SystemClock.elapsedRealtime(); lastFrame = 0;
            main.removeCallbacks(captureTimeout);
            main.postDelayed(captureTimeout, 30_000); showMotionPrompt();
        }
    }

    private void issueChallenge() {
        // issuingChallenge prevents a second request while one is outstanding. The other checks
        // mirror the gate's conditions.
        if (issuingChallenge || loading || !accessReady || !locationReady() || terminal || !active) return;
        issuingChallenge = true;
        final int myGeneration = generation;
        // The UUID and session are captured so the response can be checked against the state that
        // requested it.
        final String myRequestUuid = requestUuid;
        final JSONObject requestedSession = session;
        worker.execute(() -> {
            try {
                JSONObject issued = FaceChallengeClient.start(this, type, myRequestUuid,
                        getIntent().getBooleanExtra("was_offline", false));
                runOnUiThread(() -> {
                    // A stale response returns without clearing issuingChallenge; startLocal
                    // clears it for the next attempt.
                    if (!valid(myGeneration)) return;
                    issuingChallenge = false;
                    try {
                        SecureStore recheck = SecureStore.get(this);
                        recheck.requireSession(requestedSession);
                        recheck.requireTenantAccess();
                        recheck.requireCaptureAllowed();
                        JSONObject freshSession = recheck.session();
                        JSONObject profile = freshSession.getJSONObject("profile");
                        // The profile must still be compatible with the current captureProfile and
                        // keep the same face fingerprint.
                        AttendanceCaptureSnapshot.requireCompatible(captureProfile, profile);
                        JSONObject face = profile.optJSONObject("face");
                        JSONObject freshCache = face == null ? null : face.optJSONObject("cache");
                        if (freshCache == null
                                || !cache.optString("fingerprint").equals(freshCache.optString("fingerprint")))
                            throw new IllegalStateException("Your approved face changed. Return to Home and sync.");
                        challenge = issued;
                        session = freshSession;
                        updateLocationGate();
                    } catch (Exception error) { showFailure(error.getMessage()); }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!valid(myGeneration)) return;
                    issuingChallenge = false;
                    showFailure(error.getMessage() == null
                            ? "Connect and sync before starting the face check." : error.getMessage());
                });
            }
        });
    }

    private JSONObject locationEvidence(android.location.Location candidate,
            long frameElapsed, long frameWall) throws Exception {
        SecureStore store = SecureStore.get(this);
        store.requireSession(session);
        store.requireTenantAccess();
        store.requireCaptureAllowed();
        JSONObject current = store.session().getJSONObject("profile");
        // The policy in use must match both the store's current profile and the signed policy
        // passed in the intent.
        if (!AttendanceLocationPolicy.sameSnapshot(current.optJSONObject("location_policy"),
                captureProfile.optJSONObject("location_policy")))
            throw new IllegalStateException("Your office policy changed during capture. Sync and try again.");
        String signedPolicy = getIntent().getStringExtra("location_policy");
        if (signedPolicy == null || !AttendanceLocationPolicy.sameSnapshot(new JSONObject(signedPolicy),
                captureProfile.optJSONObject("location_policy")))
            throw new IllegalStateException("Your office policy changed. Return to Home and try again.");
        if (candidate == null || !locations.gpsOn() || !locations.precise())
            throw new IllegalStateException("Your location could not be confirmed at capture. Try again.");
        // Converts the fix's elapsed-realtime timestamp from nanoseconds to milliseconds, on the
        // same clock as frameElapsed.
        long locationElapsed = candidate.getElapsedRealtimeNanos() / 1_000_000;
        long captureNow = store.captureClock(captureProfile, frameElapsed, frameWall).getLong("epoch_ms");
        // Wall time of the fix, shifted back from the frame's wall time by the elapsed gap.
        long locationEpoch = store.captureClock(captureProfile, locationElapsed,
                frameWall - (frameElapsed - locationElapsed)).getLong("epoch_ms");
        if (!AttendanceLocationRules.captureLocationFresh(captureNow, locationEpoch))
            throw new IllegalStateException("Your location was no longer fresh at capture. Try again.");
        boolean offlineLeaseValid = !captureProfile.optString("offline_lease").isEmpty()
                && AttendanceState.parseTime(captureProfile.optString("offline_expires_at")) > captureNow;
        AttendanceLocationPolicy.Decision decision = AttendanceLocationPolicy.evaluate(
                captureProfile.optJSONObject("location_policy"), candidate.getLatitude(),
                candidate.getLongitude(), candidate.getAccuracy(), Math.max(0, frameElapsed - locationElapsed),
                Build.VERSION.SDK_INT >= 31 ? candidate.isMock() : candidate.isFromMockProvider(),
                locations.precise(), !"offline".equals(challenge.optString("mode")), captureNow,
                offlineLeaseValid);
        // The same policy check as during capture, repeated with the fix actually attached to the
        // completing frame.
        if (!decision.allowed) throw new IllegalStateException(decision.message);
        return new JSONObject().put("latitude", candidate.getLatitude())
                .put("longitude", candidate.getLongitude()).put("accuracy_m", candidate.getAccuracy())
                .put("location_at", AttendanceState.iso(locationEpoch)).put("mock_location", false);
    }

    private void showLocationFailure(String message) {
        // Builds on showFailure's reset and then replaces its texts and shows the settings button.
        showFailure(message); count.showStatus("Location needed");
        detail.setText("No attendance was recorded. Check location settings or move near a window, then retry.");
        retry.setText("Retry location"); locationSettings.setVisibility(View.VISIBLE);
    }

    private void addFrame(byte[] frameJpeg, long frameElapsed) throws Exception {
        // Each entry holds a JPEG data URI, the offset from the sequence start and the stage the
        // sequence assigns.
        frames.put(new JSONObject().put("image", "data:image/jpeg;base64,"
                + android.util.Base64.encodeToString(frameJpeg, android.util.Base64.NO_WRAP))
                .put("offset_ms", sequence.offset(frameElapsed))
                .put("stage", sequence.retainedStage()));
    }

    private void resetSequence() {
        main.removeCallbacks(countTick);
        // Clears proof frames, sequence progress and the first identity together, so no evidence
        // from an earlier try carries over.
        frames = new JSONArray(); sequence.reset(); firstIdentity = null;
        progress.setProgress(0); screen.countdown(false); count.showStatus("Position your face");
    }

    private void renderCount() {
        long now = SystemClock.elapsedRealtime();
        // A positive beat is a countdown digit to draw. Zero means the countdown is over and
        // capture is finishing.
        int beat = sequence.visibleCount(now);
        screen.countdown(beat > 0);
        if (beat > 0) count.showStep(beat, sequence.beatStartedAt(beat), RandomFaceSequence.DIGIT_MS);
        else {
            count.showStatus("Capturing\u2026");
            screen.challenge("ready", "Finishing capture\u2026", "Keep facing the camera.");
        }
        progress.setProgress(sequence.progress(now));
    }

    private void correctFace(String message) {
        resetSequence();
        // Sets the correction pause that onFrame honours, after resetting progress.
        correctionUntil = SystemClock.elapsedRealtime() + CORRECTION_HESITATION_MS;
        screen.guide(2);
        screen.challenge("", message, "Adjust your position, then blink once when prompted.");
        count.showStatus("Adjust and try again");
    }

    private void retryFace(String message) {
        // Starts as a normal failure, then turns it into an automatic restart.
        showFailure(message);
        challenge = null;
        // Removes any stored capture record and file for this scope, so nothing partial survives
        // into the next try.
        SecureStore.get(this).remove("capture:" + session.optString("scope"));
        CaptureProvider.file(this).delete();
        // Hiding the retry button marks the pending automatic retry; onPause relies on this to
        // treat the state as interrupted.
        retry.setVisibility(View.GONE);
        count.showStatus("Starting a fresh face check\u2026");
        detail.setText("Keep facing the camera. Retrying automatically\u2026");
        int currentGeneration = generation;
        // After 1.8 s it restarts only if still failed, unlocked, in the foreground and no newer
        // failure changed the generation.
        main.postDelayed(() -> {
            if (active && !dead && !isFinishing() && !AppSecurity.locked(this) && terminal
                    && generation == currentGeneration) startLocal();
        }, 1_800);
    }

    private void showFailure(String message) {
        if (dead) return;
        // Marks the attempt failed and bumps the generation, so every in-flight callback returns
        // early. Location updates stop until the next attempt.
        terminal = true; faceStarted = false; accessReady = false; ++generation; locations.stop();
        main.removeCallbacks(startupTimeout);
        main.removeCallbacks(countTick); main.removeCallbacks(captureTimeout);
        frames = new JSONArray(); sequence.reset(); firstIdentity = null;
        screen.guide(2);
        // Releasing here means a new attempt always reopens the camera through startLocal.
        release(); screen.countdown(false); screen.challenge("", message, "Keep facing the camera.");
        count.showStatus("Try again");
        detail.setText("No attendance was recorded. Face a light source and keep the phone steady.");
        retry.setText("Try again");
        retry.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        preview.invalidate();
    }

    private void release() {
        if (screenLight != null) screenLight.end();
        // The field is cleared before the calls, so re-entrant calls return early. Each step
        // ignores its own exception so the rest still runs.
        Camera owned = camera; camera = null;
        if (owned == null) return;
        try { owned.setPreviewCallback(null); } catch (Exception ignored) {}
        try { owned.stopPreview(); } catch (Exception ignored) {}
        try { owned.release(); } catch (Exception ignored) {}
    }

    private void cancel() {
        // Same teardown as showFailure, without the failure UI, then returns RESULT_CANCELED.
        terminal = true; accessReady = false; locations.stop();
        main.removeCallbacks(startupTimeout);
        main.removeCallbacks(countTick); main.removeCallbacks(captureTimeout);
        frames = new JSONArray(); sequence.reset(); firstIdentity = null;
        release(); setResult(RESULT_CANCELED); finish();
    }

    /**
     * Back goes through cancel, so the caller always receives RESULT_CANCELED.
     */
    @Override public void onBackPressed() { cancel(); }
}
