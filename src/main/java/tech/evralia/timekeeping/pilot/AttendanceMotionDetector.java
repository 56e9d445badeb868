/*
 * Loads a face-landmark model from an app asset once per process, checks the asset's SHA-256
 * digest against a fixed value, and uses it to turn one encoded camera image into motion signals.
 * frame() encodes a raw NV21 camera frame through LocalFaceVerifier and passes it to analyze(),
 * which decodes it with OpenCV, wraps it as a MediaPipe image and runs detection. signals() then
 * reduces the result to blink scores, the face transformation matrix and a landmark center. Both
 * entry points synchronize on the shared instance, so detection runs one frame at a time.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** One process-wide MediaPipe face landmarker, loaded from a checksum-verified asset. */
final class AttendanceMotionDetector {
    private static AttendanceMotionDetector instance;

    private final FaceLandmarker detector;
    /**
     * Direct buffer handed to MediaPipe as the model; the field keeps it referenced for the
     * detector's lifetime.
     */
    private final ByteBuffer model;

    /**
     * Synchronized so concurrent first calls build one instance; a constructor that throws leaves
     * instance null, so a later call tries again.
     */
    static synchronized AttendanceMotionDetector get(Context context) throws Exception {
        if (instance == null) {
            instance = new AttendanceMotionDetector(context.getApplicationContext());
        }
        return instance;
    }

    private AttendanceMotionDetector(Context context) throws Exception {
        // LocalFaceVerifier is obtained first, so a failure there aborts before the model is read.
        LocalFaceVerifier.get(context);
        byte[] buffer = new byte[16_384];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads the whole asset into memory in 16 KiB chunks.
        try (InputStream input = context.getAssets().open(
                "face-models/face_landmarker.task")) {
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
        }
        byte[] bytes = output.toByteArray();
        StringBuilder digest = new StringBuilder();
        // Lower-case hex, two characters per byte; a mismatch stops construction with a message
        // asking for a reinstall.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (!"64184e229b263107bc2b804c6625db1341ff2bb731874b0bcc2fe6544e0bc9ff".equals(digest.toString())) {
            throw new IllegalStateException(
                    "The face-check model is incomplete. Reinstall the official APK update.");
        }
        // Copied into a direct native-order buffer and rewound so reading starts at byte 0.
        model = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
        model.put(bytes);
        model.rewind();
        // Image mode handles single still frames; two faces are allowed so a second person shows
        // up and signals() can reject the frame, and blendshapes and matrices are enabled because
        // signals() needs both.
        FaceLandmarker.FaceLandmarkerOptions options =
                FaceLandmarker.FaceLandmarkerOptions.builder()
                        .setBaseOptions(BaseOptions.builder().setModelAssetBuffer(model).build())
                        .setRunningMode(RunningMode.IMAGE)
                        .setNumFaces(2)
                        .setMinFaceDetectionConfidence(0.60f)
                        .setMinFacePresenceConfidence(0.60f)
                        .setOutputFaceBlendshapes(true)
                        .setOutputFacialTransformationMatrixes(true)
                        .build();
        detector = FaceLandmarker.createFromOptions(context, options);
    }

    synchronized MotionFaceDetector.Frame frame(
            byte[] nv21,
            int width,
            int height,
            int rotationDegrees) throws Exception {
        return analyze(
                LocalFaceVerifier.encodeCameraFrame(
                        nv21, width, height, rotationDegrees));
    }

    synchronized MotionFaceDetector.Frame analyze(byte[] frame) {
        // Encoded frames over 350,000 bytes are rejected before decoding.
        if (frame.length > 350_000) {
            throw new IllegalStateException("The camera frame is too large. Please try again.");
        }
        MatOfByte encoded = new MatOfByte(frame);
        Mat decoded = null;
        Mat rgba = new Mat();
        Bitmap bitmap = null;
        MPImage image = null;
        try {
            // imdecode yields BGR pixels, which are converted to RGBA to fill the ARGB_8888 bitmap
            // MediaPipe takes as input.
            decoded = Imgcodecs.imdecode(encoded, Imgcodecs.IMREAD_COLOR);
            if (decoded.empty()) {
                throw new IllegalStateException("The camera image could not be read.");
            }
            Imgproc.cvtColor(decoded, rgba, Imgproc.COLOR_BGR2RGBA);
            bitmap = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(rgba, bitmap);
            image = new BitmapImageBuilder(bitmap).build();
            return new MotionFaceDetector.Frame(frame, signals(detector.detect(image)));
        } finally {
            // The image, bitmap and native matrices are released whether detection succeeds or
            // throws.
            if (image != null) image.close();
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            encoded.release();
            if (decoded != null) decoded.release();
            rgba.release();
        }
    }

    /**
     * Anything other than exactly one face with one blendshape list and one transformation matrix
     * yields MotionSignals.missing().
     */
    static MotionSignals signals(FaceLandmarkerResult result) {
        if (result.faceLandmarks().size() != 1
                || !result.faceBlendshapes().isPresent()
                || result.faceBlendshapes().get().size() != 1
                || !result.facialTransformationMatrixes().isPresent()
                || result.facialTransformationMatrixes().get().size() != 1) {
            return MotionSignals.missing();
        }
        List<NormalizedLandmark> face = result.faceLandmarks().get(0);
        // Bounding box over normalised landmarks, with min starting at 1 and max at 0: x values
        // spanning 0.3 to 0.7 give a center x of 0.5. A NaN coordinate turns the center into NaN,
        // and finite records it.
        double minX = 1.0;
        double maxX = 0.0;
        double minY = 1.0;
        double maxY = 0.0;
        boolean finite = true;
        for (NormalizedLandmark point : face) {
            finite = finite
                    && Float.isFinite(point.x())
                    && Float.isFinite(point.y())
                    && Float.isFinite(point.z());
            minX = Math.min(minX, point.x());
            maxX = Math.max(maxX, point.x());
            minY = Math.min(minY, point.y());
            maxY = Math.max(maxY, point.y());
        }
        // Blink scores stay NaN when the model reports no such category.
        double left = Double.NaN;
        double right = Double.NaN;
        for (Category category :
                result.faceBlendshapes().get().get(0)) {
            if ("eyeBlinkLeft".equals(category.categoryName())) {
                left = category.score();
            }
            if ("eyeBlinkRight".equals(category.categoryName())) {
                right = category.score();
            }
        }
        // The face count is passed as 1 because only single-face results get this far.
        return LandmarkSignals.read(
                1,
                face.size(),
                finite,
                left,
                right,
                result.facialTransformationMatrixes().get().get(0),
                (minX + maxX) * 0.5,
                (minY + maxY) * 0.5);
    }
}
