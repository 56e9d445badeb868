/*
 * Runs a front-camera selfie screen that yields one checked JPEG for the caller. Attendance
 * capture (attendance type, not enrollment) uses AttendanceCameraScreen. There, throttled preview
 * frames are checked on a single worker thread, and a FaceCaptureSequence countdown triggers
 * capture automatically. Otherwise a plain layout with a manual capture button is built. Every
 * photo is decoded, oriented, shrunk and checked again, then renamed into CaptureProvider.file,
 * and the result carries CaptureProvider.URI and capture timestamps. The generation counter,
 * bumped by every release(), lets main-thread code drop frame, picture and save results that
 * belong to a camera that has since been torn down.
 */
package tech.evralia.timekeeping.pilot;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SelfieActivity extends ProtectedActivity implements SurfaceHolder.Callback {
    /**
     * Started in onResume except during enrollment, and stopped in onPause; its callback releases
     * the camera and cancels the activity.
     */
    private final AutomaticTime phoneTime = new AutomaticTime(this);
    private Camera camera;
    private SurfaceHolder holder;
    private FrameLayout preview;
    private Button capture;
    /**
     * active spans onResume to onPause, taking lasts from capture() until retry or teardown, and
     * saving makes Back and Cancel do nothing. Once failed is set, open() always returns at once.
     */
    private boolean active, taking, saving, failed;
    /**
     * Set when capture() starts, before the shutter fires, and returned as result extras.
     */
    private long capturedElapsed, capturedWall;

    // previewWidth/previewHeight give the displayed aspect after orientation; sourceWidth/sourceHeight
    // and rotation describe the raw camera frames.
    private int previewWidth = 3, previewHeight = 4, sourceWidth, sourceHeight, rotation, displayRotation, generation;
    /**
     * Non-null only in attendance mode, where capture is null; most branches test it to choose
     * automatic or manual behaviour.
     */
    private AttendanceCameraScreen screen;
    private final FaceGuide faceGuide = new FaceGuide();
    /**
     * processing keeps at most one preview frame in flight, and lastFrame throttles sampling to
     * one frame per 180 ms.
     */
    private boolean processing;
    private long lastFrame;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so frame checks and saves never run at the same time; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final FaceCaptureSequence sequence = new FaceCaptureSequence();
    /**
     * Redraws the countdown on the main thread and reschedules itself after
     * sequence.nextTick(now).
     */
    private final Runnable countTick = new Runnable() {
        @Override
        public void run() {
            // The chain ends on its own once the sequence stops counting or a picture is being
            // taken; resetSequence also removes any pending tick.
            if (!active || screen == null || !sequence.counting() || taking) return;
            long now = SystemClock.elapsedRealtime();
            int number = sequence.visibleCount(now);
            if (number > 0) screen.count.showStep(number, sequence.beatStartedAt(number), FaceCaptureSequence.DIGIT_MS);
            else screen.count.showStatus("Checking…");
            screen.progress.setProgress(sequence.progress(now));
            main.postDelayed(this, sequence.nextTick(now));
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String type = getIntent().getStringExtra("type");
        // This branch returns early, so capture stays null and only the sequence triggers
        // capture().
        if (StrictFaceRules.attendanceType(type) && !getIntent().getBooleanExtra("enrollment", false)) {
            screen = new AttendanceCameraScreen(this, type, this, this::finish, this::open);
            preview = screen.preview; holder = screen.holder; setContentView(screen); return;
        }
        // Manual layout from here on: a title, the aspect-fitted preview, an instruction and a
        // Cancel/Capture row.
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(MobileUi.NAVY);
        // Pads the content by the system window insets so it is not drawn under the status or
        // navigation bars.
        root.setOnApplyWindowInsetsListener((view,inset)->{ view.setPadding(inset.getSystemWindowInsetLeft(),inset.getSystemWindowInsetTop(),inset.getSystemWindowInsetRight(),inset.getSystemWindowInsetBottom()); return inset; });
        TextView t=new TextView(this); t.setText((getIntent().getBooleanExtra("enrollment",false)?"Your face enrollment":"Your attendance selfie")+"\nOne face · Look straight ahead · Good lighting"); t.setTextSize(18); t.setTextColor(Color.WHITE); t.setPadding(24,24,24,24); root.addView(t);
        // Keeps the surface at the camera's displayed aspect ratio, largest fit, centred, with
        // black bars.
        preview = new FrameLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
                setMeasuredDimension(width, height);
                // Fits by width first. Example: with previewWidth 480 and previewHeight 640 in a
                // 1080×1200 box, h=1440 is too tall, so h=1200 and w=480*1200/640=900. The 3:4
                // defaults apply until open() sets the real values.
                int h = previewHeight * width / previewWidth;
                int w = width;
                if (h > height) { h = height; w = previewWidth * height / previewHeight; }
                if (getChildCount() > 0) getChildAt(0).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }

            // Drawn after the children, so the guide overlays the camera surface and tracks the
            // child's actual bounds.
            @Override protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                if (getChildCount() > 0) {
                    View child=getChildAt(0); faceGuide.draw(canvas, child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), getResources().getDisplayMetrics().density, 0);
                }
            }

            @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                if (getChildCount() > 0) {
                    View child = getChildAt(0);
                    int x = (getWidth() - child.getMeasuredWidth()) / 2;
                    int y = (getHeight() - child.getMeasuredHeight()) / 2;
                    child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                }
            }
        };
        preview.setBackgroundColor(Color.BLACK);
        SurfaceView surface=new SurfaceView(this);
        holder=surface.getHolder(); holder.addCallback(this); preview.addView(surface);
        // Zero height with weight 1 gives the preview all space left after the text and buttons.
        root.addView(preview,new LinearLayout.LayoutParams(-1,0,1));
        TextView instruction=new TextView(this); instruction.setText("Fit your face inside the guide. Your company checks the submitted photo before it can be used."); instruction.setTextSize(13); instruction.setTextColor(Color.rgb(206,220,232)); instruction.setPadding(24,16,24,8); root.addView(instruction);
        LinearLayout row=new LinearLayout(this); row.setPadding(16,12,16,12); row.setGravity(android.view.Gravity.CENTER);
        // Ignored while a photo is being saved, so the result cannot be cancelled mid-write.
        Button cancel=new Button(this); cancel.setText("Cancel"); cancel.setOnClickListener(v->{if(!saving){setResult(RESULT_CANCELED); finish();}});
        // Stays disabled until open() has started the preview.
        capture=new Button(this); capture.setText("Capture selfie"); capture.setEnabled(false); capture.setOnClickListener(v->capture());
        row.addView(cancel,new LinearLayout.LayoutParams(0,-2,1)); row.addView(capture,new LinearLayout.LayoutParams(0,-2,1)); root.addView(row); setContentView(root);
    }
    @Override protected void onResume() {
        super.onResume();
        // If the lock or tenant checks fail, the camera is never opened.
        if (!AppSecurity.ensureUnlocked(this)) return;
        if (SecureStore.get(this).tenantBlocked()) {
            finish();
            return;
        }
        // The phone-clock watchdog is not started for enrollment.
        boolean enrolling = getIntent().getBooleanExtra("enrollment", false);
        if (!enrolling) {
            phoneTime.start(()->{ release(); setResult(RESULT_CANCELED); finish(); }, null);
        }
        // Skips opening if finishing has already been requested.
        if (isFinishing()) return;
        active = true;
        // May do nothing if the surface is not valid yet; surfaceCreated calls open() again once
        // it is.
        open();
    }
    @Override protected void onPause() {
        // Clearing saving and taking here lets a later onResume open the camera again.
        phoneTime.stop(); active = false; release(); saving = false; taking = false; super.onPause();
    }
    /**
     * Results posted after destruction are dropped, because current() checks isDestroyed().
     */
    @Override protected void onDestroy() { release(); worker.shutdownNow(); super.onDestroy(); }
    @Override public void surfaceCreated(SurfaceHolder surfaceHolder) { open(); }
    @Override public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) { }
    /**
     * The camera cannot outlive its surface; taking is cleared so open() is allowed on the next
     * surfaceCreated.
     */
    @Override public void surfaceDestroyed(SurfaceHolder surfaceHolder) { release(); saving = false; taking = false; }

    /**
     * Every guard must pass. In particular, a non-null camera makes repeated calls from onResume
     * and surfaceCreated harmless.
     */
    private void open() {
        if (!active || taking || failed || isFinishing() || camera != null || holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int selected = -1;
            // Uses the first front-facing camera found.
            for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
                Camera.getCameraInfo(index, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { selected = index; break; }
            }
            // Only this exception's message reaches the dialog; any other failure gets the generic
            // camera and permission text.
            if (selected < 0) throw new IllegalStateException("No front camera was found on this device.");
            Camera.getCameraInfo(selected, info);
            camera = Camera.open(selected);
            // getRotation() returns a 0–3 quarter-turn index, so multiplying by 90 gives degrees.
            displayRotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Example: sensor 270 with display 0 gives rotation 270 and display orientation 90;
            // with display 90 both become 0. The same rotation turns raw frames upright in
            // previewIssue and is requested for the JPEG.
            rotation = (info.orientation + displayRotation) % 360; camera.setDisplayOrientation((360 - rotation) % 360);
            Camera.Parameters parameters = camera.getParameters();
            // Preview near 640 wide at 4:3, and the picture near 1920 at the preview's exact
            // ratio, so preview and photo frame the same area.
            Camera.Size preferredPreview = choose(parameters.getSupportedPreviewSizes(), 640, 4.0 / 3.0);
            parameters.setPreviewSize(preferredPreview.width, preferredPreview.height);
            Camera.Size preferredPicture = choose(parameters.getSupportedPictureSizes(), 1920, (double) preferredPreview.width / preferredPreview.height);
            parameters.setPictureSize(preferredPicture.width, preferredPicture.height);
            parameters.setJpegQuality(90);
            parameters.setRotation(rotation);
            // Raw frame size, used to wrap NV21 data in previewIssue.
            sourceWidth = preferredPreview.width; sourceHeight = preferredPreview.height;
            if (screen != null) {
                // NV21 is requested because previewIssue wraps every frame as ImageFormat.NV21.
                parameters.setPreviewFormat(ImageFormat.NV21);
                if (parameters.isZoomSupported()) parameters.setZoom(0);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            // Width and height are swapped when the rotation is 90 or 270. Example: 640×480 with
            // rotation 270 gives (360-270)%180=90, so the display aspect is 480×640.
            previewWidth = (360 - ((info.orientation + displayRotation) % 360)) % 180 == 0 ? preferredPreview.width : preferredPreview.height;
            previewHeight = (360 - ((info.orientation + displayRotation) % 360)) % 180 == 0 ? preferredPreview.height : preferredPreview.width;
            // Makes onMeasure use the new aspect ratio.
            preview.requestLayout();
            camera.setPreviewDisplay(holder);
            if (screen != null) {
                screen.buffer(previewWidth, previewHeight);
                screen.prompt.setText("Place your face inside the guide.");
                screen.detail.setText("Face forward in even lighting. Your original photo is kept as evidence.");
                // Each newly opened camera starts a fresh countdown before frames begin arriving.
                resetSequence();
                camera.setPreviewCallback((data, cam) -> onFrame(data, cam));
            }
            camera.startPreview();
            if (capture != null) {
                capture.setText("Capture selfie"); capture.setEnabled(true);
            }
        } catch (Exception e) {
            release();
            failed = true;
            new AlertDialog.Builder(this).setTitle("Camera could not open")
                    .setMessage(e instanceof IllegalStateException ? e.getMessage() : "Close other apps using the camera, then try again. Check this app's Camera permission in Android Settings.")
                    .setPositiveButton("Back", (dialog,which)->finish()).setOnCancelListener(dialog->finish()).show();
        }
    }

    /**
     * Scores each size by ratio error ×10000, plus distance from the ideal width, plus 100000 if
     * wider than ideal. Example for 640 and 4:3: 640×480 scores 0 and 800×600 scores 100160. Ties
     * keep the earlier size, and an empty list throws.
     */
    private Camera.Size choose(List<Camera.Size> sizes, int idealWidth, double ratio) {
        Camera.Size best = sizes.get(0); double bestScore = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double score=Math.abs((double)size.width/size.height-ratio)*10000 + Math.abs(idealWidth-size.width) + (size.width>idealWidth?100000:0);
            if (score < bestScore) { best=size; bestScore=score; }
        }
        return best;
    }

    /**
     * Also runs from every release(), so any camera teardown restarts the capture sequence.
     */
    private void resetSequence() {
        sequence.reset();
        main.removeCallbacks(countTick);
        if (screen != null) {
            screen.guide(2);
            screen.count.showStatus("Position your face");
            screen.progress.setProgress(0);
        }
    }

    /**
     * Callbacks capture generation when they are scheduled; after a release() the numbers differ
     * and the result is ignored.
     */
    private boolean current(int callbackGeneration) {
        return generation == callbackGeneration && active && !isFinishing() && !isDestroyed();
    }

    /**
     * Called for each preview frame in attendance mode. At most one frame at a time is checked on
     * the worker, and the verdict is applied on the main thread.
     */
    private void onFrame(byte[] data, Camera source) {
        if (!active || screen == null || source != camera || taking || processing || data == null) {
            return;
        }
        // The activity may rotate without being recreated; the camera is reopened so rotation and
        // aspect are recomputed.
        if (getWindowManager().getDefaultDisplay().getRotation() * 90 != displayRotation) {
            release();
            open();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastFrame < 180) return;
        int viewWidth = preview.getWidth();
        int viewHeight = preview.getHeight();
        // No check is possible before the preview has been laid out.
        if (viewWidth <= 0 || viewHeight <= 0) return;
        // Snapshots fields that release() and open() change, so the worker reads one consistent
        // camera configuration.
        int width = sourceWidth, height = sourceHeight, frameRotation = rotation, frameGeneration = generation;
        // The worker gets its own copy of the bytes, independent of the array the camera handed
        // over.
        byte[] frame = data.clone();
        processing = true;
        lastFrame = now;
        worker.execute(() -> {
            String issue;
            try {
                issue = previewIssue(frame, width, height, frameRotation, viewWidth, viewHeight);
            } catch (Exception | OutOfMemoryError e) {
                issue = "The preview could not be checked. Face forward in even lighting.";
            }
            String result = issue;
            runOnUiThread(() -> {
                // Drops verdicts from a camera that has since been released or replaced.
                if (!current(frameGeneration) || camera != source) return;
                if (getWindowManager().getDefaultDisplay().getRotation() * 90 != displayRotation) {
                    release();
                    open();
                    return;
                }
                // Cleared only after the staleness checks; release() clears it too.
                processing = false;
                if (result != null) {
                    resetSequence();
                    screen.prompt.setText(result);
                    return;
                }
                boolean wasCounting = sequence.counting();
                // Passes both the frame time and the current time. EXPIRED restarts the sequence,
                // COMPLETE captures, and any other action continues the hold.
                FaceCaptureSequence.Action action = sequence.verified(now, SystemClock.elapsedRealtime());
                if (action == FaceCaptureSequence.Action.EXPIRED) {
                    resetSequence();
                    return;
                }
                screen.guide(1);
                screen.prompt.setText("Hold steady and face the camera.");
                if (action == FaceCaptureSequence.Action.COMPLETE) {
                    main.removeCallbacks(countTick);
                    screen.count.showStatus("Checking selfie…");
                    capture();
                } else if (sequence.counting() && !wasCounting) {
                    // Starts the tick chain once, when counting begins; it reschedules itself
                    // after that.
                    countTick.run();
                }
            });
        });
    }

    /**
     * Converts an NV21 frame to JPEG (quality 80), decodes it at half size, rotates it upright and
     * runs qualityIssue. It returns null when the frame is acceptable.
     */
    private String previewIssue(
            byte[] frame, int width, int height, int orientation, int viewWidth, int viewHeight)
            throws IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        if (!new YuvImage(frame, ImageFormat.NV21, width, height, null)
                .compressToJpeg(new Rect(0, 0, width, height), 80, encoded)) {
            throw new IOException("Camera frame unavailable.");
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(
                encoded.toByteArray(), 0, encoded.size(),
                new BitmapFactory.Options() {{
                    // Halves each side: a 640×480 frame becomes 320×240, or 240×320 after a 90°
                    // turn, which keeps the face check cheap.
                    inSampleSize = 2;
                }});
        if (decoded == null) throw new IOException("Camera frame unavailable.");
        Bitmap upright = decoded;
        try {
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                upright = Bitmap.createBitmap(
                        decoded, 0, 0,
                        decoded.getWidth(), decoded.getHeight(), matrix, true);
            }
            return qualityIssue(upright, viewWidth, viewHeight);
        } finally {
            // The rotated copy is freed only when it is a separate bitmap from decoded.
            if (upright != decoded) upright.recycle();
            decoded.recycle();
        }
    }

    private void capture() {
        // Blocks double captures from the button and the sequence.
        if (camera == null || taking) return;
        if (SecureStore.get(this).tenantBlocked()) {
            finish();
            return;
        }
        int callbackGeneration = generation;
        // Manual mode passes 0×0, which makes qualityIssue skip the guide-position check.
        int viewWidth = screen == null ? 0 : preview.getWidth();
        int viewHeight = screen == null ? 0 : preview.getHeight();
        taking = true; capturedElapsed = SystemClock.elapsedRealtime();
        capturedWall = System.currentTimeMillis();
        if (capture != null) {
            capture.setEnabled(false);
            capture.setText("Checking selfie…");
        }
        try {
            // Only the JPEG callback is supplied; the encoding and checking run on the worker.
            camera.takePicture(null, null, (data, source) -> {
                if (!current(callbackGeneration)) return;
                // From here on Back and Cancel are ignored until the save finishes or a retry is
                // offered.
                saving = true;
                worker.execute(() -> save(data, callbackGeneration, viewWidth, viewHeight));
            });
        } catch (Exception e) {
            // A takePicture failure clears taking and offers a retake.
            taking = false; qualityRetry("The camera could not take the photo. Try again.");
        }
    }

    /**
     * Runs on the worker. It decodes, orients and shrinks the photo, checks it again, writes a
     * temporary JPEG, and hands it to the main thread. That thread rechecks state before moving
     * the file into place.
     */
    private void save(byte[] data, int callbackGeneration, int viewWidth, int viewHeight) {
        File temporary = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options(); int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1920) sample *= 2;
            options.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (decoded == null) throw new IllegalStateException();
            // Applies whatever EXIF orientation the JPEG carries; a missing tag means normal, and
            // no transform is applied.
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
            else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.postScale(-1, 1);
            else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.postScale(1, -1);
            else if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) { matrix.postRotate(90); matrix.postScale(-1, 1); }
            else if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) { matrix.postRotate(270); matrix.postScale(-1, 1); }
            // createBitmap can return the same instance, so the old bitmap is recycled only when a
            // new one was made.
            if (!matrix.isIdentity()) { Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true); if (rotated != decoded) { decoded.recycle(); decoded = rotated; } }
            int bitmapMax = Math.max(decoded.getWidth(), decoded.getHeight());
            // Limits the long side to 960 px. Example: 1920×1440 gives scale 0.5, so 960×720;
            // smaller photos are never enlarged.
            double scale = Math.min(1.0, 960d / bitmapMax);
            if (scale < 1.0) {
                Bitmap resized = Bitmap.createScaledBitmap(decoded, (int) Math.round(decoded.getWidth() * scale), (int) Math.round(decoded.getHeight() * scale), true);
                decoded.recycle();
                decoded = resized;
            }
            // The full photo must pass the same face, size, guide and brightness checks as the
            // preview.
            String issue = qualityIssue(decoded, viewWidth, viewHeight);
            if (issue != null) {
                decoded.recycle();
                runOnUiThread(() -> {
                    if (current(callbackGeneration)) qualityRetry(issue);
                });
                return;
            }
            // Written to the cache directory first, so the provider file is replaced only by a
            // complete image.
            temporary = File.createTempFile("attendance-photo-", ".tmp", getCacheDir());
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!decoded.compress(Bitmap.CompressFormat.JPEG, 85, output)) throw new IOException();
            } catch (Throwable writeError) {
                decoded.recycle();
                throw writeError;
            }
            decoded.recycle();
            File finished = temporary;
            runOnUiThread(() -> {
                // A release since capture makes the result stale, so the file is discarded.
                if (!current(callbackGeneration)) { finished.delete(); return; }
                // In attendance mode a rotation after capture means the photo no longer matches
                // the checked framing.
                if (screen != null && getWindowManager().getDefaultDisplay().getRotation() * 90 != displayRotation) {
                    finished.delete();
                    qualityRetry("The screen rotated. Position your face again.");
                    return;
                }
                // Tenant state is checked again right before the result is delivered.
                if (SecureStore.get(this).tenantBlocked()) { finished.delete(); finish(); return; }
                boolean enrolling = getIntent().getBooleanExtra("enrollment", false);
                // Outside enrollment, a photo taken under manual phone time is discarded.
                if (!enrolling && AutomaticTime.manual(this)) {
                    finished.delete(); finish(); return;
                }
                // Moves the photo into the provider's file; if the rename fails, the temporary
                // copy is deleted and a retake is offered.
                if (!finished.renameTo(CaptureProvider.file(this))) {
                    finished.delete();
                    qualityRetry("The selfie could not be saved. Please try again.");
                    return;
                }
                // Cleared so the finish that follows is not blocked.
                saving = false;
                setResult(RESULT_OK, new Intent()
                        .setData(CaptureProvider.URI)
                        .putExtra("captured_elapsed", capturedElapsed)
                        .putExtra("captured_wall", capturedWall)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                finish();
            });
        } catch (Exception | OutOfMemoryError e) {
            if (temporary != null) temporary.delete();
            runOnUiThread(() -> {
                if (current(callbackGeneration)) qualityRetry("The selfie could not be saved. Please try again.");
            });
        }
    }

    /**
     * Returns a user-facing reason or null. It needs at least 100×100 pixels, exactly one detected
     * face, eyes at least 4.5% of the width apart, the face inside the guide when a view size is
     * given, and average brightness of 16 or more.
     */
    private String qualityIssue(Bitmap bitmap, int viewWidth, int viewHeight) {
        // Odd widths drop one column. Example: 321 becomes 320, and the image is cropped to match.
        int width = bitmap.getWidth() & ~1, height = bitmap.getHeight();
        if (width < 100 || height < 100) return "Move closer and retake a clear selfie.";
        Bitmap even;
        Bitmap source = bitmap;
        if (width != bitmap.getWidth()) {
            even = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            source = even;
        } else {
            even = null;
        }

        // Android's native FaceDetector needs even-width RGB_565 bitmaps.
        Bitmap rgb565 = source.copy(Bitmap.Config.RGB_565, false);
        // The cropped copy is no longer needed once the RGB_565 copy exists.
        if (even != null && even != bitmap) even.recycle();
        try {
            // Looks for up to three faces, so crowds are reported as more than one face.
            FaceDetector.Face[] faces = new FaceDetector.Face[3];
            int found = new FaceDetector(width, height, 3).findFaces(rgb565, faces);
            if (found == 0) return "No clear face was detected. Face the camera directly, keep both eyes visible, and move into better light.";
            if (found > 1) return "More than one face was detected. Take the selfie with only you in the frame.";
            // Example: in a 960-wide image, eyes closer than 43.2 px mean the face is too small.
            if (faces[0].eyesDistance() < width * 0.045f) return "Your face is too small in the photo. Move closer and retake.";
            if (viewWidth > 0 && viewHeight > 0) {
                PointF point = new PointF(); faces[0].getMidPoint(point);
                // The eye midpoint is moved down by 0.36 eye distances and scaled to fractions of
                // the image before the guide test.
                if (!FaceGuideAlignment.contains(point.x / width, (point.y + faces[0].eyesDistance() * .36) / height, viewWidth, viewHeight, width, height, true)) {
                    return "Place your face inside the guide.";
                }
            }
            long total = 0, samples = 0;
            // Samples every 12th pixel in both directions and computes luma with 299/587/114
            // weights on a 0–255 scale.
            for (int y = 0; y < height; y += 12) for (int x = 0; x < width; x += 12) { int color = rgb565.getPixel(x, y); total += ((color >> 16 & 255) * 299 + (color >> 8 & 255) * 587 + (color & 255) * 114) / 1000; samples++; }
            if (samples > 0 && total / samples < 16) return "The photo is too dark. Face a light source and retake.";
            return null;
        } finally {
            rgb565.recycle();
        }
    }

    /**
     * Clears the capture state, deletes any earlier output, frees the camera and offers Retake
     * (which reopens) or Cancel (which finishes).
     */
    private void qualityRetry(String message) {
        saving = false; taking = false;
        CaptureProvider.file(this).delete();
        release();
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this).setTitle("Retake your selfie").setMessage(message)
                .setPositiveButton("Retake",(dialog,which)->open()).setNegativeButton("Cancel",(dialog,which)->finish())
                .setOnCancelListener(dialog->finish()).show();
    }

    /**
     * Incrementing generation invalidates all in-flight callbacks. The field is nulled before
     * teardown, and each teardown step is caught separately, so one failure never skips the
     * release itself.
     */
    private void release() {
        generation++; processing = false; lastFrame = 0; resetSequence();
        Camera toRelease = camera; camera = null;
        if (toRelease != null) {
            try { toRelease.setPreviewCallback(null); } catch (Exception ignored) { }
            try { toRelease.stopPreview(); } catch (Exception ignored) { }
            try { toRelease.release(); } catch (Exception ignored) { }
        }
        if (capture != null) capture.setEnabled(false);
    }

    /**
     * Back is ignored while a photo is being saved.
     */
    @Override public void onBackPressed() { if (!saving) super.onBackPressed(); }
}
