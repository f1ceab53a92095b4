/*
 * Defers one of two long-press text-drag callbacks on a TextDragObserver as a no-argument
 * function. kind 0 calls d, and any other value calls b.
 */
package unnamed;

import androidx.compose.foundation.text.LongPressTextDragObserverKt;
import androidx.compose.foundation.text.TextDragObserver;

import kotlin.jvm.functions.Function0;

public final class LongPressDragAction implements Function0
{
	public final int kind;
	public final TextDragObserver observer;

	@Override
	public final Object invoke()
	{
		switch( kind )
		{
			case 0:
				return LongPressTextDragObserverKt.d(observer);
			default:
				return LongPressTextDragObserverKt.b(observer);
		}
	}

	public LongPressDragAction(
		final TextDragObserver observer,
		final int kind
	)
	{
		super();
		this.kind = kind;
		this.observer = observer;
	}

}
