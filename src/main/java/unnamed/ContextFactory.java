/*
 * Defers building an object from a Context until invoke is called. Kind 0 yields a new
 * ContextResource on each call, and any other kind returns whatever ContextServices.create gives
 * for that context.
 */
package unnamed;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class ContextFactory implements Function0 {

    public final int kind;
    public final Context context;

    public ContextFactory(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        int i = kind;
        Context context = this.context;
        switch (i) {
            case 0:
                return new ContextResource(context);
            default:
                return ContextServices.create(context);
        }
    }
}
