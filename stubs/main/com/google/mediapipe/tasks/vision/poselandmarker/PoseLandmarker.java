// Stand-in for MediaPipe's PoseLandmarker (com.google.mediapipe:tasks-vision), not the real library.
// It separates the figure from a plain background by its colour difference from the image border, and
// places the 33 pose landmarks from the shape of that silhouette.
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;
import android.graphics.Bitmap;
import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.ByteBufferImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Landmark;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class PoseLandmarker implements Closeable {
    private static final int MAX_GRID = 1024;
    /** Landmark heights as fractions of the figure's height from the head top (index order 0..32). */
    private static final double[] Y = {
        0.065, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.06, 0.06, 0.085, 0.085,
        -1, -1, 0.38, 0.38, 0.485, 0.485, 0.53, 0.53, 0.535, 0.535, 0.515, 0.515,
        0.47, 0.47, 0.715, 0.715, 0.94, 0.94, 0.965, 0.965, 0.985, 0.985,
    };
    /** Head landmarks' offsets from the head centre as fractions of head width (person's left is +). */
    private static final double[] HEAD_X = {0, 0.1, 0.18, 0.25, -0.1, -0.18, -0.25, 0.45, -0.45, 0.12, -0.12};

    private final PoseLandmarkerOptions options;
    private boolean closed;

    private PoseLandmarker(PoseLandmarkerOptions options) {
        this.options = options;
    }

    public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
        String asset = options.baseOptions.modelAssetPath();
        // The asset is only opened to confirm that it exists and is never read, whereas the
        // library loads the model from it.
        try (InputStream ignored = context.getAssets().open(asset)) {
            return new PoseLandmarker(options);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to open model asset " + asset, e);
        }
    }

    public PoseLandmarkerResult detect(MPImage image) {
        if (closed) throw new IllegalStateException("PoseLandmarker is closed");
        Bitmap bitmap = BitmapExtractor.extract(image);
        // The image is sampled on a grid of at most 1024 cells a side, so the mask built below is
        // w by h cells, smaller than a large input (a 3000-pixel side gives step 3 and 1000
        // cells), while the library's mask matches the input size.
        int step = Math.max(1, (Math.max(bitmap.getWidth(), bitmap.getHeight()) + MAX_GRID - 1) / MAX_GRID);
        int w = bitmap.getWidth() / step;
        int h = bitmap.getHeight() / step;
        float[] mask = figureMask(bitmap, step, w, h);
        Optional<List<MPImage>> masks = Optional.empty();
        if (options.outputSegmentationMasks) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
            buffer.asFloatBuffer().put(mask);
            masks = Optional.of(Collections.singletonList(
                new ByteBufferImageBuilder(buffer, w, h, MPImage.IMAGE_FORMAT_VEC32F1).build()));
        }
        List<List<NormalizedLandmark>> poses = new ArrayList<>();
        List<List<Landmark>> worldPoses = new ArrayList<>();
        // At most one pose is added, and none when the figure is missing, under 20 rows tall or
        // below minPoseDetectionConfidence; the library can return several poses, up to the
        // configured count.
        placeLandmarks(mask, w, h, poses, worldPoses);
        return new PoseLandmarkerResult(poses, worldPoses, masks);
    }

    @Override
    public void close() {
        closed = true;
    }

    /** 0..1 figure confidence per pixel from the colour distance to the median border colour; only the largest region stays. */
    private static float[] figureMask(Bitmap bitmap, int step, int w, int h) {
        int[] rgb = new int[w * h];
        int[] row = new int[bitmap.getWidth()];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y * step, bitmap.getWidth(), 1);
            for (int x = 0; x < w; x++) rgb[y * w + x] = row[x * step];
        }
        int borderCount = 2 * w + 2 * h;
        int[][] channels = new int[3][borderCount];
        int n = 0;
        for (int i = 0; i < w; i++) n = addBorder(channels, n, rgb[i], rgb[(h - 1) * w + i]);
        for (int i = 0; i < h; i++) n = addBorder(channels, n, rgb[i * w], rgb[i * w + w - 1]);
        int[] background = new int[3];
        for (int c = 0; c < 3; c++) {
            Arrays.sort(channels[c]);
            background[c] = channels[c][borderCount / 2];
        }
        float[] confidence = new float[w * h];
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            int distance = Math.abs(((p >> 16) & 0xFF) - background[0]) + Math.abs(((p >> 8) & 0xFF) - background[1])
                + Math.abs((p & 0xFF) - background[2]);
            confidence[i] = Math.max(0f, Math.min(1f, (distance - 40f) / 60f));
        }
        // Keep the largest 8-connected region at or above 0.5.
        int[] label = new int[w * h];
        int[] queue = new int[w * h];
        int best = 0;
        int bestSize = 0;
        int next = 0;
        for (int start = 0; start < label.length; start++) {
            if (label[start] != 0 || confidence[start] < 0.5f) continue;
            next++;
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            label[start] = next;
            while (head < tail) {
                int i = queue[head++];
                int x = i % w;
                int y = i / w;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                        int j = ny * w + nx;
                        if (label[j] == 0 && confidence[j] >= 0.5f) {
                            label[j] = next;
                            queue[tail++] = j;
                        }
                    }
                }
            }
            if (tail > bestSize) {
                bestSize = tail;
                best = next;
            }
        }
        for (int i = 0; i < confidence.length; i++) {
            if (label[i] != best && confidence[i] >= 0.5f) confidence[i] = 0f;
        }
        return confidence;
    }

    private static int addBorder(int[][] channels, int n, int first, int second) {
        for (int p : new int[] {first, second}) {
            channels[0][n] = (p >> 16) & 0xFF;
            channels[1][n] = (p >> 8) & 0xFF;
            channels[2][n] = p & 0xFF;
            n++;
        }
        return n;
    }

    private void placeLandmarks(float[] mask, int w, int h, List<List<NormalizedLandmark>> poses, List<List<Landmark>> worldPoses) {
        int area = 0;
        int top = -1;
        int bottom = -1;
        double sumX = 0;
        for (int i = 0; i < mask.length; i++) {
            if (mask[i] < 0.5f) continue;
            area++;
            sumX += i % w;
            if (top < 0) top = i / w;
            bottom = i / w;
        }
        // How much figure was found: a region of 3% of the frame or more counts fully.
        double found = Math.min(1.0, area / (0.03 * w * h));
        if (area == 0 || bottom - top < 20 || found < options.minPoseDetectionConfidence) return;
        double centerX = sumX / area;
        int visible = bottom - top + 1;
        // Shoulders: the first upper-half row whose torso run reaches 85% of the widest upper run.
        int widest = 0;
        for (int y = top; y <= top + visible / 2; y++) widest = Math.max(widest, runWidth(mask, w, y, centerX));
        int shoulderRow = top;
        while (shoulderRow < top + visible / 2 && runWidth(mask, w, shoulderRow, centerX) < 0.85 * widest) shoulderRow++;
        double shoulderY = shoulderRow + 0.15 * (shoulderRow - top);
        // Figure height from its extent, or from the head-to-shoulder span when the feet run off the frame.
        double height = bottom >= h - 2 ? Math.max(20.0, (shoulderY - top) / 0.185) : visible;
        int[] shoulderRun = run(mask, w, (int) shoulderY, centerX);
        boolean profile = shoulderRun[1] - shoulderRun[0] + 1 < 0.2 * height;
        double[] xs = new double[33];
        double[] ys = new double[33];
        int[] headRun = run(mask, w, (int) (top + 0.065 * height), centerX);
        for (int i = 0; i <= 10; i++) {
            xs[i] = (headRun[0] + headRun[1]) / 2.0 + HEAD_X[i] * (headRun[1] - headRun[0] + 1);
            ys[i] = top + Y[i] * height;
        }
        pair(xs, ys, 11, shoulderRun, profile ? 0.1 : 0.7, shoulderY);
        double hipY = top + Y[23] * height;
        pair(xs, ys, 23, run(mask, w, (int) Math.min(hipY, h - 1), centerX), profile ? 0.1 : 0.5, hipY);
        for (int i = 13; i <= 22; i += 2) {
            double y = top + Y[i] * height;
            int[] extent = extent(mask, w, h, y);
            if (extent == null) {
                extent = new int[] {(int) xs[24], (int) xs[23]};
            }
            double inset = profile ? 0.45 * (extent[1] - extent[0]) : 0.02 * height;
            xs[i] = extent[1] - inset;
            xs[i + 1] = extent[0] + inset;
            ys[i] = y;
            ys[i + 1] = y;
        }
        for (int i = 25; i <= 31; i += 2) {
            double y = top + Y[i] * height;
            int[] legs = legs(mask, w, h, y);
            if (legs == null) legs = new int[] {(int) xs[23], (int) xs[23], (int) xs[24], (int) xs[24]};
            pair(xs, ys, i, new int[] {(legs[2] + legs[3]) / 2, (legs[0] + legs[1]) / 2}, profile ? 0.1 : 1.0, y);
        }
        List<NormalizedLandmark> pose = new ArrayList<>();
        List<Landmark> world = new ArrayList<>();
        double hipMidX = (xs[23] + xs[24]) / 2.0;
        // World landmarks are scaled by assuming a 1.7 m figure height rather than estimated by a
        // model; the origin is the hip midpoint in x and the hip row in y.
        double metersPerPixel = 1.7 / height;
        for (int i = 0; i < 33; i++) {
            boolean inFrame = xs[i] >= 0 && xs[i] < w && ys[i] >= 0 && ys[i] < h;
            boolean onFigure = inFrame && mask[(int) ys[i] * w + (int) xs[i]] >= 0.5f;
            // Visibility and presence are fixed fractions scaled by how much figure was found, not
            // model scores: with found at 1, a landmark on the figure gets visibility 0.97.
            Optional<Float> visibility = Optional.of((float) (found * (onFigure ? 0.97 : inFrame ? 0.85 : 0.05)));
            Optional<Float> presence = Optional.of((float) (found * (inFrame ? 0.99 : 0.1)));
            // z is always 0 here, whereas the library estimates a depth for each landmark.
            pose.add(NormalizedLandmark.create((float) ((xs[i] + 0.5) / w), (float) ((ys[i] + 0.5) / h), 0f, visibility, presence));
            world.add(Landmark.create((float) ((xs[i] - hipMidX) * metersPerPixel), (float) ((ys[i] - hipY) * metersPerPixel), 0f,
                visibility, presence));
        }
        poses.add(pose);
        worldPoses.add(world);
    }

    /** Places a left/right pair (person's left at the larger x) inside a run, `spread` of its width apart. */
    private static void pair(double[] xs, double[] ys, int left, int[] run, double spread, double y) {
        double mid = (run[0] + run[1]) / 2.0;
        double half = spread * (run[1] - run[0]) / 2.0;
        xs[left] = mid + half;
        xs[left + 1] = mid - half;
        ys[left] = y;
        ys[left + 1] = y;
    }

    private static int runWidth(float[] mask, int w, int y, double centerX) {
        int[] run = run(mask, w, y, centerX);
        return run[1] - run[0] + 1;
    }

    /** The figure run in row y containing, or nearest to, centerX; a zero-width run at centerX when the row is empty. */
    private static int[] run(float[] mask, int w, int y, double centerX) {
        int h = mask.length / w;
        int cx = (int) Math.max(0, Math.min(w - 1, centerX));
        if (y < 0 || y >= h) return new int[] {cx, cx - 1};
        int found = -1;
        for (int d = 0; d < w && found < 0; d++) {
            if (cx - d >= 0 && mask[y * w + cx - d] >= 0.5f) found = cx - d;
            else if (cx + d < w && mask[y * w + cx + d] >= 0.5f) found = cx + d;
        }
        if (found < 0) return new int[] {cx, cx - 1};
        int a = found;
        int b = found;
        while (a > 0 && mask[y * w + a - 1] >= 0.5f) a--;
        while (b < w - 1 && mask[y * w + b + 1] >= 0.5f) b++;
        return new int[] {a, b};
    }

    /** Leftmost and rightmost figure columns in row y, or null when the row is outside the frame or empty. */
    private static int[] extent(float[] mask, int w, int h, double y) {
        int row = (int) y;
        if (row < 0 || row >= h) return null;
        int a = -1;
        int b = -1;
        for (int x = 0; x < w; x++) {
            if (mask[row * w + x] >= 0.5f) {
                if (a < 0) a = x;
                b = x;
            }
        }
        return a < 0 ? null : new int[] {a, b};
    }

    /** The two widest runs of row y, ordered by x (one run is split in half), or null when there are none. */
    private static int[] legs(float[] mask, int w, int h, double y) {
        int row = (int) y;
        if (row < 0 || row >= h) return null;
        List<int[]> runs = new ArrayList<>();
        for (int x = 0; x < w; x++) {
            if (mask[row * w + x] < 0.5f) continue;
            int a = x;
            while (x + 1 < w && mask[row * w + x + 1] >= 0.5f) x++;
            runs.add(new int[] {a, x});
        }
        if (runs.isEmpty()) return null;
        runs.sort((p, q) -> (q[1] - q[0]) - (p[1] - p[0]));
        if (runs.size() == 1) {
            int[] r = runs.get(0);
            int mid = (r[0] + r[1]) / 2;
            return new int[] {mid + 1, r[1], r[0], mid};
        }
        int[] first = runs.get(0);
        int[] second = runs.get(1);
        return first[0] > second[0]
            ? new int[] {first[0], first[1], second[0], second[1]}
            : new int[] {second[0], second[1], first[0], first[1]};
    }

    public static final class PoseLandmarkerOptions {
        final BaseOptions baseOptions;
        final boolean outputSegmentationMasks;
        final float minPoseDetectionConfidence;

        private PoseLandmarkerOptions(Builder builder) {
            baseOptions = builder.baseOptions;
            outputSegmentationMasks = builder.outputSegmentationMasks;
            minPoseDetectionConfidence = builder.minPoseDetectionConfidence;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private boolean outputSegmentationMasks;
            private float minPoseDetectionConfidence = 0.5f;

            public Builder setBaseOptions(BaseOptions value) {
                baseOptions = value;
                return this;
            }

            /** Only IMAGE exists in this stand-in. */
            public Builder setRunningMode(RunningMode value) {
                return this;
            }

            /** At most one figure is found, so any count of one or more behaves alike. */
            public Builder setNumPoses(Integer value) {
                return this;
            }

            public Builder setMinPoseDetectionConfidence(Float value) {
                minPoseDetectionConfidence = value;
                return this;
            }

            /** Presence and detection use the same figure measure here. */
            public Builder setMinPosePresenceConfidence(Float value) {
                return this;
            }

            /** Tracking does not apply in IMAGE mode. */
            public Builder setMinTrackingConfidence(Float value) {
                return this;
            }

            public Builder setOutputSegmentationMasks(Boolean value) {
                outputSegmentationMasks = value;
                return this;
            }

            public PoseLandmarkerOptions build() {
                if (baseOptions == null) throw new IllegalArgumentException("BaseOptions are required");
                return new PoseLandmarkerOptions(this);
            }
        }
    }
}
