package stubs.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the surface behind a SurfaceView, which Robolectric never makes: as on a phone, the
 * surface exists (valid) while the view's window is shown, and the holder's callbacks hear when it
 * is created (with its size) and destroyed (window hidden or view detached). A camera previewing
 * into the holder shows in the view.
 */
@Implements(SurfaceView.class)
public class SurfaceViewShadow extends ShadowSurfaceView {
  @RealObject private SurfaceView view;
  private final Holder holder = new Holder();

  @Implementation @Override protected SurfaceHolder getHolder() {
    return holder;
  }

  @Implementation protected void onWindowVisibilityChanged(int visibility) {
    boolean shown = visibility == View.VISIBLE;
    if (shown == holder.surface.isValid()) return;
    if (shown) holder.surface = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2).getSurface();
    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
      if (!shown) callback.surfaceDestroyed(holder);
      else {
        callback.surfaceCreated(holder);
        callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
      }
    }
    if (!shown) holder.surface.release();
  }

  /** The camera preview shows through the view, under the views drawn after it. */
  @Implementation protected void dispatchDraw(Canvas canvas) {
    Bitmap preview = CameraShadow.preview(holder);
    if (preview != null) canvas.drawBitmap(preview, null, new Rect(0, 0, view.getWidth(), view.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
  }

  private static final class Holder extends FakeSurfaceHolder {
    Surface surface = new Surface();

    @Override public Surface getSurface() {
      return surface;
    }
  }
}
