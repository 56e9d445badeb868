package stubs.device;

import android.graphics.Bitmap;
import android.media.FaceDetector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone's native face finder behind android.media.FaceDetector: OpenCV's Haar
 * cascades (Debian's opencv-data) find each frontal face in the bitmap and its two eyes, on Debian's
 * OpenCV natives; a face counts when both eyes are found, and reports their midpoint and distance.
 * FaceDetector's own Java code (checks, Face objects) runs as on a phone.
 */
@Implements(FaceDetector.class)
public class FaceDetectorShadow {
  private static final String NATIVES = "/usr/lib/jni/libopencv_java460.so";
  private static final String CASCADES = "/usr/share/opencv4/haarcascades/";
  private static CascadeClassifier faces, eyes;
  private final List<float[]> found = new ArrayList<>();

  @Implementation protected static void __staticInitializer__() {
    ReflectionHelpers.setStaticField(FaceDetector.class, "sInitialized", true);
  }

  @Implementation protected int fft_initialize(int width, int height, int maxFaces) {
    return 0;
  }

  @Implementation protected int fft_detect(Bitmap bitmap) {
    CascadeClassifier[] cascades = cascades();
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    int[] rgb = new int[w * h];
    bitmap.getPixels(rgb, 0, w, 0, 0, w, h);
    byte[] luma = new byte[w * h];
    for (int i = 0; i < rgb.length; i++) luma[i] = (byte) (((rgb[i] >> 16 & 255) * 299 + (rgb[i] >> 8 & 255) * 587 + (rgb[i] & 255) * 114) / 1000);
    Mat gray = new Mat(h, w, CvType.CV_8UC1);
    gray.put(0, 0, luma);
    Imgproc.equalizeHist(gray, gray);
    MatOfRect hits = new MatOfRect();
    cascades[0].detectMultiScale(gray, hits, 1.1, 5, 0, new Size(Math.min(w, h) / 10.0, Math.min(w, h) / 10.0), new Size());
    found.clear();
    for (Rect face : hits.toArray()) {
      // Eyes sit in the upper part of the face: one in each half.
      Rect upper = new Rect(face.x, face.y + face.height / 6, face.width, face.height / 2);
      MatOfRect eyeHits = new MatOfRect();
      cascades[1].detectMultiScale(gray.submat(upper), eyeHits, 1.1, 3, 0, new Size(face.width / 8.0, face.width / 8.0), new Size(face.width / 2.0, face.width / 2.0));
      double[] left = null, right = null;
      for (Rect eye : eyeHits.toArray()) {
        double[] centre = {upper.x + eye.x + eye.width / 2.0, upper.y + eye.y + eye.height / 2.0};
        if (centre[0] < face.x + face.width / 2.0) { if (left == null) left = centre; }
        else if (right == null) right = centre;
      }
      if (left != null && right != null) {
        found.add(new float[] {(float) (left[0] + right[0]) / 2, (float) (left[1] + right[1]) / 2,
            (float) Math.hypot(right[0] - left[0], right[1] - left[1])});
      }
    }
    return found.size();
  }

  @Implementation protected void fft_get_face(FaceDetector.Face face, int index) {
    float[] f = found.get(index);
    ReflectionHelpers.setField(face, "mMidPointX", f[0]);
    ReflectionHelpers.setField(face, "mMidPointY", f[1]);
    ReflectionHelpers.setField(face, "mEyesDist", f[2]);
  }

  // A JNI library loads into one class loader only, so a second sandbox loads a copy of it.
  private static synchronized CascadeClassifier[] cascades() {
    if (faces == null) {
      try {
        System.load(NATIVES);
      } catch (UnsatisfiedLinkError loadedElsewhere) {
        try {
          Path copy = Files.createTempFile("opencv_java460", ".so");
          copy.toFile().deleteOnExit();
          System.load(Files.copy(Path.of(NATIVES), copy, StandardCopyOption.REPLACE_EXISTING).toString());
        } catch (java.io.IOException e) {
          throw new IllegalStateException(e);
        }
      }
      faces = new CascadeClassifier(CASCADES + "haarcascade_frontalface_default.xml");
      eyes = new CascadeClassifier(CASCADES + "haarcascade_eye.xml");
    }
    return new CascadeClassifier[] {faces, eyes};
  }
}
