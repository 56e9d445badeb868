/*
 * Runs a live face enrollment with the front camera, from policy check through capture to upload,
 * and returns the outcome to the caller. begin() asks the server for bootstrap and a challenge on
 * a single worker thread. frame() then throttles preview frames through MotionFaceDetector and
 * feeds the results to EnrollmentCaptureSequence. Once the sequence completes, submit() uploads
 * the kept JPEG frames, and deliver() sets the result and finishes. The phase and generation
 * fields are shared by the main thread and the worker. Every async result rechecks them through
 * valid() and is dropped once fail(), deliver(), begin() or onDestroy() has moved on.
 */
package tech.evralia.timekeeping.pilot;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

/** Keeps the full live-face sequence, upload, and retry state out of signed-out screens. */
public final class EnrollmentCaptureActivity extends ProtectedActivity implements SurfaceHolder.Callback {
    /**
     * Phases form a one-way flow per attempt, READY to CONNECTING to CAPTURING to SUBMITTING to
     * FINISHED. FAILED can be entered from any attempt, and begin() can restart from READY or
     * FAILED.
     */
    private static final int READY = 0, CONNECTING = 1, CAPTURING = 2, SUBMITTING = 3, FAILED = 4, FINISHED = 5;
    /**
     * A single thread runs OpenCV init, detector calls, the network requests and the detector
     * close in submission order, so they never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final EnrollmentCaptureSequence sequence = new EnrollmentCaptureSequence();
    private final Handler main = new Handler(Looper.getMainLooper());
    private SecureStore store;
    private JSONObject session;
    private AttendanceCameraScreen screen;
    private FrameLayout preview;
    private TextView prompt, detail;
    private AttendanceCount step;
    private ProgressBar progress;
    private Button start;
    private SurfaceHolder holder;
    private MotionFaceDetector motion;
    private Camera camera;
    private JSONArray frames = new JSONArray();
    private JSONObject challenge;
    /**
     * generation is incremented by begin, fail, deliver and onDestroy; each async task captures it
     * and discards its result when it no longer matches.
     */
    private volatile int phase = READY, generation;
    private volatile boolean active, dead;
    private boolean processing, imageEncoderReady;
    /**
     * raw sizes are the camera buffer; preview sizes are those dimensions swapped when the display
     * orientation is 90 or 270.
     */
    private int cameraDisplayRotation, rotate, rawWidth = 640, rawHeight = 480, previewWidth = 3, previewHeight = 4;
    private long lastFrame, challengeDeadline;
    private boolean deferredSuccess;
    private String deferredMessage;

