// Stand-in for MediaPipe tasks' BaseOptions (com.google.mediapipe:tasks-vision, which no registry
// here serves): where a task's model comes from, kept as given.
package com.google.mediapipe.tasks.core;

import java.nio.ByteBuffer;

public final class BaseOptions {
    private ByteBuffer modelAssetBuffer;

    private BaseOptions() { }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final BaseOptions options = new BaseOptions();

        /** The model file's bytes, in a direct buffer. */
        public Builder setModelAssetBuffer(ByteBuffer buffer) { options.modelAssetBuffer = buffer; return this; }
        public BaseOptions build() { return options; }
    }
}
