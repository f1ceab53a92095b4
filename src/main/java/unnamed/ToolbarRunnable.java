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
				(toolbar).collapseActionView();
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
