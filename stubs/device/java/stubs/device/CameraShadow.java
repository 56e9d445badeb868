package stubs.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone's two cameras behind android.hardware.Camera, which Robolectric has
 * without sensors: a back camera (id 0, sensor turned 90 degrees) and a front camera (id 1, 270
 * degrees), both looking at one photo held upright in front of a portrait phone (astronaut.png, a
 * face, unless {@link Phone#photo} chose another). A started preview delivers the photo as NV21
 * frames to the preview callback 30 times a second; takePicture stops the preview and delivers it
 * as a JPEG of the picture size, turned by the requested rotation.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
  static final Path PHOTOS = Path.of("target/photos");
  static Path photo;
  @RealObject private Camera camera;
  private static final List<CameraShadow> CAMERAS = new CopyOnWriteArrayList<>();
  private Handler handler;
  private final Runnable frame = this::frame;
  private int display;
  private String frameKey;
  private Bitmap image;
  private byte[] nv21;

  static void setUp() {
    CAMERAS.clear();
    photo = PHOTOS.resolve("astronaut.png");
    for (int id = 0; id < 2; id++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
      info.orientation = id == 0 ? 90 : 270;
      addCameraInfo(id, info);
    }
  }

  @Implementation @Override protected Camera.Parameters getParameters() {
    Camera.Parameters p = super.getParameters();
    p.set("preview-size-values", "1280x960,1280x720,640x480,320x240");
    p.set("picture-size-values", "2592x1944,1920x1440,1280x960,640x480");
    p.set("focus-mode-values", "auto,continuous-picture,continuous-video");
    return p;
  }

  /** Only turns the preview on screen; the sensor's orientation stays what getCameraInfo says. */
  @Implementation @Override protected void setDisplayOrientation(int degrees) {
    display = degrees;
  }

  @Implementation @Override protected void startPreview() {
    super.startPreview();
    if (!CAMERAS.contains(this)) CAMERAS.add(this);
    handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    handler.removeCallbacks(frame);
    handler.postDelayed(frame, 33);
  }

  private void frame() {
    if (!isPreviewing() || isReleased()) return;
    preview();
    invokePreviewCallback(nv21.clone());
    handler.postDelayed(frame, 33);
  }

  /** The preview as the phone shows it in this holder's SurfaceView (front cameras mirrored), or null. */
  static Bitmap preview(SurfaceHolder holder) {
    for (CameraShadow camera : CAMERAS) {
      if (camera.isPreviewing() && !camera.isReleased() && camera.getPreviewDisplay() == holder) {
        Matrix turn = new Matrix();
        if (camera.front()) turn.setScale(-1, 1);
        turn.postRotate(camera.display);
        Bitmap frame = camera.preview();
        return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), turn, true);
      }
    }
    return null;
  }

  // The sensor's image at the preview size, and its NV21 bytes, made again when photo or size change.
  private Bitmap preview() {
    Camera.Size size = getParameters().getPreviewSize();
    String key = photo + "@" + size.width + "x" + size.height;
    if (!key.equals(frameKey)) {
      image = sensor(size.width, size.height, 0);
      nv21 = nv21(image);
      frameKey = key;
    }
    return image;
  }

  @Implementation @Override protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
    stopPreview();
    Camera.Parameters p = getParameters();
    Camera.Size size = p.getPictureSize();
    String rotation = p.get("rotation"), quality = p.get("jpeg-quality");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    sensor(size.width, size.height, rotation == null ? 0 : Integer.parseInt(rotation))
        .compress(Bitmap.CompressFormat.JPEG, quality == null ? 90 : Integer.parseInt(quality), out);
    Handler main = new Handler(Looper.getMainLooper());
    main.post(() -> {
      if (shutter != null) shutter.onShutter();
      if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
    });
  }

  /**
   * What the sensor sees at this size: the photo filling a portrait view, turned to the sensor's
   * orientation, then turned clockwise by {@code rotation} (as the driver does for JPEGs).
   */
  private Bitmap sensor(int width, int height, int rotation) {
    byte[] file;
    try {
      file = Files.readAllBytes(photo);
    } catch (java.io.IOException e) {
      throw new IllegalStateException("No photo at " + photo + " (the build fetches them)", e);
    }
    Camera.CameraInfo info = info();
    boolean turned = info.orientation % 180 != 0;
    int w = turned ? height : width, h = turned ? width : height;
    Bitmap source = BitmapFactory.decodeByteArray(file, 0, file.length);
    float scale = Math.max((float) w / source.getWidth(), (float) h / source.getHeight());
    Matrix fill = new Matrix();
    fill.setScale(scale, scale);
    fill.postTranslate((w - source.getWidth() * scale) / 2, (h - source.getHeight() * scale) / 2);
    Bitmap upright = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    new Canvas(upright).drawBitmap(source, fill, new Paint(Paint.FILTER_BITMAP_FLAG));
    Matrix turn = new Matrix();
    turn.setRotate((360 - info.orientation + rotation) % 360);
    return Bitmap.createBitmap(upright, 0, 0, w, h, turn, true);
  }

  private Camera.CameraInfo info() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(ReflectionHelpers.<Integer>getField(this, "id"), info);
    return info;
  }

  private boolean front() {
    return info().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  private static byte[] nv21(Bitmap image) {
    int w = image.getWidth(), h = image.getHeight();
    int[] argb = new int[w * h];
    image.getPixels(argb, 0, w, 0, 0, w, h);
    byte[] out = new byte[w * h * 3 / 2];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int c = argb[y * w + x], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
        out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        if ((x | y) % 2 == 0) {
          int i = w * h + y / 2 * w + x;
          out[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
          out[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
        }
      }
    }
    return out;
  }
}
