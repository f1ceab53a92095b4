/*
 * Packs two floats and a target object into a Function1 whose invoke forwards them, together with
 * the call's argument, to one of three functions picked by kind. Kinds 0 and 1 pass a carousel
 * Arrangement and a KeylineListScope to KeylinesKt.a or KeylinesKt.b. The Placeable constructor
 * fixes kind 2, which hands the Placeable and the PlacementScope to StyleInnerNode.a.
 */
package unnamed;

import androidx.compose.foundation.style.StyleInnerNode;
import androidx.compose.material3.carousel.Arrangement;
import androidx.compose.material3.carousel.KeylineListScope;
import androidx.compose.material3.carousel.KeylinesKt;
import androidx.compose.ui.layout.Placeable;

import kotlin.jvm.functions.Function1;

public final class KeylinesFunction implements Function1 {

    public final int kind;
    public final float first;
    public final Object target;
    public final float second;

    public KeylinesFunction(float f, Arrangement arrangement, float f2, int i) {
        this.kind = i;
        this.first = f;
        this.target = arrangement;
        this.second = f2;
    }

    public KeylinesFunction(Placeable placeable, float f, float f2) {
        this.kind = 2;
        this.target = placeable;
        this.first = f;
        this.second = f2;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        float f = this.second;
        float f2 = this.first;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                // All three calls receive first, then the target, then second, matching the order
                // of the first constructor's parameters.
                return KeylinesKt.a(f2, (Arrangement) obj2, f, (KeylineListScope) obj);
            case 1:
                return KeylinesKt.b(f2, (Arrangement) obj2, f, (KeylineListScope) obj);
            default:
                return StyleInnerNode.a((Placeable) obj2, f2, f, (Placeable.PlacementScope) obj);
        }
    }
}
