/*
 * Value type wrapping an int code, equal to another when the codes match; toString always reports
 * cause=null.
 */
package unnamed;

public final class StateError {
    public final int code;

    public StateError(int i) {
        this.code = i;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof StateError) {
            StateError stateError = (StateError) obj;
            if (this.code == stateError.code) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Example: code 0 gives 1000003 * 1000003, which exceeds int range and wraps around.
        return (this.code ^ 1000003) * 1000003;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StateError{code=");
        sb.append(this.code);
        sb.append(", cause=null}");
        return sb.toString();
    }
}
