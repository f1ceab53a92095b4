// Stand-in for ML Kit accurate pose detection (com.google.mlkit:pose-detection-accurate), not the real library.
package com.google.mlkit.vision.pose.accurate;

public class AccuratePoseDetectorOptions {
  public static final int STREAM_MODE = 1;
  public static final int SINGLE_IMAGE_MODE = 2;

  final int detectorMode;

  AccuratePoseDetectorOptions(int detectorMode) {
    this.detectorMode = detectorMode;
  }

  public static class Builder {
    private int detectorMode = STREAM_MODE;

    public Builder setDetectorMode(int detectorMode) {
      this.detectorMode = detectorMode;
      return this;
    }

    public AccuratePoseDetectorOptions build() {
      return new AccuratePoseDetectorOptions(detectorMode);
    }
  }
}
