package unnamed;

/**
 * Only forwards the initial capacity; every behavior comes from SizedBuffer.
 */
public final class FixedSizeBuffer extends SizedBuffer {
    public FixedSizeBuffer(int initialCapacity) {
        super(initialCapacity);
    }
}
