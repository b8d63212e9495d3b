package com.mivorio.dev295341.app292358;

/**
 * Something that can be switched on and asked whether it is.
 */
public interface EnabledState {

	void enable();

	boolean isEnabled();

}
