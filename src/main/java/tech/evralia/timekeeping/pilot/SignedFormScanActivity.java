/*
 * Lets an employee photograph a signed form page with the rear camera, crop it and store the
 * result for a draft, or hand back to the caller to pick a file instead. onCreate copies four
 * identifying extras into owner and finishes early when EmployeePanels.sameOwner rejects them. The
 * camera opens only once the activity is active, the surface is valid and permission is granted. A
 * capture is decoded off the UI thread into a CropView, and useScan crops and compresses the page
 * before passing it to EmployeePanels.acceptScan. busy blocks overlapping actions, and
 * captureEpoch makes late camera or decode results from an earlier capture or a paused activity be
 * dropped.
 */
package tech.evralia.timekeeping.pilot;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

public final class SignedFormScanActivity extends ProtectedActivity implements SurfaceHolder.Callback {
    /**
     * Result code that tells the caller to offer file selection; the owner extras travel with it.
     */
    static final int CHOOSE_FILE = 1;
    private static final int PERMISSION = 10;
    /**
     * Holds the copied extras, used both for the owner check and as result data.
     */
    private final Intent owner = new Intent();
    private MobileUi ui; private LinearLayout actions; private FrameLayout frame; private TextView hint; private Button shutter;
    /**
     * failed blocks reopening until a permission grant or a granted resume clears it; asked makes
     * the permission prompt appear only once.
     */
    private SurfaceView surface; private Camera camera; private CropView crop; private boolean busy, failed, active, asked; private int captureEpoch;
    /**
     * A 3:4 placeholder ratio for fitPreview until openCamera stores the real preview size.
     */
    private int previewWidth = 3, previewHeight = 4;
    /**
     * Kept as a field so showPreview can remove the same listener instance that showCamera added.
     */
    private final View.OnLayoutChangeListener layoutListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitPreview();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        for (String key : new String[]{"scope", "kind", "uuid", "generation"}) owner.putExtra(key, getIntent().getStringExtra(key));
        // Finishes before any UI is built when the owner check fails.
        if (!EmployeePanels.sameOwner(SecureStore.get(this), owner)) { finish(); return; }
        ui = new MobileUi(this);
        LinearLayout root = ui.col(); root.setBackgroundColor(Color.WHITE);
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        String kind = owner.getStringExtra("kind");
        // Any kind other than overtime or leave gets the OB / work title.
        String title = "overtime".equals(kind) ? "Scan signed OT form" : "leave".equals(kind) ? "Scan signed leave form" : "Scan signed OB / work form";
        ui.title(root, title, 20).setPadding(ui.dp(16), ui.dp(10), 0, 0);
        frame = new FrameLayout(this); frame.setBackgroundColor(Color.BLACK); root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));
        hint = ui.para(root, "Fit the full signed page in the frame."); hint.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), 0);
        // openCamera here returns early because active stays false until onResume.
        actions = ui.row(); root.addView(actions); setContentView(root); showCamera();
    }

    /**
     * Buttons share the row equally through weight 1.
     */
    private Button action(String label, Runnable run) { Button b = new Button(this); b.setAllCaps(false); b.setText(label); b.setMinHeight(ui.dp(48)); b.setOnClickListener(v -> run.run()); actions.addView(b, new LinearLayout.LayoutParams(0, -2, 1)); return b; }

    private void showCamera() {
        // Clearing crop and busy is needed because openCamera refuses to start while either is
        // set, which matters on Retake.
        crop = null; busy = false; failed = false; frame.removeAllViews(); actions.removeAllViews();
        hint.setText("Fit the full signed page in the frame.");
        action("Choose file", this::chooseFile);
        // Stays disabled until the preview has started.
        shutter = action("Capture", this::capture); shutter.setEnabled(false);
        surface = new SurfaceView(this); surface.getHolder().addCallback(this);
        frame.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // The new surface is usually not valid yet, so surfaceCreated normally does the actual
        // open.
        frame.addOnLayoutChangeListener(layoutListener); openCamera();
    }

    private void fitPreview() {
        if (surface == null || frame.getWidth() == 0 || frame.getHeight() == 0) return;
        // Letterboxes the preview: a 1080x1600 frame with a 720x960 preview gives scale 1.5 and a
        // 1080x1440 surface.
        float scale = Math.min((float) frame.getWidth() / previewWidth, (float) frame.getHeight() / previewHeight);
        int width = Math.round(previewWidth * scale), height = Math.round(previewHeight * scale);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // Updating only on change keeps the layout listener from looping.
        if (params.width != width || params.height != height) { params.width = width; params.height = height; surface.setLayoutParams(params); }
    }

    private boolean ownerActive() { return EmployeePanels.sameOwner(SecureStore.get(this), owner); }
    @Override protected void onResume() {
        // Returns without marking active when AppSecurity.ensureUnlocked returns false.
        super.onResume(); if (isFinishing() || !AppSecurity.ensureUnlocked(this)) return;
        if (!ownerActive()) { finish(); return; } active = true;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The prompt appears only once; a later resume without permission shows the guidance
            // text instead.
            if (!asked) { asked = true; requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION); }
            else cameraIssue("Allow camera access in Android Settings, or choose an existing signed file.");
        } else { failed = false; openCamera(); }
    }
    /**
     * Advancing the epoch voids any pending picture or decode result. busy stays set while a crop
     * view is showing, so a running save is not reopened to clicks.
     */
    @Override protected void onPause() { active = false; captureEpoch++; closeCamera(); if (crop == null) busy = false; super.onPause(); }
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) { super.onRequestPermissionsResult(code, names, results); if (code == PERMISSION) { if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) { failed = false; openCamera(); } else cameraIssue("Camera permission is required to scan. You can still choose a signed file."); } }
    /**
     * Ignored while a capture or save is running.
     */
    private void chooseFile() { if (!busy) { setResult(CHOOSE_FILE, owner); finish(); } }

    private void cameraIssue(String message) {
        // Sets failed so surface or resume callbacks do not reopen the camera.
        closeCamera(); failed = true; busy = false; if (shutter != null) shutter.setEnabled(false);
        if (hint != null) hint.setText(message);
    }
    @Override public void surfaceCreated(SurfaceHolder h) { openCamera(); }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { }
    @Override public void surfaceDestroyed(SurfaceHolder h) { closeCamera(); }

    private void openCamera() {
        // Every precondition must hold, so the method can be called freely from any lifecycle or
        // surface callback.
        if (!active || failed || busy || camera != null || surface == null || crop != null || !surface.getHolder().getSurface().isValid() || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo(); int id = -1;
            // Takes the first back-facing camera.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) { Camera.getCameraInfo(i, info); if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { id = i; break; } }
            if (id < 0) { cameraIssue("No rear camera is available. Choose an existing signed file."); return; }
            camera = Camera.open(id);
            // For a sensor at 90 degrees, a portrait display gives 90 and a landscape display
            // (rotation 1) gives 0.
            int rotation = (info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360;
            camera.setDisplayOrientation(rotation); Camera.Parameters p = camera.getParameters();
            // Picture size is chosen near 2560 wide at 4:3, and preview size near 1280 wide at the
            // picture's ratio, so the preview frames what gets saved.
            Camera.Size picture = chooseSize(p.getSupportedPictureSizes(), 2560, 4f / 3f), preview = chooseSize(p.getSupportedPreviewSizes(), 1280, (float) picture.width / picture.height);
            p.setPictureSize(picture.width, picture.height); p.setPreviewSize(preview.width, preview.height);
            // At 90 or 270 degrees the stored preview size is swapped, so 1280x960 becomes
            // 960x1280 for fitPreview.
            previewWidth = rotation % 180 == 0 ? preview.width : preview.height; previewHeight = rotation % 180 == 0 ? preview.height : preview.width;
            p.setJpegQuality(92); p.setRotation(rotation);
            List<String> focus = p.getSupportedFocusModes(); if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // Parameters must be applied before the preview starts; the shutter is enabled only
            // after startPreview succeeds.
            camera.setParameters(p); fitPreview(); camera.setPreviewDisplay(surface.getHolder()); camera.startPreview(); shutter.setEnabled(true);
        } catch (Exception e) { cameraIssue("Rear camera unavailable. Close other camera apps or choose an existing signed file."); }
    }

    private static Camera.Size chooseSize(List<Camera.Size> sizes, int targetWidth, float targetRatio) {
        Camera.Size best = sizes.get(0); double bestScore = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Each unit of ratio difference costs 2400: with target 2560 at 4:3, 2592x1944 scores
            // 32 and 2560x1440 about 1067. Ties keep the earlier size, and an empty list throws,
            // which openCamera turns into a camera error.
            double score = Math.abs(size.width - targetWidth) + Math.abs((float) size.width / size.height - targetRatio) * 2400;
            if (score < bestScore) { best = size; bestScore = score; }
        }
        return best;
    }
    /**
     * A failing stopPreview is ignored so the camera is still released.
     */
    private void closeCamera() { if (camera == null) return; try { camera.stopPreview(); } catch (RuntimeException ignored) { } camera.release(); camera = null; }
    private void capture() {
        if (!active || camera == null || busy) return; if (!ownerActive()) { finish(); return; }
        // The epoch ties each callback to this capture; onPause or a later capture makes it stale.
        final int epoch = ++captureEpoch;
        busy = true; shutter.setEnabled(false);
        try {
            camera.takePicture(null, null, (data, unused) -> {
                if (!active || isFinishing() || epoch != captureEpoch) return;
                // The camera is released before decoding, and the preview surface is removed once
                // the crop view appears.
                closeCamera();
                new Thread(() -> {
                    // A bitmap that arrives after the activity paused or was superseded is
                    // recycled instead of shown.
                    try { Bitmap preview = decode(data); runOnUiThread(() -> { if (!active || isFinishing() || epoch != captureEpoch) preview.recycle(); else showPreview(preview); }); }
                    catch (Exception ignored) { runOnUiThread(() -> { if (active && epoch == captureEpoch) cameraIssue("The photo could not be read. Go back and rescan or choose a file."); }); }
                }, "signed-form-preview").start();
            });
        } catch (RuntimeException e) { cameraIssue("Capture failed. Go back and rescan or choose a file."); }
    }

    private static Bitmap decode(byte[] data) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        // Readers of the bounds pass get the full size cheaply before the real decode.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds); BitmapFactory.Options sample = new BitmapFactory.Options(); sample.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample.inSampleSize > 3200) sample.inSampleSize *= 2;
        // Unreadable data leaves the bitmap null, which the caller reports as a read error.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, sample); if (bitmap == null) throw new IllegalArgumentException("Unreadable photo.");
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data)); Matrix matrix = new Matrix();
        // Applies the EXIF orientation stored in the JPEG, which openCamera's setRotation can
        // affect.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
        }
        if (matrix.isIdentity()) return bitmap; Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled only when a new bitmap was made.
        if (rotated != bitmap) bitmap.recycle(); return rotated;
    }

    private void showPreview(Bitmap bitmap) {
        // Clearing surface makes fitPreview and openCamera no-ops while the crop view is shown.
        surface = null; frame.removeOnLayoutChangeListener(layoutListener); frame.removeAllViews(); crop = new CropView(bitmap); frame.addView(crop);
        // Clearing busy re-enables Retake and Use scan, which the capture had blocked.
        hint.setText("Drag a corner to crop. Use scan saves this page to your draft."); actions.removeAllViews(); busy = false;
        action("Retake", () -> { if (!busy) showCamera(); }); action("Use scan", this::useScan);
    }

    private void useScan() {
        // Reads the image and selection on the UI thread before the worker starts.
        if (busy || crop == null || !active) return; if (!ownerActive()) { finish(); return; } busy = true; Bitmap source = crop.image; Rect selection = crop.selection(); hint.setText("Saving your scan…");
        new Thread(() -> {
            try {
                // When the selection covers the whole image, this can return the source itself,
                // hence the identity check before recycling.
                Bitmap out = Bitmap.createBitmap(source, selection.left, selection.top, selection.width(), selection.height());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Lower the JPEG quality step by step until the scan fits in 5 MiB.
                for (int q : new int[]{90, 78, 65}) { bytes.reset(); if (!out.compress(Bitmap.CompressFormat.JPEG, q, bytes)) throw new IllegalStateException(); if (bytes.size() <= 5242880) break; }
                // acceptScan runs on the worker thread; the UI result is set only after it
                // returns.
                if (out != source) out.recycle(); EmployeePanels.acceptScan(SecureStore.get(this), owner, bytes.toByteArray());
                runOnUiThread(() -> { setResult(RESULT_OK, owner); finish(); });
            } catch (Exception e) { runOnUiThread(() -> { busy = false; hint.setText("Scan could not be saved. Retake it or return to your draft."); }); }
        }, "signed-form-save").start();
    }

    /**
     * Back is blocked only while a save is running from the crop view; during capture decoding it
     * still works.
     */
    @Override public void onBackPressed() { if (!busy || crop == null) super.onBackPressed(); }

    private final class CropView extends View {
        /**
         * area is the image's on-screen rectangle; box is the selection as fractions of the image;
         * corner holds bit 0 for right and bit 1 for bottom, or -1 when none is being dragged.
         */
        final Bitmap image; final RectF area = new RectF(); final RectF box = new RectF(0, 0, 1, 1); final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); int corner = -1;
        CropView(Bitmap bitmap) { super(SignedFormScanActivity.this); image = bitmap; setContentDescription("Signed page. Drag a corner to crop."); }
        /**
         * Fits the image inside the view and centres it, matching fitPreview's scaling.
         */
        @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) { float scale = Math.min((float) w / image.getWidth(), (float) h / image.getHeight()); float width = image.getWidth() * scale, height = image.getHeight() * scale; area.set((w - width) / 2, (h - height) / 2, (w + width) / 2, (h + height) / 2); }
        @Override protected void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE); canvas.drawBitmap(image, null, area, paint); RectF sel = new RectF(area.left + box.left * area.width(), area.top + box.top * area.height(), area.left + box.right * area.width(), area.top + box.bottom * area.height());
            // Darkens the four bands outside the selection.
            paint.setColor(0x88000000); canvas.drawRect(area.left, area.top, area.right, sel.top, paint); canvas.drawRect(area.left, sel.bottom, area.right, area.bottom, paint); canvas.drawRect(area.left, sel.top, sel.left, sel.bottom, paint); canvas.drawRect(sel.right, sel.top, area.right, sel.bottom, paint);
            paint.setColor(MobileUi.ORANGE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(ui.dp(2)); canvas.drawRect(sel, paint); paint.setStyle(Paint.Style.FILL);
            for (float x : new float[]{sel.left, sel.right}) for (float y : new float[]{sel.top, sel.bottom}) canvas.drawCircle(x, y, ui.dp(7), paint);
        }
        private float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Touches are ignored during a save or before layout, and are mapped into 0..1 image
            // fractions.
            if (busy || area.isEmpty()) return false; float x = clamp((event.getX() - area.left) / area.width(), 0, 1), y = clamp((event.getY() - area.top) / area.height(), 0, 1);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean right = Math.abs(x - box.right) < Math.abs(x - box.left), bottom = Math.abs(y - box.bottom) < Math.abs(y - box.top);
                // A press more than 50 dp from the nearest corner on either axis is not handled.
                if (Math.abs(x - (right ? box.right : box.left)) * area.width() > ui.dp(50) || Math.abs(y - (bottom ? box.bottom : box.top)) * area.height() > ui.dp(50)) return false;
                corner = (right ? 1 : 0) + (bottom ? 2 : 0); return true;
            }
            if (corner < 0) return false;
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Keeps at least 12% of the image width, and likewise 12% of the height below,
                // between opposite edges.
                if ((corner & 1) == 0) box.left = clamp(x, 0, box.right - 0.12f); else box.right = clamp(x, box.left + 0.12f, 1);
                if ((corner & 2) == 0) box.top = clamp(y, 0, box.bottom - 0.12f); else box.bottom = clamp(y, box.top + 0.12f, 1);
                invalidate(); return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) corner = -1; return true;
        }
        /**
         * Floors left and top and rounds right and bottom up; with width 2000 and box 0.1 to 0.9
         * this gives 200 to 1800, never past the image edge.
         */
        Rect selection() { int w = image.getWidth(), h = image.getHeight(); return new Rect((int) (box.left * w), (int) (box.top * h), (int) Math.ceil(box.right * w), (int) Math.ceil(box.bottom * h)); }
    }
}
