/*
 * Builds the home screen selfie area: a fixed-height white viewport holding a rounded, clipped
 * frame that stacks a placeholder silhouette, a TextureView for the front-camera preview and a
 * FaceGuide overlay, above a hint row. Tapping the viewport runs the verification callback. The
 * camera opens only once the texture surface is available and camera permission is granted; it
 * picks a preview size near 4:3 and 640 wide, sets orientation from the display rotation, and
 * transform scales the texture to cover the frame. The texture stays transparent until preview
 * starts, so the silhouette shows. The camera stops on surface destruction, on detach or on
 * release(), and release() also blocks any later start.
 */
package tech.evralia.timekeeping.pilot;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Front-camera preview, cover-cropped, with a face guide overlay. */
final class HomeFacePreview extends LinearLayout implements TextureView.SurfaceTextureListener {
    private final Activity activity;
    private final MobileUi ui;
    private final TextureView texture;
    private final FrameLayout cameraFrame;
    private final TextView hint;
    /**
     * Non-null only between a successful open and stopCamera; while set, start will not open a
     * second camera.
     */
    private Camera camera;
    /**
     * Once true, start returns at once for the life of this view.
     */
    private boolean released;
    /**
     * The chosen preview's width and height after rotation, used only as a ratio. The 3:4 default
     * applies until a preview size is chosen.
     */
    private int frameWidth = 3;
    private int frameHeight = 4;

