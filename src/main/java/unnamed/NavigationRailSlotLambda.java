/*
 * Captures the arguments of one of two Material 3 composable calls so the call can be replayed
 * later as a function of composer and change flags. The constructor used sets variant. The generic
 * slot fields hold different types per variant, and invoke casts them back before forwarding them,
 * with index, to IconButtonKt.r or WideNavigationRailKt.c.
 */
package unnamed;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.material3.IconButtonKt;
import androidx.compose.material3.IconToggleButtonColors;
import androidx.compose.material3.WideNavigationRailColors;
import androidx.compose.material3.WideNavigationRailKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Composable lambda for either an icon toggle button (variant 0) or a wide navigation rail (variant 1).
 */
public final class NavigationRailSlotLambda implements Function2 {
	public final int variant;
	public final Modifier modifier;
	public final boolean enabled;
	public final boolean selected;
	/**
	 * Holds the rail colors in variant 1 but the onChange callback in variant 0; it is read only
	 * through the casts in invoke.
	 */
	public final Object slotA;
	public final Shape shape;
	public final Function2 content;
	/**
	 * slotB holds WindowInsets or IconToggleButtonColors, and slotC holds the Arrangement.Vertical
	 * or the BorderStroke, depending on variant.
	 */
	public final Object slotB;
	public final Object slotC;
	/**
	 * In variant 0 this carries the MutableInteractionSource rather than a Function2, so its type
	 * depends on variant.
	 */
	public final Object trailingContent;
	/**
	 * Passed unchanged as the argument just before the composer in either target call.
	 */
	public final int index;

	public NavigationRailSlotLambda(
			Modifier modifier,
			boolean enabled,
			boolean selected,
			WideNavigationRailColors colors,
			Shape shape,
			Function2 content,
			WindowInsets insets,
			Arrangement.Vertical arrangement,
			Function2 trailingContent,
			int index
	) {
		super();
		this.variant = 1;
		this.modifier = modifier;
		this.enabled = enabled;
		this.selected = selected;
		this.slotA = colors;
		this.shape = shape;
		this.content = content;
		this.slotB = insets;
		this.slotC = arrangement;
		this.trailingContent = trailingContent;
		this.index = index;
	}

	public NavigationRailSlotLambda(boolean enabled, Function1 onChange, Modifier modifier, boolean selected, Shape shape, IconToggleButtonColors colors, BorderStroke border, MutableInteractionSource interactionSource, Function2 content, int index) {
		super();
		this.variant = 0;
		this.enabled = enabled;
		this.slotA = onChange;
		this.modifier = modifier;
		this.selected = selected;
		this.shape = shape;
		this.slotB = colors;
		this.slotC = border;
		this.trailingContent = interactionSource;
		this.content = content;
		this.index = index;
	}

	@Override
	public final Object invoke(Object composerObj, Object changedObj) {
		// Any variant other than 0 takes the rail branch. changedObj must be a non-null Integer
		// because it is unboxed to an int.
		switch (variant) {
			case 0: {
				Function1 onChange = (Function1) slotA;
				IconToggleButtonColors colors = (IconToggleButtonColors) slotB;
				BorderStroke border = (BorderStroke) slotC;
				MutableInteractionSource interactionSource = (MutableInteractionSource) trailingContent;
				Composer composer = (Composer) composerObj;
				int changed = (Integer) changedObj;
				return IconButtonKt.r(this.enabled, onChange, this.modifier, this.selected, this.shape, colors, border, interactionSource, this.content, this.index, composer, changed);

			}
			default: {
				WideNavigationRailColors colors = (WideNavigationRailColors) slotA;
				WindowInsets insets = (WindowInsets) slotB;
				Arrangement.Vertical arrangement = (Arrangement.Vertical) slotC;
				Function2 trailing = (Function2) trailingContent;
				Composer composer = (Composer) composerObj;
				int changed = (Integer) changedObj;
				return WideNavigationRailKt.c(this.modifier, this.enabled, this.selected, colors, this.shape, this.content, insets, arrangement, trailing, this.index, composer, changed);

			}
		}
	}
}
