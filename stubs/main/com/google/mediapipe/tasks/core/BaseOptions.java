// Stand-in for MediaPipe's BaseOptions (com.google.mediapipe:tasks-vision), not the real library.
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
    private final String modelAssetPath;

    private BaseOptions(String modelAssetPath) {
        this.modelAssetPath = modelAssetPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The model file name inside the app's assets. */
    public String modelAssetPath() {
        return modelAssetPath;
    }

    public static final class Builder {
        private String modelAssetPath;

        /**
         * Only asset paths exist here; the library's builder also accepts a model buffer or a file
         * descriptor.
         */
        public Builder setModelAssetPath(String value) {
            modelAssetPath = value;
            return this;
        }

        public BaseOptions build() {
            if (modelAssetPath == null) throw new IllegalArgumentException("A model asset path is required");
            return new BaseOptions(modelAssetPath);
        }
    }
}
