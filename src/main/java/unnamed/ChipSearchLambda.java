/*
 * Stores every argument of one deferred Compose call, either a selectable chip or a search-bar
 * input field, so it can be run later as a two-argument function. Each constructor fixes kind and
 * fills the same fields. invoke casts those fields back to the types that constructor took, then
 * adds the composer and change flags it receives.
 */
package unnamed;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.material3.ChipKt;
import androidx.compose.material3.SearchBarDefaults;
import androidx.compose.material3.SelectableChipColors;
import androidx.compose.material3.SelectableChipElevation;
import androidx.compose.material3.TextFieldColors;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ChipSearchLambda implements Function2
{
	/**
	 * 0 for the chip constructor and 1 for the search-bar one; invoke treats any non-zero value as
	 * the search bar.
	 */
	public final int kind;
	/**
	 * The Object-typed fields hold different types per kind. For kind 0, defaults is a Function0,
	 * label a Function2, onValueChange a Shape, onClick the chip colors, elevation the chip
	 * elevation and colors a BorderStroke. For kind 1 they hold the search-bar types named in the
	 * second constructor.
	 */
	public final Object defaults;
	public final Object label;
	public final Object onValueChange;
	public final Object onClick;
	public final boolean enabled;
	public final Object elevation;
	public final Modifier modifier;
	public final boolean selected;
	public final Function2 leadingContent;
	public final Function2 trailingContent;
	public final Function2 content;
	public final Object colors;
	public final MutableInteractionSource interactionSource;
	public final int sizeA;
	public final int sizeB;
	public final int flags;

	/**
	 * composer must be a Composer and changed a non-null Integer. Otherwise the cast or unboxing
	 * throws before the target is called.
	 */
	@Override
	public final Object invoke(
		final Object composer,
		final Object changed
	)
	{
		switch( kind )
		{
			case 0:
				// The argument order follows ChipKt.o, not the field order: the boolean and
				// Function0 come first, and sizeA, sizeB and flags are passed just before the
				// composer.
				return ChipKt.o(enabled, (Function0)defaults, leadingContent, modifier, selected, trailingContent, content, (Function2)label, (Shape)onValueChange, (SelectableChipColors)onClick, (SelectableChipElevation)elevation, (BorderStroke)colors, interactionSource, sizeA, sizeB, flags, (Composer)composer, ((Integer)changed).intValue());
			default:
				// defaults is passed as the receiver-like first argument, and the text value in
				// label comes before the two Function1 callbacks.
				return SearchBarDefaults.j((SearchBarDefaults)defaults, (String)label, (Function1)onValueChange, (Function1)onClick, enabled, (Function1)elevation, modifier, selected, leadingContent, trailingContent, content, (TextFieldColors)colors, interactionSource, sizeA, sizeB, flags, (Composer)composer, ((Integer)changed).intValue());
		}
	}

	/**
	 * Chip form: sets kind to 0 and widens each typed parameter into its field, so a later change
	 * to the parameter types must match the casts in invoke.
	 */
	public ChipSearchLambda(
		final boolean enabled,
		final Function0 defaults,
		final Function2 leadingContent,
		final Modifier modifier,
		final boolean selected,
		final Function2 trailingContent,
		final Function2 content,
		final Function2 label,
		final Shape onValueChange,
		final SelectableChipColors onClick,
		final SelectableChipElevation elevation,
		final BorderStroke colors,
		final MutableInteractionSource interactionSource,
		final int sizeA,
		final int sizeB,
		final int flags
	)
	{
		super();
		this.kind = 0;
		this.enabled = enabled;
		this.defaults = defaults;
		this.leadingContent = leadingContent;
		this.modifier = modifier;
		this.selected = selected;
		this.trailingContent = trailingContent;
		this.content = content;
		this.label = label;
		this.onValueChange = onValueChange;
		this.onClick = onClick;
		this.elevation = elevation;
		this.colors = colors;
		this.interactionSource = interactionSource;
		this.sizeA = sizeA;
		this.sizeB = sizeB;
		this.flags = flags;
	}

	/**
	 * Search-bar form: sets kind to 1. Its field mapping differs from the chip form, for example
	 * elevation here holds a Function1.
	 */
	public ChipSearchLambda(
		final SearchBarDefaults defaults,
		final String label,
		final Function1 onValueChange,
		final Function1 onClick,
		final boolean enabled,
		final Function1 elevation,
		final Modifier modifier,
		final boolean selected,
		final Function2 leadingContent,
		final Function2 trailingContent,
		final Function2 content,
		final TextFieldColors colors,
		final MutableInteractionSource interactionSource,
		final int sizeA,
		final int sizeB,
		final int flags
	)
	{
		super();
		this.kind = 1;
		this.defaults = defaults;
		this.label = label;
		this.onValueChange = onValueChange;
		this.onClick = onClick;
		this.enabled = enabled;
		this.elevation = elevation;
		this.modifier = modifier;
		this.selected = selected;
		this.leadingContent = leadingContent;
		this.trailingContent = trailingContent;
		this.content = content;
		this.colors = colors;
		this.interactionSource = interactionSource;
		this.sizeA = sizeA;
		this.sizeB = sizeB;
		this.flags = flags;
	}

}
