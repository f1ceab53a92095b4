/*
 * Runs one of two toolbar actions, chosen by kind, as a Runnable.
 */
package unnamed;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarRunnable implements Runnable
{
	public final int kind;
	public final Toolbar toolbar;

	@Override
	public final void run()
	{
		switch( kind )
		{
			case 0:
				// Either the listener or its expanded item may be null. Only when both are present
				// is the expanded action view collapsed; otherwise nothing happens.
				final OnMenuItemSelectionListener menuState = (toolbar).G0;
				MenuItem2 item;
				if( menuState == null )
				{
					item = null;
				}
				else
				{
					item = menuState.expandedItem;
				}
				if( item != null )
				{
					final MenuItem2 menuItem = item;
					menuItem.collapseActionView();
				}
				return;
			default:
				(toolbar).invalidateMenu();
		}
	}

	public ToolbarRunnable(
		final Toolbar toolbar,
		final int kind
	)
	{
		super();
		this.kind = kind;
		this.toolbar = toolbar;
	}

}
