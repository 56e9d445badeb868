/*
 * Verifies one face against an approved 128-value template on the device with OpenCV. A singleton
 * is created on first use: it copies four ONNX models from the app assets into private storage,
 * checks each file's SHA-256, and builds a face detector, a feature recognizer and two
 * anti-spoofing networks. Bitmaps, NV21 camera frames and JPEG bytes are each turned into a BGR
 * image and sent through one pipeline. That pipeline needs exactly one large face, a cosine match
 * of at least FACE_THRESHOLD, usable lighting and sharpness, and an averaged liveness score of at
 * least PAD_THRESHOLD. The verify entry points are synchronized because they share the native
 * models.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.FaceDetectorYN;
import org.opencv.objdetect.FaceRecognizerSF;

public final class LocalFaceVerifier {
  /**
   * Value that the approved record's "protocol" field must equal for ready to accept it.
   */
  public static final String PROTOCOL = "sface-minifas-passive-v1";
  public static final String PROOF_PROTOCOL = "sface-minifas-random-v2";
  /**
   * Minimum cosine similarity for a match, used both against the approved template and between two
   * results in sameIdentity.
   */
  public static final double FACE_THRESHOLD = 0.363d;
  /**
   * Minimum averaged probability from the two anti-spoofing networks; liveness below this fails.
   */
  public static final double PAD_THRESHOLD = 0.8d;
  /**
   * Pairs of asset file name and expected lowercase hex SHA-256. Order matters: the constructor
   * maps index 0 to the detector, 1 to the recognizer, and 2 and 3 to pads.
   */
  private static final String[][] MODELS = {
      {"face_detection_yunet_2023mar.onnx",
          "8f2383e4dd3cfbb4553ea8718107fc0423210dc964f9f4280604804ed2552fa4"},
      {"face_recognition_sface_2021dec.onnx",
          "0ba9fbfa01b5270c96627c4ef784da859931e02f04419c829e83484087c34e79"},
      {"minifas-v2-80.onnx",
          "028e0aeaf219488a2e7e82c1895ee9c0cb857e29adfd29eb5ace166e8779c57d"},
      {"minifas-v1se-80.onnx",
          "ef33029a6f1e278f1a77d4a88d6ba0f691d1429965684d3084532dbffefd0df1"}};
  /**
   * Created on the first call to get and reused afterwards; get's class lock guards it.
   */
  private static LocalFaceVerifier instance;
  private final FaceDetectorYN detector;
  private final FaceRecognizerSF recognizer;
  /**
   * Anti-spoofing networks, paired by index with scales.
   */
  private final Net[] pads;
  /**
   * Enlargement of the face box per pads entry: the box grows 2.7 times for pads[0] and 4.0 times
   * for pads[1] before resizing.
   */
  private final double[] scales = {2.7d, 4.0d};

  private LocalFaceVerifier(Context context) throws Exception {
    if (!OpenCVLoader.initLocal())
      throw new IOException("The offline face engine could not load. Install the complete updated APK.");
    Core.setNumThreads(2);
    String[] paths = new String[MODELS.length];
    File directory = new File(context.getFilesDir(), "face-models");
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Face model storage is unavailable.");
    // A stored model is reused only if its hash matches. Otherwise it is copied again from assets,
    // so a damaged or stale file is replaced on the next start.
    for (int i = 0; i < MODELS.length; ++i) {
      File file = new File(directory, MODELS[i][0]);
      if (!file.isFile() || !MODELS[i][1].equals(hash(file))) {
        // Copying to a .tmp file and renaming afterwards means a copied file takes the final name
        // only after its hash has passed.
        File temporary = new File(directory, MODELS[i][0] + ".tmp");
        try (InputStream input = context.getAssets().open("face-models/" + MODELS[i][0]);
             OutputStream output = new FileOutputStream(temporary)) {
          byte[] buffer = new byte[65536];
          // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
          for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
        }
        if (!MODELS[i][1].equals(hash(temporary))) {
          temporary.delete();
          throw new IOException("Face model integrity check failed. Reinstall the signed update.");
        }
        if (!temporary.renameTo(file)) throw new IOException("Could not prepare face models.");
      }
      paths[i] = file.getAbsolutePath();
    }
    // The detector starts at 640x480, but verifyBgr resets its input size for each image. The
    // values 0.8, 0.3 and 5000 are the score threshold, NMS threshold and top-K limit passed to
    // FaceDetectorYN.
    detector = FaceDetectorYN.create(paths[0], "", new Size(640, 480), 0.8f, 0.3f, 5000);
    recognizer = FaceRecognizerSF.create(paths[1], "");
    pads = new Net[]{Dnn.readNetFromONNX(paths[2]), Dnn.readNetFromONNX(paths[3])};
    for (Net net : pads) {
      net.setPreferableBackend(Dnn.DNN_BACKEND_OPENCV);
      net.setPreferableTarget(Dnn.DNN_TARGET_CPU);
    }
  }

  /**
   * Uses the application context so the singleton does not hold an Activity. If construction
   * throws, instance stays null and the next call tries again.
   */
  public static synchronized LocalFaceVerifier get(Context context) throws Exception {
    if (instance == null) instance = new LocalFaceVerifier(context.getApplicationContext());
    return instance;
  }

  /**
   * Streams the file through SHA-256 and returns 64 lowercase hex characters, the same format as
   * the MODELS entries.
   */
  private static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = input.read(buffer)) > 0; ) digest.update(buffer, 0, read);
    }
    StringBuilder builder = new StringBuilder();
    for (byte value : digest.digest()) builder.append(String.format(Locale.US, "%02x", value));
    return builder.toString();
  }

  /**
   * Checks for the expected protocol and model tags, a fingerprint of at least 32 characters and a
   * template of exactly 128 numbers, then defers to FaceTemplateRules.valid. Null gives false
   * rather than an exception; each verify entry point turns false into an IOException.
   */
  public static boolean ready(JSONObject approved) {
    if (approved == null || !PROTOCOL.equals(approved.optString("protocol"))
        || !"sface-2021dec-v1".equals(approved.optString("model"))
        || !"minifas-ensemble-v1".equals(approved.optString("pad_model"))
        || approved.optString("fingerprint").length() < 32) return false;
    JSONArray array = approved.optJSONArray("template");
    if (array == null || array.length() != 128) return false;
    double[] values = new double[128];
    for (int i = 0; i < values.length; ++i) {
      Object value = array.opt(i);
      // A non-numeric entry, such as a string or JSON null, rejects the whole record.
      if (!(value instanceof Number)) return false;
      values[i] = ((Number) value).doubleValue();
    }
    return FaceTemplateRules.valid(values);
  }

  /**
   * Failure results carry zero scores and, through the four-argument constructor, no identity or
   * center.
   */
  private Result fail(String message) {
    return new Result(false, message, 0d, 0d);
  }

  /**
   * Converts the bitmap from RGBA to the BGR order the OpenCV models take, then runs verifyBgr.
   * Both Mats are released even if conversion throws.
   */
  public synchronized Result verify(Bitmap bitmap, JSONObject approved) throws Exception {
    if (!ready(approved)) throw new IOException("Sync your approved face photo first.");
    Mat rgba = new Mat();
    Mat bgr = new Mat();
    try {
      Utils.bitmapToMat(bitmap, rgba);
      Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
      return verifyBgr(bgr, approved);
    } finally {
      rgba.release();
      bgr.release();
    }
  }

  /**
   * Encodes the frame first and verifies that JPEG, so the returned bytes are exactly the image
   * the result was computed from.
   */
  public synchronized VerifiedFrame verifyFrame(byte[] nv21, int width, int height,
                                                int rotationDegrees, JSONObject approved) throws Exception {
    if (!ready(approved)) throw new IOException("Sync your approved face photo first.");
    byte[] jpeg = encodeCameraFrame(nv21, width, height, rotationDegrees);
    return new VerifiedFrame(jpeg, verifyJpeg(jpeg, approved));
  }

  /**
   * An undecodable buffer gives an empty Mat, which is reported as an unreadable image instead of
   * being passed on.
   */
  synchronized Result verifyJpeg(byte[] jpeg, JSONObject approved) throws Exception {
    if (!ready(approved)) throw new IOException("Sync your approved face photo first.");
    MatOfByte buffer = new MatOfByte(jpeg);
    Mat bgr = null;
    try {
      bgr = Imgcodecs.imdecode(buffer, Imgcodecs.IMREAD_COLOR);
      if (bgr.empty()) throw new IOException("The camera image could not be read.");
      return verifyBgr(bgr, approved);
    } finally {
      buffer.release();
      if (bgr != null) bgr.release();
    }
  }

  /**
   * Turns an NV21 frame into an upright JPEG at quality 82 whose longer side is at most 640
   * pixels.
   */
  static byte[] encodeCameraFrame(byte[] nv21, int width, int height,
                                  int rotationDegrees) throws IOException {
    // NV21 needs even dimensions and width*height*3/2 bytes; a 640x480 frame needs 460800. The
    // product is taken as long so it cannot overflow int before the comparison.
    if (nv21 == null || width < 2 || height < 2 || (width & 1) != 0 || (height & 1) != 0
        || (long) width * height * 3L / 2L > nv21.length || width > 4096 || height > 4096
        || (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180
        && rotationDegrees != 270)) throw new IOException("Invalid camera frame.");
    Mat yuv = new Mat();
    Mat color = new Mat();
    Mat rotated = new Mat();
    Mat resized = new Mat();
    MatOfByte encoded = new MatOfByte();
    MatOfInt parameters = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 82);
    try {
      // NV21 fits a single-channel Mat of height*1.5 rows: the Y plane followed by interleaved VU
      // at half resolution.
      yuv.create(height + height / 2, width, CvType.CV_8UC1);
      yuv.put(0, 0, nv21);
      Imgproc.cvtColor(yuv, color, Imgproc.COLOR_YUV2BGR_NV21);
      Mat current = color;
      if (rotationDegrees != 0) {
        // 90 maps to clockwise and 270 to counterclockwise; any other value was already rejected
        // above.
        int rotate = rotationDegrees == 90 ? Core.ROTATE_90_CLOCKWISE :
            rotationDegrees == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE;
        Core.rotate(color, rotated, rotate);
        current = rotated;
      }
      // Downscale so the longer side is at most 640 pixels.
      double scale = Math.min(1d, 640d / Math.max(current.cols(), current.rows()));
      // A rotated 480x640 frame gets scale 640/640 = 1 and is not resized. A 1280x720 frame gets
      // scale 0.5 and becomes 640x360.
      if (scale < 1d) {
        Size size = new Size(Math.max(1, Math.round(current.cols() * scale)),
            Math.max(1, Math.round(current.rows() * scale)));
        Imgproc.resize(current, resized, size, 0, 0, Imgproc.INTER_LINEAR);
        current = resized;
      }
      if (!Imgcodecs.imencode(".jpg", current, encoded, parameters))
        throw new IOException("The camera image could not be encoded.");
      return encoded.toArray();
    } finally {
      yuv.release();
      color.release();
      rotated.release();
      resized.release();
      encoded.release();
      parameters.release();
    }
  }

  /**
   * Runs the checks in this order: one face, size and bounds, identity match, lighting and
   * sharpness, then liveness. The first failure returns its message and skips the later steps.
   * Native Mats are released in finally on every path.
   */
  private Result verifyBgr(Mat bgr, JSONObject approved) throws Exception {
    Mat faces = new Mat();
    Mat face = new Mat();
    Mat feature = new Mat();
    Mat gray = new Mat();
    Mat filtered = new Mat();
    MatOfDouble mean = new MatOfDouble();
    MatOfDouble deviation = new MatOfDouble();
    try {
      // Input size must match the image being searched, and images differ in size between calls.
      detector.setInputSize(bgr.size());
      detector.detect(bgr, faces);
      if (faces.rows() != 1)
        return fail(faces.rows() > 1 ? "Only one face should be in the camera."
            : "Place your face inside the guide.");
      // Each detection row holds 15 floats: box x, y, width and height, then five landmark points
      // and a score. Only the box is read here.
      float[] values = new float[15];
      faces.get(0, 0, values);
      double x = values[0], y = values[1], width = values[2], height = values[3];
      // Faces under 80 pixels on the shorter side, or boxes past the image edge, are rejected.
      // This bounds check also keeps the later sharpness submat inside the image.
      if (Math.min(width, height) < 80d || x < 0d || y < 0d || x + width > bgr.cols()
          || y + height > bgr.rows()) return fail("Move closer and keep your full face visible.");
      Mat detection = faces.row(0);
      try {
        // alignCrop uses the detection's landmarks to produce the aligned crop the recognizer
        // takes.
        recognizer.alignCrop(bgr, detection, face);
      } finally {
        detection.release();
      }
      recognizer.feature(face, feature);
      float[] candidate = new float[128];
      // The feature row holds 128 floats, matching the template length that ready enforces.
      feature.get(0, 0, candidate);
      JSONArray array = approved.getJSONArray("template");
      // Cosine similarity against the approved template.
      double dot = 0d, left = 0d, right = 0d;
      for (int i = 0; i < candidate.length; ++i) {
        double template = array.getDouble(i);
        dot += candidate[i] * template;
        left += candidate[i] * candidate[i];
        right += template * template;
      }
      // If either vector is all zeros, left*right is 0 and the score is NaN, which the isFinite
      // test rejects.
      double faceScore = dot / Math.sqrt(left * right);
      if (!Double.isFinite(faceScore) || faceScore < FACE_THRESHOLD)
        return fail("Face does not match your approved photo. Try again in even lighting.");
      // Truncating x and width keeps the rectangle inside the image, because (int)x + (int)width
      // never exceeds x + width.
      int sharpnessWidth = Math.max(1, (int) width), sharpnessHeight = Math.max(1, (int) height);
      Mat sharpnessCrop = bgr.submat(new Rect((int) x, (int) y, sharpnessWidth, sharpnessHeight));
      try {
        Imgproc.cvtColor(sharpnessCrop, gray, Imgproc.COLOR_BGR2GRAY);
      } finally {
        sharpnessCrop.release();
      }
      // Mean gray must lie between 35 and 235, and the Laplacian variance must be at least 20.
      // Variance is the squared deviation, so a deviation of 4.5 gives 20.25 and passes.
      double lighting = Core.mean(gray).val[0];
      Imgproc.Laplacian(gray, filtered, CvType.CV_64F);
      Core.meanStdDev(filtered, mean, deviation);
      double variance = deviation.toArray()[0] * deviation.toArray()[0];
      if (lighting < 35d || lighting > 235d || variance < 20d)
        return fail("Hold still in even lighting for a clear photo.");
      // Average the "real" softmax probability of both anti-spoofing models.
      double liveness = 0d;
      for (int i = 0; i < scales.length; ++i) {
        Mat crop = padCrop(bgr, x, y, width, height, scales[i]);
        Mat blob = Dnn.blobFromImage(crop, 1d, new Size(80, 80), new Scalar(0d), false, false);
        Mat output = null;
        try {
          pads[i].setInput(blob);
          output = pads[i].forward();
          // Each network must output exactly three logits; index 1 is taken as the real class
          // below.
          if (output.total() != 3L) throw new IOException("Invalid liveness model output.");
          float[] logits = new float[3];
          output.get(new int[output.dims()], logits);
          // Subtracting the largest logit before exp keeps the softmax from overflowing without
          // changing the probabilities.
          double max = Math.max(logits[0], Math.max(logits[1], logits[2]));
          double total = 0d, real = 0d;
          for (int j = 0; j < 3; ++j) {
            double score = Math.exp(logits[j] - max);
            total += score;
            if (j == 1) real = score;
          }
          // For example, probabilities of 0.9 and 0.8 add up to 0.45 + 0.4 = 0.85, which passes
          // PAD_THRESHOLD.
          liveness += real / total / 2d;
        } finally {
          crop.release();
          blob.release();
          if (output != null) output.release();
        }
      }
      if (!Double.isFinite(liveness) || liveness < PAD_THRESHOLD)
        return fail("Live face check did not pass. Face the camera directly; avoid screens and strong glare.");
      // Box center as a fraction of image width and height, from 0 to 1, kept only on passing
      // results along with the candidate feature.
      double centerX = (x + width * 0.5d) / bgr.cols();
      double centerY = (y + height * 0.5d) / bgr.rows();
      return new Result(true, "Live face checks passed", faceScore, liveness, candidate, centerX, centerY);
    } finally {
      faces.release();
      face.release();
      feature.release();
      gray.release();
      filtered.release();
      mean.release();
      deviation.release();
    }
  }

  // Crops a scaled box around the face, shifted to stay inside the image, resized to 80x80.
  private Mat padCrop(Mat source, double x, double y, double width, double height, double requested) {
    // Caps the scale so the grown box fits the image. For a 100x100 face in a 640x480 image, the
    // cap is 479/100 = 4.79, so 4.0 stands and the box is 400x400. A 200-pixel-tall face caps 4.0
    // at 2.395.
    double scale = Math.min(requested, Math.min(
        (source.rows() - 1d) / height, (source.cols() - 1d) / width));
    double centerX = x + width / 2d, centerY = y + height / 2d;
    double left = centerX - width * scale / 2d, top = centerY - height * scale / 2d;
    double right = centerX + width * scale / 2d, bottom = centerY + height * scale / 2d;
    // Overflow on one side moves to the opposite side so the box keeps its size. The scale cap
    // keeps the box within the image size minus one, so the shift cannot push the other edge out.
    if (left < 0d) {
      right -= left;
      left = 0d;
    }
    if (top < 0d) {
      bottom -= top;
      top = 0d;
    }
    if (right > source.cols() - 1d) {
      left -= right - source.cols() + 1d;
      right = source.cols() - 1d;
    }
    if (bottom > source.rows() - 1d) {
      top -= bottom - source.rows() + 1d;
      bottom = source.rows() - 1d;
    }
    // Edges are inclusive pixel indices, hence the +1 in width and height.
    Mat crop = source.submat(new Rect((int) left, (int) top,
        (int) right - (int) left + 1, (int) bottom - (int) top + 1));
    Mat output = new Mat();
    try {
      Imgproc.resize(crop, output, new Size(80, 80));
      return output;
    } finally {
      crop.release();
    }
  }

  /**
   * Outcome of one verification. The identity feature and normalized face center are set only
   * through the seven-argument constructor, which only passing results use.
   */
  public static final class Result {
    public final boolean passed;
    public final String message;
    public final double face;
    public final double pad;
    final double centerX;
    final double centerY;
    private final float[] identity;

    Result(boolean passed, String message, double face, double pad) {
      this(passed, message, face, pad, null, Double.NaN, Double.NaN);
    }

    Result(boolean passed, String message, double face, double pad,
           float[] identity, double centerX, double centerY) {
      this.passed = passed;
      this.message = message;
      this.face = face;
      this.pad = pad;
      this.identity = identity;
      this.centerX = centerX;
      this.centerY = centerY;
    }

    /**
     * Compares the stored features of two results with the same cosine test and FACE_THRESHOLD.
     * Returns false whenever either side has no feature, as every failed result does.
     */
    boolean sameIdentity(Result other) {
      if (other == null || identity == null || other.identity == null) return false;
      double dot = 0d, left = 0d, right = 0d;
      for (int i = 0; i < identity.length; ++i) {
        double mine = identity[i];
        double theirs = other.identity[i];
        dot += mine * theirs;
        left += mine * mine;
        right += theirs * theirs;
      }
      double score = dot / Math.sqrt(left * right);
      return Double.isFinite(score) && score >= FACE_THRESHOLD;
    }
  }

  /**
   * Pairs the JPEG made from a camera frame with the result computed from that same JPEG.
   */
  public static final class VerifiedFrame {
    public final byte[] jpeg;
    public final Result result;

    VerifiedFrame(byte[] jpeg, Result result) {
      this.jpeg = jpeg;
      this.result = result;
    }
  }
}
