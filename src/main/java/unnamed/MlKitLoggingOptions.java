/*
 * Holds no fields, so any two instances are equal. hashCode returns one constant to stay
 * consistent with that equality, and toString always returns the same fixed text.
 */
package unnamed;

public final class MlKitLoggingOptions {
    @Override
    public final boolean equals(java.lang.Object other) {
        java.lang.Object obj = this;
        boolean result = true;
        if (obj == other) {
            return result;
        }
        if (other instanceof MlKitLoggingOptions) {
        } else {
            result = false;
        }
        return result;
    }
    @Override
    public final int hashCode() {
        return 1269983555;
    }
    @Override
    public final java.lang.String toString() {
        return "MLKitLoggingOptions{libraryName=vision-common, enableFirelog=true, firelogEventType=1}";
    }
}
