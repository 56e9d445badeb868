// Stand-in for ML Kit face detection's Face (com.google.mlkit:face-detection, which no registry
// here serves): the values read from one detected face. This host detects no faces, so nothing
// implements it.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public interface Face {
    /** The face's box in the image's pixels. */
    Rect getBoundingBox();

    /** Rotation about the vertical axis (yaw), in degrees. */
    float getHeadEulerAngleY();

    /** Rotation about the horizontal axis (pitch), in degrees. */
    float getHeadEulerAngleX();

    /** Rotation in the image plane (roll), in degrees. */
    float getHeadEulerAngleZ();

    /** Probability 0..1 that the left eye is open, or null without classification. */
    Float getLeftEyeOpenProbability();

    /** Probability 0..1 that the right eye is open, or null without classification. */
    Float getRightEyeOpenProbability();

    /** The id that follows one face across frames, or null without tracking. */
    Integer getTrackingId();
}
