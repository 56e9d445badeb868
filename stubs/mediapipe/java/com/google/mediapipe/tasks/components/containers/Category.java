// Stand-in for MediaPipe tasks' Category (com.google.mediapipe:tasks-vision, which no registry
// here serves): one named score, such as a blendshape. This host finds no faces, so nothing
// implements it.
package com.google.mediapipe.tasks.components.containers;

public interface Category {
    String categoryName();

    float score();
}
