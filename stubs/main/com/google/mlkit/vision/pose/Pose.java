// Stand-in for ML Kit pose detection (com.google.mlkit:pose-detection-accurate), not the real library.
package com.google.mlkit.vision.pose;

import java.util.List;

public class Pose {
  private final List<PoseLandmark> landmarks;

  Pose(List<PoseLandmark> landmarks) {
    this.landmarks = landmarks;
  }

  public List<PoseLandmark> getAllPoseLandmarks() {
    return landmarks;
  }

  public PoseLandmark getPoseLandmark(int landmarkType) {
    for (PoseLandmark landmark : landmarks) {
      if (landmark.getLandmarkType() == landmarkType) return landmark;
    }
    return null;
  }
}
