package com.mivorio.dev295341.app292358;

/**
 * A very basic implementation of a EnabledState
 * 
 */
public final class EnabledFlag implements EnabledState {

	/**
	 * Starts disabled. Once enabled it stays enabled, because nothing here resets it.
	 */
	private boolean enabled = false;
	
	@Override
	public final void enable() {
		enabled = true;
	}

	@Override
	public final boolean isEnabled() {
		return enabled;
	}

}
