// Stand-in for ML Kit pose detection (com.google.mlkit:pose-detection-accurate), not the real library.
// It has no model: it segments the image with the (stand-in) selfie segmenter and places the
// landmarks on the silhouette's shape: head at the top, shoulders at the widest upper row, hips,
// knees and ankles at body-height proportions, feet at the bottom. No figure gives no landmarks.
package com.google.mlkit.vision.pose;

import android.graphics.PointF;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;
import java.io.Closeable;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class PoseDetector implements Closeable {
  private final Segmenter segmenter = Segmentation.getClient(
      new SelfieSegmenterOptions.Builder().setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE).build());
  private boolean[] fg;
  private int w;

  PoseDetector() {}

  /**
   * The work runs on the calling thread and the returned Task is already complete, whereas ML Kit
   * completes it asynchronously.
   */
  public synchronized Task<Pose> process(InputImage image) {
    Task<SegmentationMask> maskTask = segmenter.process(image);
    if (!maskTask.isSuccessful()) return Tasks.forException(maskTask.getException());
    SegmentationMask mask = maskTask.getResult();
    w = mask.getWidth();
    int h = mask.getHeight();
    FloatBuffer values = mask.getBuffer().duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
    fg = new boolean[w * h];
    int[] rowCount = new int[h];
    for (int i = 0; i < w * h; i++) {
      fg[i] = values.get(i) >= 0.5f;
      if (fg[i]) rowCount[i / w]++;
    }
    // The figure is the longest vertical stretch of rows with enough foreground.
    int minRow = Math.max(3, w / 100);
    int top = -1, bottom = -2, start = -1;
    for (int y = 0; y <= h; y++) {
      boolean body = y < h && rowCount[y] >= minRow;
      if (body && start < 0) start = y;
      if (!body && start >= 0) {
        if (y - 1 - start > bottom - top) { top = start; bottom = y - 1; }
        start = -1;
      }
    }
    // At most 13 landmark types are produced, and fewer when the head, shoulder or hip rows are
    // empty, while ML Kit reports all 33 landmarks for a detected pose.
    List<PoseLandmark> landmarks = new ArrayList<>();
    double height = bottom - top;
    if (top < 0 || height < h * 0.15) return Tasks.forResult(new Pose(landmarks));
    // Centre column: mean x of the torso rows' foreground.
    double sumX = 0;
    long count = 0;
    for (int y = top + (int) (0.2 * height); y <= top + (int) (0.55 * height); y++) {
      for (int x = 0; x < w; x++) if (fg[y * w + x]) { sumX += x; count++; }
    }
    double cx = count == 0 ? w / 2.0 : sumX / count;
    float headCut = top == 0 ? 0.4f : 1f;
    float feetCut = bottom >= h - 1 ? 0.4f : 1f;

    int noseY = top + (int) (0.06 * height);
    int[] head = run(noseY, cx);
    if (head != null) {
      double noseX = (head[0] + head[1]) / 2.0;
      int eyeY = top + (int) (0.045 * height);
      double eyeOffset = 0.2 * (head[1] - head[0]);
      add(landmarks, PoseLandmark.NOSE, noseX, noseY, headCut);
      add(landmarks, PoseLandmark.LEFT_EYE, noseX + eyeOffset, eyeY, headCut);
      add(landmarks, PoseLandmark.RIGHT_EYE, noseX - eyeOffset, eyeY, headCut);
    }
    int[] shoulders = null;
    int shoulderY = 0;
    for (int y = top + (int) (0.12 * height); y <= top + (int) (0.28 * height); y++) {
      int[] r = run(y, cx);
      if (r != null && (shoulders == null || r[1] - r[0] > shoulders[1] - shoulders[0])) { shoulders = r; shoulderY = y; }
    }
    if (shoulders != null) {
      double inset = 0.1 * (shoulders[1] - shoulders[0]);
      add(landmarks, PoseLandmark.LEFT_SHOULDER, shoulders[1] - inset, shoulderY, 1f);
      add(landmarks, PoseLandmark.RIGHT_SHOULDER, shoulders[0] + inset, shoulderY, 1f);
    }
    int hipY = top + (int) (0.53 * height);
    int[] hips = run(hipY, cx);
    if (hips == null) return Tasks.forResult(new Pose(landmarks));
    double hipInset = 0.2 * (hips[1] - hips[0]);
    add(landmarks, PoseLandmark.LEFT_HIP, hips[1] - hipInset, hipY, 1f);
    add(landmarks, PoseLandmark.RIGHT_HIP, hips[0] + hipInset, hipY, 1f);
    legs(landmarks, PoseLandmark.LEFT_KNEE, PoseLandmark.RIGHT_KNEE, top + (int) (0.72 * height), hips, 1f);
    legs(landmarks, PoseLandmark.LEFT_ANKLE, PoseLandmark.RIGHT_ANKLE, top + (int) (0.955 * height), hips, feetCut);
    legs(landmarks, PoseLandmark.LEFT_FOOT_INDEX, PoseLandmark.RIGHT_FOOT_INDEX, bottom, hips, feetCut);
    return Tasks.forResult(new Pose(landmarks));
  }

  /** One point per leg: the outermost foreground runs under the hips, or the quarters of one run. */
  private void legs(List<PoseLandmark> landmarks, int leftType, int rightType, int y, int[] hips, float cut) {
    int[] leftmost = null, rightmost = null;
    for (int x = hips[0]; x <= hips[1]; x++) {
      if (!fg[y * w + x]) continue;
      int[] r = run(y, x);
      if (leftmost == null) leftmost = r;
      rightmost = r;
      x = r[1];
    }
    if (leftmost == null) return;
    boolean oneRun = leftmost == rightmost;
    double quarter = 0.25 * (rightmost[1] - leftmost[0]);
    double rightLeg = oneRun ? leftmost[0] + quarter : (leftmost[0] + leftmost[1]) / 2.0;
    double leftLeg = oneRun ? rightmost[1] - quarter : (rightmost[0] + rightmost[1]) / 2.0;
    add(landmarks, leftType, leftLeg, y, cut);
    add(landmarks, rightType, rightLeg, y, cut);
  }

  /** The foreground run in row y that holds column cx, else the nearest one; null for an empty row. */
  private int[] run(int y, double cx) {
    int[] best = null;
    double bestDistance = Double.MAX_VALUE;
    int x = 0;
    while (x < w) {
      if (!fg[y * w + x]) { x++; continue; }
      int s = x;
      while (x < w && fg[y * w + x]) x++;
      double d = cx < s ? s - cx : cx > x - 1 ? cx - (x - 1) : 0;
      if (d < bestDistance) { bestDistance = d; best = new int[] {s, x - 1}; }
    }
    return best;
  }

  private void add(List<PoseLandmark> landmarks, int type, double x, int y, float cut) {
    int column = (int) Math.max(0, Math.min(w - 1, Math.round(x)));
    // The likelihood is a fixed 0.95 on the figure or 0.6 off it, times 0.4 when the figure
    // touches the top or bottom edge, not a model estimate.
    float likelihood = (fg[y * w + column] ? 0.95f : 0.6f) * cut;
    landmarks.add(new PoseLandmark(type, new PointF((float) x, y), likelihood));
  }

  @Override
  public void close() {
    segmenter.close();
  }
}