    /**
     * Re-renders every 80 ms while the sequence is counting and stops rescheduling itself once
     * counting ends or the phase leaves CAPTURING.
     */
    private final Runnable countTick = new Runnable() {
        @Override public void run() { if (active && !dead && phase == CAPTURING && sequence.counting()) { renderSequence(); main.postDelayed(this, 80); } }
    };
    /**
     * Posted for 30 s while connecting, then rescheduled for EnrollmentPolicy.MAX_CAPTURE_MS once
     * the challenge arrives.
     */
    private final Runnable captureTimeout = () -> { if (active && !dead && (phase == CONNECTING || phase == CAPTURING)) fail("The live enrollment check took too long. Try again in even lighting."); };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the face preview out of screenshots and the recent-apps thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE);
        store = SecureStore.get(this); session = store.session();
        // Without a stored session, or with the tenant blocked, the screen closes before any
        // camera UI is built.
        if (session.length() == 0 || store.tenantBlocked()) { finish(); return; }
        screen = new AttendanceCameraScreen(this, "enroll", this, this::leave, this::begin);
        preview = screen.preview; holder = screen.holder; prompt = screen.prompt; detail = screen.detail;
        step = screen.count; progress = screen.progress; start = screen.retry;
        // The start button stays disabled until open() has the preview running.
        start.setText("Start and submit"); start.setVisibility(View.VISIBLE); start.setEnabled(false);
        step.showStatus("Ready to enroll"); screen.challenge("blink", "Look straight at the camera", "Keep one face inside the guide."); screen.guide(2);
        setContentView(screen);
    }

    @Override protected void onStart() { super.onStart(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); }
    @Override protected void onResume() {
        super.onResume(); if (store == null || !AppSecurity.ensureUnlocked(this)) return;
        active = true;
        // A server result that arrived while paused is delivered on the next resume instead of
        // being lost.
        if (deferredMessage != null) { deliver(deferredSuccess, deferredMessage); return; }
        // The camera is not reopened once submission has begun, because submit() released it
        // deliberately.
        if (phase != SUBMITTING && phase != FINISHED) open();
    }
    @Override protected void onPause() {
        active = false; release();
        // A capture interrupted by pausing is failed outright, so a partial sequence is never
        // resumed.
        if (phase == CONNECTING || phase == CAPTURING) fail("Capture interrupted. Start again for a fresh enrollment check.");
        super.onPause();
    }
    @Override protected void onDestroy() {
        // Setting dead and bumping generation makes every pending worker callback return without
        // touching the UI.
        dead = true; generation++; main.removeCallbacks(countTick); main.removeCallbacks(captureTimeout); release();
        frames = new JSONArray(); challenge = null;
        // The detector close is queued behind any frame work already on the worker, and shutdown
        // still lets queued tasks run.
        worker.execute(() -> { if (motion != null) motion.close(); }); worker.shutdown(); super.onDestroy();
    }

    /**
     * The surface can become valid after onResume, so opening is retried here.
     */
    @Override public void surfaceCreated(SurfaceHolder surfaceHolder) { if (active && phase != SUBMITTING && phase != FINISHED) open(); }
    @Override public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) { }
    @Override public void surfaceDestroyed(SurfaceHolder surfaceHolder) { if (active && (phase == CONNECTING || phase == CAPTURING)) fail("Camera preview interrupted. Start again for a fresh enrollment check."); else release(); }

    private void open() {
        // Returns quietly while a camera is already open, so repeated calls from onResume and
        // surfaceCreated open it once.
        if (!active || dead || isFinishing() || camera != null || holder == null || !holder.getSurface().isValid()) return;
        if (store.tenantBlocked()) { fail(store.tenantAccessMessage()); return; }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo(); int selected = -1;
            // Takes the first front-facing camera id.
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info); if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { selected = id; break; }
            }
            if (selected < 0) throw new IllegalStateException("A front camera is required for live face enrollment.");
            Camera.getCameraInfo(selected, info); camera = Camera.open(selected);
            // getRotation gives quarter turns, so times 90 gives degrees. For example, sensor
            // orientation 270 with rotation 0 gives rotate 270 and display orientation 90.
            cameraDisplayRotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
            rotate = (info.orientation + cameraDisplayRotation) % 360;
            int displayOrientation = (360 - rotate) % 360; camera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = camera.getParameters(); Camera.Size best = choose(parameters.getSupportedPreviewSizes());
            rawWidth = best.width; rawHeight = best.height; parameters.setPreviewSize(rawWidth, rawHeight); parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focus = parameters.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            // With display orientation 90, a 640x480 buffer is shown as 480x640, and the guide
            // math in frame() uses these swapped sizes.
            camera.setParameters(parameters); previewWidth = displayOrientation % 180 == 0 ? rawWidth : rawHeight;
            previewHeight = displayOrientation % 180 == 0 ? rawHeight : rawWidth; screen.buffer(previewWidth, previewHeight);
            camera.setPreviewDisplay(holder); camera.setPreviewCallback((data, ignored) -> frame(data)); camera.startPreview();
            start.setEnabled(phase == READY || phase == FAILED);
        } catch (Exception exception) { fail(exception instanceof IllegalStateException ? exception.getMessage() : "The front camera could not open. Check Camera permission and close other camera apps."); }
    }

    /**
     * Score is the aspect-ratio distance from 4:3 times 10,000, plus the width distance from 640,
     * plus 100,000 for widths over 960. For example, 640x480 scores 0 and 800x600 scores 160,
     * while 1280x720 scores about 105,084. The lowest score wins, and ties keep the earlier size.
     * An empty list throws from get(0), which open() reports as the generic camera error.
     */
    private Camera.Size choose(List<Camera.Size> sizes) {
        Camera.Size best = sizes.get(0); double score = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double current = Math.abs(size.width / (double) size.height - 4.0 / 3.0) * 10_000 + Math.abs(size.width - 640) + (size.width > 960 ? 100_000 : 0);
            if (current < score) { score = current; best = size; }
        }
        return best;
    }

    private void begin() {
        if (!active || dead || isFinishing() || phase == FINISHED || phase == CONNECTING || phase == CAPTURING || phase == SUBMITTING || !AppSecurity.ensureUnlocked(this)) return;
        // A camera still missing after open() means open() already failed or is waiting for the
        // surface.
        if (camera == null) open(); if (camera == null) return;
        // The new generation invalidates late frames or network results from any earlier attempt.
        phase = CONNECTING; int current = ++generation; frames = new JSONArray(); challenge = null; processing = false;
        sequence.reset(); main.removeCallbacks(countTick); main.removeCallbacks(captureTimeout); main.postDelayed(captureTimeout, 30_000);
        screen.countdown(false); progress.setProgress(0); start.setEnabled(false); start.setVisibility(View.GONE); step.showStatus("Connecting…"); preview.invalidate();
        prompt.setText("Checking your enrollment policy…");
        detail.setText("Keep this screen open. A fresh online check is required before every capture.");
        worker.execute(() -> {
            try {
                // OpenCV is loaded at most once per activity instance, on the worker thread.
                if (!imageEncoderReady) { imageEncoderReady = OpenCVLoader.initLocal(); if (!imageEncoderReady) throw new IllegalStateException("The camera processor could not start. Restart the app and try again."); }
                if (motion == null) motion = new MotionFaceDetector();
                // Rechecked after the slow init in case the user paused or the attempt failed
                // meanwhile.
                if (!valid(current, CONNECTING)) return;
                store.requireSession(session);
                JSONObject tenantState = ApiClient.request(session, "/mobile/v1/bootstrap", null);
                // Accepts the profile either nested under "profile" or as the whole bootstrap
                // response.
                JSONObject refreshed = tenantState.optJSONObject("profile"); if (refreshed == null) refreshed = tenantState;
                store.requireSession(session); store.updateProfile(refreshed);
                JSONObject face = refreshed.optJSONObject("face");
                // Capture proceeds only when the face action is "automatic". Otherwise the
                // activity finishes cancelled, carrying the guidance text.
                if (face == null || !"automatic".equals(VerificationPanel.action(face))) {
                    String message = face == null ? "Refresh your connection and face registration status." : VerificationPanel.guidance(face);
                    runOnUiThread(() -> { if (valid(current, CONNECTING)) deliver(false, message); }); return;
                }
                if (!valid(current, CONNECTING)) return;
                JSONObject requested = ApiClient.request(session, "/mobile/v1/enrollment/challenge", new JSONObject().put("app_version_code", AppVersion.code(this)));
                // The challenge is validated before any frame is captured. A rejection becomes an
                // IllegalStateException whose message readable() shows as is.
                if (!EnrollmentPolicy.challengeValid(requested.optString("protocol"), requested.optString("challenge_id"), requested.optString("nonce"), requested.optInt("expires_in"), requested.optInt("frame_min"), requested.optInt("frame_max")))
                    throw new IllegalStateException("The enrollment check could not be verified. Refresh your company connection and try again.");
                runOnUiThread(() -> {
                    if (!valid(current, CONNECTING)) return;
                    // For example, an expires_in of 90 sets the deadline 90,000 ms ahead on the
                    // elapsedRealtime clock. Resetting lastFrame lets the first frame through the
                    // 80 ms throttle.
                    challenge = requested; challengeDeadline = SystemClock.elapsedRealtime() + requested.optInt("expires_in") * 1000L; lastFrame = 0; phase = CAPTURING;
                    main.removeCallbacks(captureTimeout); main.postDelayed(captureTimeout, EnrollmentPolicy.MAX_CAPTURE_MS); renderSequence();
                });
            } catch (Exception exception) { runOnUiThread(() -> { if (valid(current, CONNECTING)) fail(readable(exception)); }); }
        });
    }

    /**
     * The common guard for async callbacks: the attempt must be current, visible and in the
     * expected phase.
     */
    private boolean valid(int current, int expected) { return !dead && active && !isFinishing() && current == generation && phase == expected; }
    private void renderSequence() {
        if (sequence.counting()) {
            // count() yields 3, 2 and 1 during the hold, then 0, which shows the plain capturing
            // status.
            screen.countdown(true); long now = SystemClock.elapsedRealtime(); int number = sequence.count(now);
            if (number > 0) step.showStep(number, sequence.beatStartedAt(number), EnrollmentCaptureSequence.DIGIT_MS); else step.showStatus("Capturing…");
        } else {
            screen.countdown(false); screen.challenge("blink", sequence.instruction(), "Keep one face inside the guide."); step.showStatus(sequence.status());
        }
        progress.setProgress(sequence.progress(SystemClock.elapsedRealtime()));
    }

    private void frame(byte[] data) {
        // processing allows only one frame in flight; preview frames arriving meanwhile are
        // dropped.
        if (!active || dead || phase != CAPTURING || processing || data == null || motion == null) return;
        // A display rotation changed since open() would invalidate rotate and the preview mapping,
        // so the attempt fails.
        if (getWindowManager().getDefaultDisplay().getRotation() * 90 != cameraDisplayRotation) { fail("The camera orientation changed. Start a fresh enrollment check."); return; }
        long now = SystemClock.elapsedRealtime();
        if (now >= challengeDeadline) { fail("The live capture expired. Start again in even lighting."); return; }
        // Accepts at most one frame per 80 ms.
        if (lastFrame > 0 && now - lastFrame < 80) return;
        // The buffer is copied, and the sizes and rotation are snapshotted, so the worker uses the
        // values current at capture time.
        lastFrame = now; processing = true; byte[] copy = data.clone(); int current = generation; int width = rawWidth, height = rawHeight, direction = rotate;
        worker.execute(() -> {
            try {
                MotionFaceDetector.Frame result = motion.frame(copy, width, height, direction);
                runOnUiThread(() -> {
                    // processing is cleared only for the current attempt, since fail() and begin()
                    // already reset it for stale ones.
                    if (!valid(current, CAPTURING)) return; processing = false;
                    long after = SystemClock.elapsedRealtime();
                    if (after >= challengeDeadline) { fail("The enrollment check expired. Start again."); return; }
                    // Maps the detected face centre from buffer coordinates onto the view to test
                    // it against the on-screen guide.
                    boolean center = FaceGuideAlignment.contains(result.motion.centerX, result.motion.centerY, preview.getWidth(), preview.getHeight(), previewWidth, previewHeight);
                    // counting is sampled before observe() so the ticker below is posted only on
                    // the transition into counting.
                    boolean counting = sequence.counting(); EnrollmentCaptureSequence.Result outcome = sequence.observe(result.motion, center, now, after);
                    if (outcome == EnrollmentCaptureSequence.Result.EXPIRED) { fail("The live capture was interrupted or took too long. Start again and hold the phone steady."); return; }
                    // RESET restarts the sequence at its first phase, so frames kept so far are
                    // discarded.
                    if (outcome == EnrollmentCaptureSequence.Result.RESET) { frames = new JSONArray(); main.removeCallbacks(countTick); screen.guide(2); } else screen.guide(0);
                    try {
                        if (outcome == EnrollmentCaptureSequence.Result.KEEP || outcome == EnrollmentCaptureSequence.Result.COMPLETE) {
                            // Each kept frame is a JPEG data URI tagged with its offset from the
                            // sequence's first kept frame.
                            String image = "data:image/jpeg;base64," + Base64.encodeToString(result.jpeg, Base64.NO_WRAP);
                            frames.put(new JSONObject().put("image", image).put("elapsed_ms", sequence.offset(now)));
                            // The completing frame is both the last entry in frames and the
                            // selfie.
                            if (outcome == EnrollmentCaptureSequence.Result.COMPLETE) { submit(image); return; }
                        }
                        if (sequence.counting() && !counting) main.post(countTick); renderSequence();
                    } catch (Exception exception) { fail(readable(exception)); }
                });
            } catch (Exception exception) { runOnUiThread(() -> { if (valid(current, CAPTURING)) { processing = false; fail(readable(exception)); } }); }
            catch (LinkageError | OutOfMemoryError error) { runOnUiThread(() -> { if (valid(current, CAPTURING)) { processing = false; fail("The camera processor could not continue. Close other apps and restart the capture."); } }); }
        });
    }

    private void submit(String image) throws Exception {
        // The 6 to 20 frame bounds match the limits EnrollmentCaptureSequence.keep enforces.
        if (!active || dead || phase != CAPTURING || !sequence.complete() || frames.length() < 6 || frames.length() > 20) return;
        if (SystemClock.elapsedRealtime() >= challengeDeadline) { fail("The enrollment check expired. Start again."); return; }
        store.requireSession(session);
        JSONObject body = new JSONObject().put("challenge_id", challenge.getString("challenge_id")).put("nonce", challenge.getString("nonce"))
                .put("consent", true).put("frames", frames).put("selfie", image).put("app_version_code", AppVersion.code(this));
        // An oversized body fails before any network call, and its image and nonce fields are
        // stripped first.
        if (!EnrollmentPolicy.requestFits(body.toString().getBytes(StandardCharsets.UTF_8).length)) { body.remove("frames"); body.remove("selfie"); body.remove("nonce"); fail("The camera sequence is too large to upload. Retake it in even lighting."); return; }
        // Switching to SUBMITTING before release() keeps onPause and surfaceDestroyed from failing
        // this attempt.
        phase = SUBMITTING; int current = generation; main.removeCallbacks(countTick); main.removeCallbacks(captureTimeout); screen.countdown(false); progress.setProgress(100);
        // The fields are cleared here, but body still holds the frames until the finally block
        // below.
        frames = new JSONArray(); challenge = null; release(); start.setEnabled(false); step.showStatus("Checking…");
        step.setContentDescription("The server is checking your face enrollment");
        prompt.setText("Checking your face enrollment…");
        detail.setText("Wait for the server result. Sending the photo does not record attendance.");
        worker.execute(() -> {
            String message; boolean success = false;
            try {
                if (dead || current != generation || phase != SUBMITTING) return;
                store.requireSession(session); JSONObject response = ApiClient.request(session, "/mobile/v1/enrollment/complete", body);
                // Success means the complete request returned. The following profile refresh only
                // appends a hint when it fails.
                success = true; message = response.optString("message", "Face enrollment submitted. Refresh to see the server decision.");
                try { JSONObject updated = ApiClient.request(session, "/mobile/v1/bootstrap", null); JSONObject profile = updated.optJSONObject("profile"); store.requireSession(session); store.updateProfile(profile == null ? updated : profile); }
                catch (Exception ignored) { message += " Refresh your face status when connected."; }
            } catch (Exception exception) { message = readable(exception); if (!(exception instanceof ApiClient.Failure)) message += " Refresh your face status before retrying."; }
            finally { body.remove("frames"); body.remove("selfie"); body.remove("nonce"); }
            String finalMessage = message; boolean submitted = success;
            // If paused, the result is stored for onResume; otherwise it is delivered at once.
            runOnUiThread(() -> { if (dead || isFinishing() || current != generation || phase != SUBMITTING) return; if (!active) { deferredSuccess = submitted; deferredMessage = finalMessage; return; } deliver(submitted, finalMessage); });
        });
    }

    /**
     * Only Failure and IllegalStateException messages reach the user; anything else becomes a
     * generic connection message.
     */
    private String readable(Exception exception) { return exception instanceof ApiClient.Failure || exception instanceof IllegalStateException ? exception.getMessage() : "The company server could not be reached. Check your connection and try again."; }
    private void fail(String message) {
        // Ignored after destruction or before the views exist. Otherwise it invalidates in-flight
        // work, releases the camera and re-enables the button so begin() can reopen it.
        if (dead || prompt == null) return; generation++; phase = FAILED; frames = new JSONArray(); challenge = null; processing = false; sequence.reset();
        main.removeCallbacks(countTick); main.removeCallbacks(captureTimeout); screen.countdown(false); screen.guide(2); release();
        step.showStatus("Try again"); preview.invalidate(); prompt.setText(message);
        detail.setText("No automatic approval was confirmed. Your existing records are preserved."); progress.setProgress(0); start.setText("Try again"); start.setVisibility(View.VISIBLE); start.setEnabled(true);
    }

    private void deliver(boolean success, String message) {
        // A terminal step: RESULT_OK only on success, and the message travels in the
        // enrollment_message extra.
        generation++; phase = FINISHED; main.removeCallbacks(countTick); main.removeCallbacks(captureTimeout); frames = new JSONArray(); challenge = null; sequence.reset(); release();
        setResult(success ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("enrollment_message", message)); finish();
    }

    /**
     * The field is cleared first so nested calls return early, and each teardown step is tried
     * even if an earlier one throws.
     */
    private void release() { Camera old = camera; camera = null; if (old == null) return; try { old.setPreviewCallback(null); } catch (Exception ignored) { } try { old.stopPreview(); } catch (Exception ignored) { } try { old.release(); } catch (Exception ignored) { } }
    /**
     * During SUBMITTING, closing needs confirmation because the photo may already be at the
     * server. Otherwise it exits cancelled with an empty message.
     */
    private void leave() { if (phase == SUBMITTING) new AlertDialog.Builder(this).setTitle("Verification in progress").setMessage("The server may already have received your photo. If you close now, refresh your face status before trying again.").setPositiveButton("Keep waiting", null).setNegativeButton("Close", (dialog, which) -> deliver(false, "Refresh your face status to confirm whether the enrollment was received.")).show(); else deliver(false, ""); }
    @Override public void onBackPressed() { leave(); }
}
