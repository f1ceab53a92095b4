// Stand-in for MediaPipe's ByteBufferExtractor (com.google.mediapipe:tasks-vision), not the real library.
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public final class ByteBufferExtractor {
    private ByteBufferExtractor() {
    }

    /** Returns a read-only view of a float mask image; other images or formats are refused. */
    public static ByteBuffer extract(MPImage image, int targetFormat) {
        if (image.buffer == null || targetFormat != MPImage.IMAGE_FORMAT_VEC32F1) {
            throw new IllegalArgumentException("Unsupported image or format for extraction");
        }
        ByteBuffer view = image.buffer.asReadOnlyBuffer();
        view.rewind();
        return view;
    }
}
