// Stand-in for MediaPipe's framework image BitmapImageBuilder (com.google.mediapipe, which no
// registry here serves): wraps a Bitmap as an MPImage.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) { this.bitmap = bitmap; }

    public MPImage build() { return new MPImage(bitmap); }
}
