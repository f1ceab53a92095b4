// Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), not the real library.
package com.google.mlkit.vision.segmentation.selfie;

public class SelfieSegmenterOptions {
  public static final int STREAM_MODE = 1;
  public static final int SINGLE_IMAGE_MODE = 2;

  final int detectorMode;

  SelfieSegmenterOptions(int detectorMode) {
    this.detectorMode = detectorMode;
  }

  public static class Builder {
    private int detectorMode = STREAM_MODE;

    public Builder setDetectorMode(int detectorMode) {
      this.detectorMode = detectorMode;
      return this;
    }

    /**
     * Only the detector mode is carried; this stub has no raw-size-mask option, unlike ML Kit's
     * builder.
     */
    public SelfieSegmenterOptions build() {
      return new SelfieSegmenterOptions(detectorMode);
    }
  }
}
