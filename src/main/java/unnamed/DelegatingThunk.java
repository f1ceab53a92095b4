/*
 * Wraps one of nine two-argument calls as a no-argument function so it can run later. kind picks
 * the call, and first and second are cast to the types that call needs. One branch returns an
 * executor, creating a single-thread pool when none is configured. Another passes a value to a
 * consumer.
 */
package unnamed;

import androidx.compose.animation.core.FiniteAnimationSpec;
import androidx.compose.foundation.text.input.OutputTransformation;
import androidx.compose.foundation.text.input.internal.CodepointTransformation;
import androidx.compose.foundation.text.input.internal.TransformedTextFieldState;
import androidx.compose.foundation.text.selection.TextFieldSelectionManager;
import androidx.compose.foundation.text.selection.TextFieldSelectionManager_androidKt;
import androidx.compose.material3.AppBarMenuState;
import androidx.compose.material3.SwipeToDismissBoxKt;
import androidx.compose.material3.SwipeToDismissBoxValue;
import androidx.compose.material3.ToggleableAppBarItem;
import androidx.compose.material3.WideNavigationRailStateKt;
import androidx.compose.material3.WideNavigationRailValue;
import androidx.compose.runtime.MutableState;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkerUpdater;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class DelegatingThunk implements Function0
{
	/**
	 * Values 0 to 7 select an explicit case; 8 and any value outside 0 to 7 fall to the
	 * WorkManager branch.
	 */
	public final int kind;
	public final Object first;
	public final Object second;

	@Override
	public final Object invoke()
	{
		switch( kind )
		{
			case 0:
				return SwipeToDismissBoxKt.f((SwipeToDismissBoxValue)first, (Function1)second);
			case 1:
				return TextFieldSelectionManager_androidKt.k((TextFieldSelectionManager)first, (MutableState)second);
			case 2:
				final ThreadPoolHolder holder = (ThreadPoolHolder)first;
				final Callback2 callback = (Callback2)second;
				// Returns the configured executor as-is whenever one is set. The pool below is
				// built only when it is null.
				Executor exec = holder.executorConfig.executor;
				if( exec == null )
				{
					// No executor configured: create a single-thread pool and register it with the callback
					final LogRecord record = LogRecords.create(LogRecords.DEFAULT, "");
					// The pool is fixed at one thread. The new executor is registered wrapped, but
					// the raw one is returned.
					exec = Executors.newFixedThreadPool(1, new ThreadFactory(-3, record));
					callback.register(Priority.THREAD, new ExecutorWrapper(exec, 2));
				}
				return exec;
			case 3:
				return ToggleableAppBarItem.c((ToggleableAppBarItem)first, (AppBarMenuState)second);
			case 4:
				return TransformedTextFieldState.b((TransformedTextFieldState)first, (OutputTransformation)second);
			case 5:
				return TransformedTextFieldState.a((TransformedTextFieldState)first, (CodepointTransformation)second);
			case 6:
				return WideNavigationRailStateKt.a((WideNavigationRailValue)first, (FiniteAnimationSpec)second);
			case 7:
				final ConsumerHolder h = (ConsumerHolder)first;
				final ConsumerValue v = (ConsumerValue)second;
				((Consumer2)h.consumer).accept(v);
				return Unit.INSTANCE;
			default:
				return WorkerUpdater.c((WorkManagerImpl)first, (WorkRequest)second);
		}
	}

	/**
	 * first and second must match what the chosen kind casts them to, or invoke throws
	 * ClassCastException.
	 */
	public DelegatingThunk(
		final int kind,
		final Object first,
		final Object second
	)
	{
		super();
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

}
