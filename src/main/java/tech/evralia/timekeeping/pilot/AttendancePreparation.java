/*
 * Preloads face-check dependencies once per process on a single background thread, enumerating
 * camera info and building the LocalFaceVerifier and AttendanceMotionDetector instances. It starts
 * only when the stored session profile holds a face cache that LocalFaceVerifier reports ready. A
 * failure blocks further warm() calls until retry() or unlocked() clears it.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.hardware.Camera;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Warms camera info and face models on a background thread. */
final class AttendancePreparation {
    private static final ExecutorService WARM = Executors.newSingleThreadExecutor();
    private static volatile boolean ready;
    private static volatile boolean preparing;
    private static volatile boolean failed;
    private static volatile long revision;

    static void unlocked() {
        revision++;
        failed = false;
    }

    static long unlockRevision() { return revision; }
    static boolean ready() { return ready; }
    static boolean failed() { return failed; }
    static void retry() { failed = false; }

    static synchronized void warm(Context context) {
        if (ready || preparing || failed) return;
        Context app = context.getApplicationContext();
        JSONObject profile = SecureStore.get(app).session().optJSONObject("profile");
        JSONObject face = profile == null ? null : profile.optJSONObject("face");
        if (face == null || !LocalFaceVerifier.ready(face.optJSONObject("cache"))) return;
        preparing = true;
        WARM.execute(() -> {
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
                    Camera.getCameraInfo(index, info);
                }
                LocalFaceVerifier.get(app);
                AttendanceMotionDetector.get(app);
                ready = true;
            } catch (Exception | LinkageError | OutOfMemoryError ignored) {
                failed = true;
            } finally {
                preparing = false;
            }
        });
    }
}
