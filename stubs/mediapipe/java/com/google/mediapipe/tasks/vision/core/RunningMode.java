// Stand-in for MediaPipe tasks' RunningMode (com.google.mediapipe:tasks-vision, which no registry
// here serves). Only single images are asked for.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    /** Each call analyses one still image. */
    IMAGE
}
