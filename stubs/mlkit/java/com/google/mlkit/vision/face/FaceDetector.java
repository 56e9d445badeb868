// Stand-in for ML Kit face detection's FaceDetector (com.google.mlkit:face-detection, which no
// registry here serves). FaceDetection.getClient makes none on this host, so nothing implements it.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface FaceDetector {
    /** Finds the faces in one image. */
    Task<List<Face>> process(InputImage image);

    /** Releases the detector. */
    void close();
}
