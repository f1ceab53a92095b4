/*
 * Holds a count that its only constructor sets to zero.
 */
package unnamed;

public final class ViewHolderDispatcher {
    public final int count;

    public ViewHolderDispatcher() {
        this.count = 0;
    }
}
