// Stand-in for ML Kit pose detection (com.google.mlkit:pose-detection-accurate), not the real library.
package com.google.mlkit.vision.pose;

import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions;

public final class PoseDetection {
  private PoseDetection() {}

  public static PoseDetector getClient(AccuratePoseDetectorOptions options) {
    return new PoseDetector();
  }
}
