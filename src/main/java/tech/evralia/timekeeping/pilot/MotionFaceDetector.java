/*
 * Turns one NV21 camera frame into a JPEG with LocalFaceVerifier.encodeCameraFrame, decodes that
 * back into a Bitmap, and runs the ML Kit face detector on it, blocking the caller for up to five
 * seconds. The detector is built once per instance in fast mode, with eye-open classification,
 * tracking and a minimum face size of 0.15 of the image, and close releases it. Tasks.await cannot
 * be called on the main thread, so frame has to run on a background thread.
 */
package tech.evralia.timekeeping.pilot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs ML Kit face detection on a camera frame and returns the encoded JPEG together with
 * the motion signals of the single detected face, or missing signals when there is not
 * exactly one face.
 */
final class MotionFaceDetector implements AutoCloseable {
    private final FaceDetector detector;

    MotionFaceDetector() {
        detector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setMinFaceSize(0.15f)
            .enableTracking()
            .build());
    }

    /**
     * Throws IllegalStateException when the JPEG is over 350,000 bytes or fails to decode, and
     * Tasks.await throws on a timeout or a failed detection. No faces or several faces still
     * return the JPEG, paired with missing signals.
     */
    Frame frame(byte[] nv21, int width, int height, int rotationDegrees) throws Exception {
        final byte[] jpeg = LocalFaceVerifier.encodeCameraFrame(nv21, width, height, rotationDegrees);
        if (jpeg.length > 350_000) {
            throw new IllegalStateException("The camera frame is too large. Please try again.");
        }
        final Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            throw new IllegalStateException("The camera image could not be read.");
        }
        // The rotation passed to detection is 0; rotationDegrees goes only to the encoder.
        Task<List<Face>> task = detector.process(InputImage.fromBitmap(bitmap, 0));
        try {
            List<Face> faces = Tasks.await(task, 5, TimeUnit.SECONDS);
            if (faces.size() != 1) return new Frame(jpeg, MotionSignals.missing());
            Face face = faces.get(0);
            Float l = face.getLeftEyeOpenProbability();
            Float r = face.getRightEyeOpenProbability();
            Rect bounds = face.getBoundingBox();
            // The box center is divided by the bitmap's size to give fractions, so a face centered
            // at x 240 in a 480-wide bitmap gives 0.5. An eye probability the detector does not
            // report becomes NaN, which validEyes rejects. The tracking id may be null.
            return new Frame(jpeg, new MotionSignals(
                true,
                l == null ? Double.NaN : l, r == null ? Double.NaN : r,
                face.getHeadEulerAngleY(), face.getHeadEulerAngleX(), face.getHeadEulerAngleZ(),
                bounds.exactCenterX() / bitmap.getWidth(), bounds.exactCenterY() / bitmap.getHeight(),
                face.getTrackingId()));
        } finally {
            // The bitmap may only be recycled once detection no longer uses it.
            if (task.isComplete()) bitmap.recycle(); else task.addOnCompleteListener(done -> bitmap.recycle());
        }
    }

    @Override public void close() { detector.close(); }

    static final class Frame {
        final byte[] jpeg;
        final MotionSignals motion;
        Frame(byte[] jpeg, MotionSignals motion) { this.jpeg = jpeg; this.motion = motion; }
    }
}
