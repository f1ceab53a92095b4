/*
 * Computes a value from a captured list each time it is invoked, with kind choosing how. Kinds 0
 * and 1 ask a carousel state helper for an int and box it as Integer. Kind 2 returns the list
 * itself. Kind 3, and any other kind, call one of two serializer cache helpers.
 */
package unnamed;

import androidx.compose.material3.carousel.CarouselPagerState;
import androidx.compose.material3.carousel.CarouselState;

import java.util.List;

import kotlin.jvm.functions.Function0;

import kotlinx.serialization.SerializersCacheKt;

public final class ListSizeSupplier implements Function0 {
    public final int kind;
    public final List chunks;

    /**
     * The list comes first and the kind second, which is the reverse of the field order.
     */
    public ListSizeSupplier(List list, int i) {
        this.kind = i;
        this.chunks = list;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Integer.valueOf(CarouselPagerState.f(this.chunks));
            case 1:
                return Integer.valueOf(CarouselState.b(this.chunks));
            case 2:
                return this.chunks;
            case 3:
                return SerializersCacheKt.d(this.chunks);
            // Any kind other than 0 to 3, including a negative one, lands here.
            default:
                return SerializersCacheKt.b(this.chunks);
        }
    }
}
