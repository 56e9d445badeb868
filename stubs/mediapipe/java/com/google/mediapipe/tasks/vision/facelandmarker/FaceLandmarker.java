// Stand-in for MediaPipe tasks' FaceLandmarker (com.google.mediapipe:tasks-vision, which no
// registry here serves). This host has no landmark engine, so createFromOptions reports that
// detection is unavailable instead of making a landmarker.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

public interface FaceLandmarker {
    /**
     * Always throws IllegalStateException: no landmarker can run on this host. The app passes that
     * message on to the user.
     */
    static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        throw new IllegalStateException("Face landmark detection is not available on this device.");
    }

    /** Finds the faces in one image. */
    FaceLandmarkerResult detect(MPImage image);

    /** The settings a landmarker is asked for, kept as given. */
    final class FaceLandmarkerOptions {
        private BaseOptions baseOptions;
        private RunningMode runningMode;
        private Integer numFaces;
        private Float minFaceDetectionConfidence;
        private Float minFacePresenceConfidence;
        private Boolean outputFaceBlendshapes;
        private Boolean outputFacialTransformationMatrixes;

        private FaceLandmarkerOptions() { }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private final FaceLandmarkerOptions options = new FaceLandmarkerOptions();

            public Builder setBaseOptions(BaseOptions value) { options.baseOptions = value; return this; }
            public Builder setRunningMode(RunningMode value) { options.runningMode = value; return this; }
            public Builder setNumFaces(Integer value) { options.numFaces = value; return this; }
            public Builder setMinFaceDetectionConfidence(Float value) { options.minFaceDetectionConfidence = value; return this; }
            public Builder setMinFacePresenceConfidence(Float value) { options.minFacePresenceConfidence = value; return this; }
            public Builder setOutputFaceBlendshapes(Boolean value) { options.outputFaceBlendshapes = value; return this; }
            public Builder setOutputFacialTransformationMatrixes(Boolean value) { options.outputFacialTransformationMatrixes = value; return this; }
            public FaceLandmarkerOptions build() { return options; }
        }
    }
}
