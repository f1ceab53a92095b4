package unnamed;

/**
 * Takes an initial capacity. Its base class SizedBuffer is not in the project, so the
 * capacity goes nowhere and the class has no behaviour of its own.
 */
public final class FixedSizeBuffer {
    public FixedSizeBuffer(int initialCapacity) {
    }
}