    HomeFacePreview(Activity activity, Runnable startVerification) {
        super(activity);
        this.activity = activity;
        ui = new MobileUi(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Keeps the camera frame at a 224:254 ratio, at most 224dp wide.
        FrameLayout viewport = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthSpecValue, int heightSpecValue) {
                // The width is the available width clamped to between 1px and 224dp, and the
                // height follows from it; 200 available gives 200 × 254 / 224 = 226 with integer
                // division. Setting params before super.onMeasure makes this same pass use them.
                if (getChildCount() > 0) {
                    int available = MeasureSpec.getSize(widthSpecValue);
                    ViewGroup.LayoutParams params = getChildAt(0).getLayoutParams();
                    params.width = Math.min(ui.dp(224), Math.max(1, available));
                    params.height = params.width * 254 / 224;
                }
                super.onMeasure(widthSpecValue, heightSpecValue);
            }
        };
        viewport.setBackgroundColor(0xFFFFFFFF);
        addView(viewport, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(268)));
        cameraFrame = new FrameLayout(activity);
        cameraFrame.setBackground(ui.background(0xFFEBF7F8, 18));
        cameraFrame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Matches the 18dp corners of the background, so clipToOutline rounds the preview
                // too.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ui.dp(18));
            }
        });
        cameraFrame.setClipToOutline(true);
        viewport.addView(cameraFrame, new FrameLayout.LayoutParams(ui.dp(224), ui.dp(254), Gravity.CENTER));

        // Placeholder head and shoulders; the oval runs to 1.18 × height and is clipped at the
        // bottom edge.
        cameraFrame.addView(new View(activity) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight();
                p.setColor(0xFFCFE6E8);
                canvas.drawCircle(0.5f * w, 0.35f * h, 0.22f * w, p);
                canvas.drawOval(0.07f * w, 0.58f * h, 0.93f * w, 1.18f * h, p);
            }
        }, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        texture = new TextureView(activity);
        texture.setOpaque(false);
        // Hidden until startPreview succeeds, so the silhouette behind it stays visible.
        texture.setAlpha(0f);
        texture.setSurfaceTextureListener(this);
        cameraFrame.addView(texture, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added last, so the guide draws over the preview.
        cameraFrame.addView(new View(activity) {
            private final FaceGuide faceGuide = new FaceGuide();
            @Override protected void onDraw(Canvas canvas) {
                faceGuide.draw(canvas, 0, 0, getWidth(), getHeight(), getResources().getDisplayMetrics().density, 0);
            }
        }, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewport.setContentDescription("Front camera face guide. Tap to start attendance verification.");
        viewport.setOnClickListener(view -> startVerification.run());

        LinearLayout note = ui.row();
        note.setGravity(Gravity.CENTER);
        note.addView(new MobileUi.Icon(activity, "Camera", MobileUi.MUTED),
                new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
        // The hint is chosen from the permission state at construction time.
        hint = ui.text(activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                ? "Position your face in the guide" : "Tap to open your selfie camera", 13, MobileUi.MUTED);
        hint.setPadding(ui.dp(8), ui.dp(8), 0, ui.dp(5));
        note.addView(hint, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(note, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void start(SurfaceTexture surface) {
        if (released || camera != null
                || activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int selected = -1;
            // Takes the first front-facing camera. After the break, info still holds that camera's
            // data, which the orientation math below uses.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { selected = i; break; }
            }
            if (selected < 0) { hint.setText("Front camera unavailable · tap to retry"); return; }
            camera = Camera.open(selected);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            double bestScore = Double.MAX_VALUE;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                // Distance from 4:3 is weighted by 10 000, the distance of the width from 640 is
                // added, and widths over 960 get 100 000 more. So 640×480 scores 0, 800×600 scores
                // 160, and 1280×720 scores about 4444 + 640 + 100 000.
                double score = Math.abs(size.width / (double) size.height - 4d / 3d) * 10_000d
                        + Math.abs(size.width - 640) + (size.width > 960 ? 100_000 : 0);
                if (score < bestScore) { best = size; bestScore = score; }
            }
            if (best != null) parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
            int rotation = 0;
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: rotation = 90; break;
                case Surface.ROTATION_180: rotation = 180; break;
                case Surface.ROTATION_270: rotation = 270; break;
            }
            // Counter-rotates by camera plus display rotation; a sensor orientation of 270 gives
            // 90 at rotation 0, and (360 − 0) % 360 = 0 at rotation 90.
            int displayOrientation = (360 - ((info.orientation + rotation) % 360)) % 360;
            camera.setDisplayOrientation(displayOrientation);
            if (best != null) {
                // At 90 or 270 the preview's sides swap, so 640×480 becomes a 480×640 frame.
                frameWidth = displayOrientation % 180 == 0 ? best.width : best.height;
                frameHeight = displayOrientation % 180 == 0 ? best.height : best.width;
            }
            // Returns early if the texture has no size yet; onSurfaceTextureSizeChanged runs it
            // again later.
            transform();
            camera.setPreviewTexture(surface);
            camera.startPreview();
            texture.setAlpha(1f);
            hint.setText("Position your face in the guide");
        } catch (Exception ignored) {
            // Any failure, such as a camera already in use, releases whatever was opened and hides
            // the texture, and the hint invites a tap.
            stopCamera();
            texture.setAlpha(0f);
            hint.setText("Tap to start your selfie camera");
        }
    }

    private void transform() {
        float width = texture.getWidth(), height = texture.getHeight();
        if (width <= 0 || height <= 0) return;
        float videoAspect = frameWidth / (float) frameHeight;
        float viewAspect = width / height;
        Matrix matrix = new Matrix();
        // Scale the longer side so the preview covers the view.
        if (videoAspect < viewAspect) {
            matrix.setScale(1f, viewAspect / videoAspect, width / 2f, height / 2f);
        } else {
            matrix.setScale(videoAspect / viewAspect, 1f, width / 2f, height / 2f);
        }
        texture.setTransform(matrix);
    }

    private void stopCamera() {
        if (camera != null) {
            // Each step has its own try so that release still runs if stopPreview throws.
            try { camera.stopPreview(); } catch (Exception ignored) {}
            try { camera.release(); } catch (Exception ignored) {}
            camera = null;
        }
    }

    void release() {
        released = true;
        stopCamera();
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { start(surface); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { transform(); }
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { stopCamera(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
    /**
     * Does not set released, so if the view is reattached and gets a new surface, the camera can
     * start again.
     */
    @Override protected void onDetachedFromWindow() { stopCamera(); super.onDetachedFromWindow(); }
}
