/*
 * Packages the arguments of one of three composable calls as a Function2 of composer and int. Each
 * constructor stores its arguments in the shared fields and fixes switchId. invoke casts the
 * fields back to the types that constructor took. It then passes them, with flags and the incoming
 * int, to IconButtonKt.q, ScreensKt.ProfileSection or SliderKt.d. Field names do not describe
 * their contents in every branch, so follow each constructor's assignments when changing a field.
 */
package unnamed;

import androidx.compose.material3.IconButtonKt;
import androidx.compose.material3.SliderKt;

import com.melrotor.android.ui.screens.ScreensKt;

public final class ComposeLambdaWrapper implements kotlin.jvm.functions.Function2 {
    /**
     * Set to 0 by the IconButtonKt.q constructor, 1 by the ProfileSection one and 2 by the
     * SliderKt.d one; invoke sends any value besides 0 and 1 to the slider branch.
     */
    public final int switchId;
    /**
     * Holds a Function0, a Profile or a RangeSliderState for switchId 0, 1 and 2.
     */
    public final Object state;
    /**
     * Holds a Shape, a List or the second MutableInteractionSource for switchId 0, 1 and 2.
     */
    public final Object interactionSource;
    /**
     * Holds IconButtonColors, a UnitSystem or the first Function3, by the same switchId order.
     */
    public final Object colors;
    /**
     * Holds a BorderStroke, the second List or the second Function3.
     */
    public final Object stroke;
    /**
     * Holds the MutableInteractionSource, the first Function1 or the slider's first interaction
     * source.
     */
    public final Object source;
    public final androidx.compose.ui.Modifier modifier;
    public final boolean enabled;
    /**
     * Holds a Function2, the second Function1 or the third Function3.
     */
    public final kotlin.Function callback;
    /**
     * Passed unchanged as the int argument placed just before the composer in each call.
     */
    public final int flags;

    /**
     * The first interaction source goes into source and the second into interactionSource; invoke
     * reads them back in that order, so the call receives them as given.
     */
    public ComposeLambdaWrapper(androidx.compose.ui.Modifier modifier, androidx.compose.material3.RangeSliderState state, boolean enabled, androidx.compose.foundation.interaction.MutableInteractionSource interactionSource, androidx.compose.foundation.interaction.MutableInteractionSource interactionSource2, kotlin.jvm.functions.Function3 function3, kotlin.jvm.functions.Function3 function32, kotlin.jvm.functions.Function3 function33, int flags) {
        this.switchId = 2;
        this.state = state;
        this.modifier = modifier;
        this.enabled = enabled;
        this.source = interactionSource;
        this.interactionSource = interactionSource2;
        this.colors = function3;
        this.stroke = function32;
        this.callback = function33;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        int switchId = this.switchId;
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) arg1;
        // The second argument must be a boxed Integer; it becomes the last argument of each call,
        // after the composer.
        int intValue = ((Integer) arg2).intValue();
        switch (switchId) {
            case 0:
                return IconButtonKt.q((kotlin.jvm.functions.Function0)this.state, this.modifier, this.enabled, (androidx.compose.ui.graphics.Shape)this.interactionSource, (androidx.compose.material3.IconButtonColors)this.colors, (androidx.compose.foundation.BorderStroke)this.stroke, (androidx.compose.foundation.interaction.MutableInteractionSource)this.source, (kotlin.jvm.functions.Function2)this.callback, this.flags, composer, intValue);
            case 1:
                return ScreensKt.ProfileSection((com.melrotor.android.domain.Profile)this.state, (java.util.List)this.interactionSource, (com.melrotor.android.domain.UnitSystem)this.colors, this.enabled, this.modifier, (java.util.List)this.stroke, (kotlin.jvm.functions.Function1)this.source, (kotlin.jvm.functions.Function1)this.callback, this.flags, composer, intValue);
            default:
                return SliderKt.d(this.modifier, (androidx.compose.material3.RangeSliderState)this.state, this.enabled, (androidx.compose.foundation.interaction.MutableInteractionSource)this.source, (androidx.compose.foundation.interaction.MutableInteractionSource)this.interactionSource, (kotlin.jvm.functions.Function3)this.colors, (kotlin.jvm.functions.Function3)this.stroke, (kotlin.jvm.functions.Function3)this.callback, this.flags, composer, intValue);
        }
    }

    /**
     * The two Function1 arguments go into source and callback, and invoke passes them in that
     * order.
     */
    public ComposeLambdaWrapper(com.melrotor.android.domain.Profile state, java.util.List interactionSource, com.melrotor.android.domain.UnitSystem colors, boolean enabled, androidx.compose.ui.Modifier modifier, java.util.List stroke, kotlin.jvm.functions.Function1 function1, kotlin.jvm.functions.Function1 function12, int flags) {
        this.switchId = 1;
        this.state = state;
        this.interactionSource = interactionSource;
        this.colors = colors;
        this.enabled = enabled;
        this.modifier = modifier;
        this.stroke = stroke;
        this.source = function1;
        this.callback = function12;
        this.flags = flags;
    }

    /**
     * Here source takes the MutableInteractionSource while interactionSource takes the Shape,
     * matching the casts in branch 0.
     */
    public ComposeLambdaWrapper(kotlin.jvm.functions.Function0 state, androidx.compose.ui.Modifier modifier, boolean enabled, androidx.compose.ui.graphics.Shape interactionSource, androidx.compose.material3.IconButtonColors colors, androidx.compose.foundation.BorderStroke stroke, androidx.compose.foundation.interaction.MutableInteractionSource interactionSource2, kotlin.jvm.functions.Function2 function2, int flags) {
        this.switchId = 0;
        this.state = state;
        this.modifier = modifier;
        this.enabled = enabled;
        this.interactionSource = interactionSource;
        this.colors = colors;
        this.stroke = stroke;
        this.source = interactionSource2;
        this.callback = function2;
        this.flags = flags;
    }
}
