/*
 * Adapts a platform android.view.ActionProvider to the androidx ActionProvider type. Each
 * overridden callback forwards straight to the wrapped provider and returns its result.
 */
package unnamed;

import android.content.Context;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.ActionProvider;

public abstract class DelegatingActionProvider extends ActionProvider
{
	public final android.view.ActionProvider delegate;

	/**
	 * The context goes to the androidx base. delegate must be non-null, since each forwarding
	 * method calls it without a check.
	 */
	public DelegatingActionProvider(Object providerHolder, final Context context, final android.view.ActionProvider delegate) {
		super(context);
		this.delegate = delegate;
	}
	
	@Override
	public final boolean hasSubMenu() {
		return this.delegate.hasSubMenu();
	}
	
	@Override
	public final View onCreateActionView() {
		return this.delegate.onCreateActionView();
	}
	
	@Override
	public final boolean onPerformDefaultAction() {
		return this.delegate.onPerformDefaultAction();
	}
	
	@Override
	public final void onPrepareSubMenu(final SubMenu subMenu) {
		this.delegate.onPrepareSubMenu(subMenu);
	}
}
