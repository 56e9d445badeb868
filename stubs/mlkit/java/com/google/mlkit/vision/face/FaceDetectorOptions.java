// Stand-in for ML Kit face detection's FaceDetectorOptions (com.google.mlkit:face-detection, which
// no registry here serves): the settings a detector is asked for, kept as given.
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    private int performanceMode;
    private int classificationMode;
    private int landmarkMode;
    private float minFaceSize;
    private boolean tracking;

    private FaceDetectorOptions() { }

    /** Collects the settings; build() hands over the options. */
    public static final class Builder {
        private final FaceDetectorOptions options = new FaceDetectorOptions();

        public Builder setPerformanceMode(int mode) { options.performanceMode = mode; return this; }
        public Builder setClassificationMode(int mode) { options.classificationMode = mode; return this; }
        public Builder setLandmarkMode(int mode) { options.landmarkMode = mode; return this; }
        /** The smallest face to report, as a share of the image width. */
        public Builder setMinFaceSize(float size) { options.minFaceSize = size; return this; }
        public Builder enableTracking() { options.tracking = true; return this; }
        public FaceDetectorOptions build() { return options; }
    }
}
