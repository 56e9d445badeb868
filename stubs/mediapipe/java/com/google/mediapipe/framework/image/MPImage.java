// Stand-in for MediaPipe's framework image MPImage (com.google.mediapipe, which no registry here
// serves): an image handed to a vision task.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

import java.io.Closeable;

public class MPImage implements Closeable {
    private Bitmap bitmap;

    MPImage(Bitmap bitmap) { this.bitmap = bitmap; }

    /** Lets go of the image. The bitmap stays with the caller, who recycles it. */
    @Override public void close() { bitmap = null; }
}
