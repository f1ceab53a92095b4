// Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), not the real library.
// It has no model: it separates a figure from a plain background by each pixel's colour distance
// from the background colour, taken as the per-channel median of the image's border pixels.
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Segmenter implements Closeable {
  Segmenter() {}

  public Task<SegmentationMask> process(InputImage image) {
    Bitmap bitmap = image.getBitmapInternal();
    if (bitmap == null) {
      return Tasks.forException(new IllegalArgumentException("Only bitmap-backed images are supported"));
    }
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    int border = 2 * w + 2 * Math.max(0, h - 2);
    int[][] channels = new int[3][border];
    int n = 0;
    for (int i = 0; i < w * h; i++) {
      int x = i % w;
      int y = i / w;
      if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
        channels[0][n] = (pixels[i] >> 16) & 0xff;
        channels[1][n] = (pixels[i] >> 8) & 0xff;
        channels[2][n] = pixels[i] & 0xff;
        n++;
      }
    }
    double[] background = new double[3];
    for (int c = 0; c < 3; c++) {
      int[] values = Arrays.copyOf(channels[c], n);
      Arrays.sort(values);
      background[c] = values[n / 2];
    }
    // Background noise: the median distance of the border pixels from the background colour.
    double[] borderDistances = new double[n];
    for (int k = 0; k < n; k++) {
      borderDistances[k] = distance(channels[0][k], channels[1][k], channels[2][k], background);
    }
    Arrays.sort(borderDistances);
    double low = Math.max(18.0, 2.5 * borderDistances[n / 2]);
    double high = low + 40.0;
    ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
    for (int pixel : pixels) {
      double d = distance((pixel >> 16) & 0xff, (pixel >> 8) & 0xff, pixel & 0xff, background);
      buffer.putFloat((float) Math.min(1.0, Math.max(0.0, (d - low) / (high - low))));
    }
    buffer.rewind();
    return Tasks.forResult(new SegmentationMask(buffer, w, h));
  }

  private static double distance(int r, int g, int b, double[] background) {
    double dr = r - background[0];
    double dg = g - background[1];
    double db = b - background[2];
    return Math.sqrt(dr * dr + dg * dg + db * db);
  }

  @Override
  public void close() {
    // Nothing is held between calls.
  }
}
