/*
 * Stores a list of objects in an array where only the first count slots are in use, so elements
 * may be longer than the list. Every change first calls ensureMutable and then bumps modCount.
 * Reads, replacements and removals check the index against count, while insertion also accepts
 * count itself so it can append.
 */
package unnamed;

import java.util.Arrays;
import java.util.RandomAccess;

public final class ObjectArrayList extends ProtoListBase implements RandomAccess {
    /**
     * A shared empty list with a zero-length array, built with the flag false, whereas copies made
     * by copyWithCapacity pass true.
     */
    public static final ObjectArrayList EMPTY;
    public Object[] elements;
    public int count;

    public ObjectArrayList(Object[] elements, int size, boolean z) {
        super(z);
        this.elements = elements;
        this.count = size;
    }

    static {
        ObjectArrayList objectArrayList = new ObjectArrayList(new Object[0], 0, false);
        EMPTY = objectArrayList;
    }

    public final void checkIndex(int i) {
        // Valid indexes run from 0 to count minus one, so with count 3 an index of 3 fails with a
        // message built from the index and the size.
        if (i >= 0 && i < this.count) {
            return;
        }
        Errors.indexOutOfBounds(ComposePathUtils.concatIntsAndStrings(i, this.count, "Index:", ", Size:"));
    }

    @Override
    public final void add(int i, Object obj) {

        ensureMutable();
        int i2 = this.count;
        if (i >= 0 && i <= i2) {
            Object[] objArr = this.elements;
            // With spare room the tail shifts right by one in place. Otherwise a new array sized
            // by DoubleFieldAppender.grow receives the elements before and after i, leaving a gap
            // at i.
            if (i2 < objArr.length) {
                System.arraycopy(objArr, i, objArr, i + 1, i2 - i);
            } else {
                Object[] objArr2 = new Object[DoubleFieldAppender.grow(i2, 3, 2, 1)];
                System.arraycopy(objArr, 0, objArr2, 0, i);
                System.arraycopy(this.elements, i, objArr2, i + 1, this.count - i);
                this.elements = objArr2;
            }
            this.elements[i] = obj;
            this.count++;
            modCount++;
            return;
        }
        Errors.indexOutOfBounds(ComposePathUtils.concatIntsAndStrings(i, this.count, "Index:", ", Size:"));
    }

    @Override
    public final ProtoList copyWithCapacity(int i) {
        // The new capacity must fit every current element; a smaller one goes to
        // ArgumentChecks.fail and null is returned.
        if (i >= this.count) {
            return new ObjectArrayList(Arrays.copyOf(this.elements, i), this.count, true);
        }
        ArgumentChecks.fail();
        return null;
    }

    @Override
    public final Object get(int i) {
        checkIndex(i);
        return this.elements[i];
    }

    @Override
    public final Object remove(int i) {

        ensureMutable();
        checkIndex(i);
        Object[] objArr = this.elements;
        Object obj = objArr[i];
        int i2 = this.count;
        // Removing the last element needs no shift; in any other case the later elements move one
        // slot left.
        if (i < i2 - 1) {
            System.arraycopy(objArr, i + 1, objArr, i, (i2 - i) - 1);
        }
        this.count--;
        modCount++;
        return obj;
    }

    @Override
    public final Object set(int i, Object obj) {

        ensureMutable();
        checkIndex(i);
        Object[] objArr = this.elements;
        Object obj2 = objArr[i];
        objArr[i] = obj;
        modCount++;
        return obj2;
    }

    @Override
    public final int size() {
        return this.count;
    }

    @Override
    public final boolean add(Object obj) {
        ensureMutable();
        int i = this.count;
        Object[] objArr = this.elements;
        if (i == objArr.length) {
            // Grows by half plus one, so a full array of 4 becomes 7 and a zero-length one becomes
            // 1.
            this.elements = Arrays.copyOf(objArr, (i * 3) / 2 + 1);
        }
        Object[] objArr2 = this.elements;
        int i2 = this.count;
        this.count = i2 + 1;
        objArr2[i2] = obj;
        modCount++;
        return true;
    }
}
