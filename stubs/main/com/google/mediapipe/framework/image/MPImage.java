// Stand-in for MediaPipe's MPImage (com.google.mediapipe:tasks-vision), not the real library.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;
import java.io.Closeable;
import java.nio.ByteBuffer;

/** An image held either as a bitmap or as a buffer of one 32-bit float per pixel. */
public class MPImage implements Closeable {
    public static final int IMAGE_FORMAT_VEC32F1 = 9;

    final Bitmap bitmap;
    final ByteBuffer buffer;
    private final int width;
    private final int height;

    MPImage(Bitmap bitmap, ByteBuffer buffer, int width, int height) {
        this.bitmap = bitmap;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
    }
}
