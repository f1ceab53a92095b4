// Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), not the real library.
package com.google.mlkit.vision.segmentation;

import java.nio.ByteBuffer;

/** Row-major float32 person confidences (0..1) in native byte order, one per image pixel. */
public class SegmentationMask {
  private final ByteBuffer buffer;
  private final int width;
  private final int height;

  SegmentationMask(ByteBuffer buffer, int width, int height) {
    this.buffer = buffer;
    this.width = width;
    this.height = height;
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
