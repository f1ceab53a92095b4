/*
 * Orders Size values by pixel area, ascending or in reverse depending on the flag given at
 * construction.
 */
package unnamed;

import android.util.Size;

import java.util.Comparator;

public final class SizeAreaComparator implements Comparator {
    public final boolean descending;

    public SizeAreaComparator(boolean descending) {
        this.descending = descending;
    }

    @Override
    public final int compare(Object left, Object right) {
        Size size = (Size) left;
        Size size2 = (Size) right;
        // Multiplying as long keeps large areas from overflowing: 50000 × 50000 is 2,500,000,000,
        // which is beyond the int range. Because signum is only -1, 0 or 1, negating it is always
        // exact.
        int signum = Long.signum((((long) size.getWidth()) * ((long) size.getHeight())) - (((long) size2.getWidth()) * ((long) size2.getHeight())));
        if (this.descending) {
            return signum * -1;
        }
        return signum;
    }
}
