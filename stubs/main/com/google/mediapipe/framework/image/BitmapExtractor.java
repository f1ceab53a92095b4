// Stand-in for MediaPipe's BitmapExtractor (com.google.mediapipe:tasks-vision), not the real library.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** Used by the stand-in pose landmarker to read the image it is given. */
public final class BitmapExtractor {
    private BitmapExtractor() {
    }

    public static Bitmap extract(MPImage image) {
        if (image.bitmap == null) throw new IllegalArgumentException("MPImage does not hold a Bitmap");
        return image.bitmap;
    }
}
