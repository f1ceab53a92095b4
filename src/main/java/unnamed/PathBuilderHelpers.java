/*
 * Static shortcuts that append fixed runs of Compose PathBuilder commands, plus small integer
 * helpers and an ascending id table. The start methods create a new builder, move to an absolute
 * point, add steps and return the builder. The other void methods add steps to a builder passed
 * in. Methods returning a List close the current subpath and return the builder's nodes, so the
 * calls fit together as one start call, any appends and a final node-returning call. Relative
 * commands add to the current pen position, while absolute ones set a coordinate.
 */
package unnamed;

import androidx.compose.ui.graphics.vector.PathBuilder;

import java.util.List;

public abstract class PathBuilderHelpers {
    // Zero is not a valid value for the checked helpers below.
    public static boolean equalsChecked(int left, int right) {
        if (left == 0) {
            throw null;
        }
        return left == right;
    }

    /**
     * Both sides are checked: subtractChecked(5, 2) is 3, either argument being zero throws
     * NullPointerException, and overflow wraps as in plain int arithmetic.
     */
    public static int subtractChecked(int left, int right) {
        if (left == 0 || right == 0) {
            throw null;
        }
        return left - right;
    }

    /**
     * Returns the builder rather than a String so callers can keep appending; a null a throws
     * NullPointerException, while a null b or c is appended as "null".
     */
    public static StringBuilder concatThree(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    /**
     * Relative x steps alternate with absolute y values: from (2, 3) with arguments 4, 10, -1, 2
     * the pen visits (6, 3), (6, 10) and (5, 10), and ends at (5, 12).
     */
    public static void appendMixedSteps2(PathBuilder pb, float a, float b, float c, float d) {
        pb.horizontalLineToRelative(a);
        pb.verticalLineTo(b);
        pb.horizontalLineToRelative(c);
        pb.verticalLineToRelative(d);
    }

    /**
     * copyIdPrefix(3) gives {1, 2, 3} and 0 gives an empty array. An n above 18 makes arraycopy
     * throw IndexOutOfBoundsException, and a negative n fails earlier with
     * NegativeArraySizeException.
     */
    public static int[] copyIdPrefix(int n) {
        int[] a = new int[n];
        System.arraycopy(PathBuilderHelpers.ASCENDING_IDS, 0, a, 0, n);
        return a;
    }

    /**
     * Closing before moveTo ends the current subpath, so the horizontal step begins a new one at
     * (m, l).
     */
    public static void closeAndMoveHorizontal(PathBuilder pb, float m, float l, float hr) {
        pb.close();
        pb.moveTo(m, l);
        pb.horizontalLineToRelative(hr);
    }

    /**
     * The relative move is measured from (m, l): starting at (1, 1) with offsets (2, 3) leaves the
     * pen at (3, 4) with nothing drawn.
     */
    public static PathBuilder startPathWithRelativeMove(float m, float l, float mr, float mt) {
        PathBuilder pb = new PathBuilder();
        pb.moveTo(m, l);
        pb.moveToRelative(mr, mt);
        return pb;
    }

    /**
     * getNodes returns every node added to this builder so far, not only the two lines added here.
     */
    public static List closedLineNodes(PathBuilder pb, float l1, float c1, float l2, float c2) {
        pb.lineTo(l1, c1);
        pb.lineTo(l2, c2);
        pb.close();
        return pb.getNodes();
    }

    public static void appendHvStepsAbsolute(PathBuilder pb, float hr, float vr, float h2r, float v2r) {
        pb.horizontalLineTo(hr);
        pb.verticalLineTo(vr);
        pb.horizontalLineTo(h2r);
        pb.verticalLineTo(v2r);
    }

    public static void appendHvhSteps(PathBuilder pb, float a, float b, float c) {
        pb.horizontalLineToRelative(a);
        pb.verticalLineTo(b);
        pb.horizontalLineToRelative(c);
    }

    /**
     * Holds 1 through 18 in order, and its 18 entries bound the n that copyIdPrefix accepts.
     */
    public static final int[] ASCENDING_IDS = {
        0x1,  0x2,  0x3,  0x4,  0x5,  0x6,
        0x7,  0x8,  0x9,  0xa,  0xb,  0xc,
        0xd,  0xe,  0xf,  0x10, 0x11, 0x12
    };

    public static void appendRelHvhvSteps(PathBuilder pb, float a, float b, float c, float d) {
        pb.horizontalLineToRelative(a);
        pb.verticalLineTo(b);
        pb.horizontalLineToRelative(c);
        pb.verticalLineTo(d);
    }

    public static void closeAndRestartVertical(PathBuilder pb, float h, float m2, float m2b, float vr) {
        pb.horizontalLineTo(h);
        pb.close();
        pb.moveTo(m2, m2b);
        pb.verticalLineTo(vr);
    }

    /**
     * vrr moves x and hrr moves y, both relative to the point reached by the absolute vertical
     * line.
     */
    public static PathBuilder startPathVertical(float mx, float my, float vr, float vrr, float hrr) {
        PathBuilder pb = new PathBuilder();
        pb.moveTo(mx, my);
        pb.verticalLineTo(vr);
        pb.horizontalLineToRelative(vrr);
        pb.verticalLineToRelative(hrr);
        return pb;
    }

    public static PathBuilder startPathVerticalLine(float mx, float my, float v, float lx, float ly) {
        PathBuilder pb = new PathBuilder();
        pb.moveTo(mx, my);
        pb.verticalLineTo(v);
        pb.lineTo(lx, ly);
        return pb;
    }

    /**
     * Maps 1 to 0 and 5 to 4; zero throws NullPointerException, and negative values still give n -
     * 1.
     */
    public static int zeroBasedIndex(int n) {
        if (n == 0) {
            throw null;
        }
        return n - 1;
    }

    public static PathBuilder startLinePath(float mx, float my, float lx, float ly) {
        PathBuilder pb = new PathBuilder();
        pb.moveTo(mx, my);
        pb.lineTo(lx, ly);
        return pb;
    }

    public static PathBuilder startPathHorizontal(float mx, float my, float hr) {
        PathBuilder pb = new PathBuilder();
        pb.moveTo(mx, my);
        pb.horizontalLineToRelative(hr);
        return pb;
    }

    /**
     * All four steps are relative, so with 3, 2, -3, -2 the pen is back at its starting point
     * before close.
     */
    public static List closeRelativeRectNodes(PathBuilder pb, float hr, float vr, float hrr, float nr) {
        pb.horizontalLineToRelative(hr);
        pb.verticalLineToRelative(vr);
        pb.horizontalLineToRelative(hrr);
        pb.verticalLineToRelative(nr);
        pb.close();
        return pb.getNodes();
    }

    public static void appendRelativeSteps(PathBuilder pb, float h, float v, float h2, float v2) {
        pb.horizontalLineToRelative(h);
        pb.verticalLineToRelative(v);
        pb.horizontalLineToRelative(h2);
        pb.verticalLineToRelative(v2);
    }

    public static void appendVerticalFirstSteps(PathBuilder pb, float v, float h, float v2, float h2) {
        pb.verticalLineToRelative(v);
        pb.horizontalLineTo(h);
        pb.verticalLineToRelative(v2);
        pb.horizontalLineToRelative(h2);
    }

    public static void appendLineVerticalHorizontal(PathBuilder pb, float lx, float ly, float vr, float hrr) {
        pb.lineTo(lx, ly);
        pb.verticalLineToRelative(vr);
        pb.horizontalLineToRelative(hrr);
    }

    public static PathBuilder startPathVerticalRelative(float mx, float my, float vrr) {
        PathBuilder pb = new PathBuilder();
        pb.moveTo(mx, my);
        pb.verticalLineToRelative(vrr);
        return pb;
    }

    public static void appendHvHSteps(PathBuilder pb, float h, float v, float h2) {
        pb.horizontalLineTo(h);
        pb.verticalLineToRelative(v);
        pb.horizontalLineToRelative(h2);
    }

    public static void appendClosedMoveAndSteps(PathBuilder pb, float mx, float m2, float vr, float hr) {
        pb.close();
        pb.moveTo(mx, m2);
        pb.verticalLineToRelative(vr);
        pb.horizontalLineTo(hr);
    }

    public static List closeHorizontalNodes(PathBuilder pb, float h) {
        pb.horizontalLineToRelative(h);
        pb.close();
        return pb.getNodes();
    }

    /**
     * v is added to x, h sets y, v2 sets x and h2 is added to y: from (0, 0) with 2, 5, 7, 1 the
     * pen ends at (7, 6).
     */
    public static void appendMixedSteps(PathBuilder pb, float v, float h, float v2, float h2) {
        pb.horizontalLineToRelative(v);
        pb.verticalLineTo(h);
        pb.horizontalLineTo(v2);
        pb.verticalLineToRelative(h2);
    }

    public static void appendAlternatingSteps(PathBuilder pb, float h, float v, float h2, float v2) {
        pb.horizontalLineTo(h);
        pb.verticalLineToRelative(v);
        pb.horizontalLineTo(h2);
        pb.verticalLineToRelative(v2);
    }

    public static void appendRelativeStepsEndAbs(PathBuilder pb, float hr, float vr, float hrr, float v2r) {
        pb.horizontalLineToRelative(hr);
        pb.verticalLineToRelative(vr);
        pb.horizontalLineToRelative(hrr);
        pb.verticalLineTo(v2r);
    }

    public static void appendRelativeStepsThirdAbs(PathBuilder pb, float hr, float vr, float h2, float v2r) {
        pb.horizontalLineToRelative(hr);
        pb.verticalLineToRelative(vr);
        pb.horizontalLineTo(h2);
        pb.verticalLineToRelative(v2r);
    }

    public static void appendAbsHvSteps(PathBuilder pb, float h, float v, float h2, float v2) {
        pb.horizontalLineTo(h);
        pb.verticalLineToRelative(v);
        pb.horizontalLineToRelative(h2);
        pb.verticalLineTo(v2);
    }

    public static List closeLineNodes(PathBuilder pb, float l1, float c1, float l2, float c2) {
        pb.verticalLineToRelative(l1);
        pb.horizontalLineToRelative(c1);
        pb.lineTo(l2, c2);
        pb.close();
        return pb.getNodes();
    }

    /**
     * Closes after four relative steps but returns nothing, leaving the builder ready for a
     * following moveTo.
     */
    public static void appendClosedRelativeSteps(PathBuilder pb, float v, float h, float v2, float h2) {
        pb.verticalLineToRelative(v);
        pb.horizontalLineToRelative(h);
        pb.verticalLineToRelative(v2);
        pb.horizontalLineToRelative(h2);
        pb.close();
    }
}
