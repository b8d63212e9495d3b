/*
 * Stub PanelActionBase whose hooks do nothing. prepare, addPanel, bindView and isLoaded all return
 * false, and width and height are 0, so the handler reports a panel that is never loaded and has
 * no size.
 */
package com.mivorio.dev295341.app292358;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A stub/null implementation of a PanelActionBase.
 * 
 */
public final class NullPanelHandler extends PanelActionBase {

	@Override
	protected final boolean isLoaded() {
		return false;
	}

	@Override
	public final boolean addPanel(Activity activity, ViewGroup parent,
			PanelView panelView) {
		return false;
	}

	@Override
	protected final boolean bindView(Activity activity, View panelView) {
		return false;
	}

	@Override
	protected final int getWidth() {
		return 0;
	}

	@Override
	protected final int getHeight() {
		return 0;
	}

	@Override
	public final boolean prepare(Activity activity) {
		return false;
	}
	
}
