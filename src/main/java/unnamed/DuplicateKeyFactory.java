/*
 * Holds a key and two clashing values, and builds (but does not throw) the error that describes
 * them.
 */
package unnamed;

public final class DuplicateKeyFactory {
    public final Object firstValue;
    public final Object key;
    public final Object secondValue;

    public DuplicateKeyFactory(Object key, Object firstValue, Object secondValue) {
        this.key = key;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    public final IllegalArgumentException duplicateKeyError() {
        // For key k with values 1 and 2, the message ends "k=1 and k=2".
        return new IllegalArgumentException("Multiple entries with same key: " + this.key + "=" + this.firstValue + " and " + this.key + "=" + this.secondValue);
    }
}
