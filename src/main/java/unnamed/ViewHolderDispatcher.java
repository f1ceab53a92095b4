package unnamed;

public final class ViewHolderDispatcher {
    public final int count;

    public ViewHolderDispatcher() {
        this.count = 0;
    }

    private final void dispatchEvent(DispatchTarget dispatchTarget, Object obj, DispatchContext dispatchContext) {
    }
}
