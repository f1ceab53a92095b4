/*
 * Provides two shared results, DISABLED and ENABLED, both created in the static block with a null
 * error, plus a constructor for results that carry a throwable.
 */
package unnamed;

public final class FlagResult {
    public static FlagResult DISABLED;
    public static FlagResult ENABLED;
    /**
     * Null for both shared instances, and otherwise whatever throwable the constructor received.
     */
    public final Throwable error;

    static {
        if (false) {
            DISABLED = null;
            ENABLED = null;
        } else {
            DISABLED = new FlagResult(false, null);
            ENABLED = new FlagResult(true, null);
        }
    }

    public FlagResult(boolean enabled, Throwable error) {
        this.error = error;
    }
}
