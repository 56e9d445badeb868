// Stand-in for ML Kit face detection's FaceDetection (com.google.mlkit:face-detection, which no
// registry here serves). This host has no face detection engine, so getClient reports that
// detection is unavailable instead of making a detector.
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() { }

    /**
     * Always throws IllegalStateException: no detector can run on this host. The app passes that
     * message on to the user.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        throw new IllegalStateException("Face detection is not available on this device.");
    }
}
