// Stand-in for MediaPipe tasks' FaceLandmarkerResult (com.google.mediapipe:tasks-vision, which no
// registry here serves). This host finds no faces, so nothing implements it.
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;
import java.util.Optional;

public interface FaceLandmarkerResult {
    /** One list of points per face found. */
    List<List<NormalizedLandmark>> faceLandmarks();

    /** One list of blendshape scores per face, when they were asked for. */
    Optional<List<List<Category>>> faceBlendshapes();

    /** One column-major 4x4 transform per face, when they were asked for. */
    Optional<List<float[]>> facialTransformationMatrixes();
}
