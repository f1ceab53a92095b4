/*
 * Keeps the arguments of one deferred Compose call, either a carousel or a search bar, for later
 * execution as a two-argument function. The constructor picks kind and stores typed values in
 * shared Object and float fields. invoke casts them back and adds the composer and change flags it
 * is given.
 */
package unnamed;

import androidx.compose.foundation.gestures.TargetedFlingBehavior;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.material3.SearchBarColors;
import androidx.compose.material3.SearchBarKt;
import androidx.compose.material3.SearchBarState;
import androidx.compose.material3.carousel.CarouselKt;
import androidx.compose.material3.carousel.CarouselState;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

public final class DeferredComposable2 implements Function2
{
	public final int kind;
	/**
	 * state, function, shape and colors change type with kind. For kind 0 they are a
	 * CarouselState, a TargetedFlingBehavior, PaddingValues and a Function4. For kind 1 they are a
	 * SearchBarState, a Function2, a Shape and SearchBarColors.
	 */
	public final Object state;
	public final float sizeA;
	public final Modifier modifier;
	public final float sizeB;
	public final Object function;
	public final Object shape;
	public final Object colors;
	public final int flagA;
	public final int flagB;

	@Override
	public final Object invoke(
		final Object composer,
		final Object changed
	)
	{
		switch( kind )
		{
			case 0:
				// The carousel call puts sizeA before modifier and sizeB after it. The search-bar
				// call below passes both floats after colors.
				return CarouselKt.j((CarouselState)state, sizeA, modifier, sizeB, (TargetedFlingBehavior)function, (PaddingValues)shape, (Function4)colors, flagA, flagB, (Composer)composer, ((Integer)changed).intValue());
			default:
				// Any kind other than 0 takes this branch. changed must be a non-null Integer or
				// unboxing fails.
				return SearchBarKt.g((SearchBarState)state, (Function2)function, modifier, (Shape)shape, (SearchBarColors)colors, sizeA, sizeB, flagA, flagB, (Composer)composer, ((Integer)changed).intValue());
		}
	}

	/**
	 * Carousel form: sets kind to 0. Its parameter types must stay in step with the casts in
	 * invoke's first branch.
	 */
	public DeferredComposable2(
		final CarouselState state,
		final float sizeA,
		final Modifier modifier,
		final float sizeB,
		final TargetedFlingBehavior function,
		final PaddingValues shape,
		final Function4 colors,
		final int flagA,
		final int flagB
	)
	{
		super();
		this.kind = 0;
		this.state = state;
		this.sizeA = sizeA;
		this.modifier = modifier;
		this.sizeB = sizeB;
		this.function = function;
		this.shape = shape;
		this.colors = colors;
		this.flagA = flagA;
		this.flagB = flagB;
	}

	/**
	 * Search-bar form: sets kind to 1, with the same float and int fields as the carousel form.
	 */
	public DeferredComposable2(
		final SearchBarState state,
		final Function2 function,
		final Modifier modifier,
		final Shape shape,
		final SearchBarColors colors,
		final float sizeA,
		final float sizeB,
		final int flagA,
		final int flagB
	)
	{
		super();
		this.kind = 1;
		this.state = state;
		this.function = function;
		this.modifier = modifier;
		this.shape = shape;
		this.colors = colors;
		this.sizeA = sizeA;
		this.sizeB = sizeB;
		this.flagA = flagA;
		this.flagB = flagB;
	}

}
