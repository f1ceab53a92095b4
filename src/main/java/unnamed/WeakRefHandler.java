package unnamed;

import java.lang.ref.WeakReference;

public final class WeakRefHandler extends CallbackBase {
    public final WeakReference ref;

    public WeakRefHandler(CallbackOwner owner) {
        this.ref = new WeakReference(owner);
    }
}
