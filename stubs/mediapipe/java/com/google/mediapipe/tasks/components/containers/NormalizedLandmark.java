// Stand-in for MediaPipe tasks' NormalizedLandmark (com.google.mediapipe:tasks-vision, which no
// registry here serves): one face point. This host finds no faces, so nothing implements it.
package com.google.mediapipe.tasks.components.containers;

public interface NormalizedLandmark {
    /** Across the image, 0..1. */
    float x();

    /** Down the image, 0..1. */
    float y();

    /** Depth, on about the same scale as x. */
    float z();
}
