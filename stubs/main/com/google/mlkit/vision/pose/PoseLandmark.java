// Stand-in for ML Kit pose detection (com.google.mlkit:pose-detection-accurate), not the real library.
package com.google.mlkit.vision.pose;

import android.graphics.PointF;

/** Position in image pixels; LEFT and RIGHT are the person's sides. */
public class PoseLandmark {
  /**
   * Only 13 of ML Kit's 33 landmark type constants exist here, and there is no 3D position
   * accessor.
   */
  public static final int NOSE = 0;
  public static final int LEFT_EYE = 2;
  public static final int RIGHT_EYE = 5;
  public static final int LEFT_SHOULDER = 11;
  public static final int RIGHT_SHOULDER = 12;
  public static final int LEFT_HIP = 23;
  public static final int RIGHT_HIP = 24;
  public static final int LEFT_KNEE = 25;
  public static final int RIGHT_KNEE = 26;
  public static final int LEFT_ANKLE = 27;
  public static final int RIGHT_ANKLE = 28;
  public static final int LEFT_FOOT_INDEX = 31;
  public static final int RIGHT_FOOT_INDEX = 32;

  private final int landmarkType;
  private final PointF position;
  private final float inFrameLikelihood;

  PoseLandmark(int landmarkType, PointF position, float inFrameLikelihood) {
    this.landmarkType = landmarkType;
    this.position = position;
    this.inFrameLikelihood = inFrameLikelihood;
  }

  public int getLandmarkType() {
    return landmarkType;
  }

  public PointF getPosition() {
    return position;
  }

  public float getInFrameLikelihood() {
    return inFrameLikelihood;
  }
}
