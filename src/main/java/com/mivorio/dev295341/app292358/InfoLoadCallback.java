/*
 * Receives either a loaded track or an error message with a reason code.
 */
package com.mivorio.dev295341.app292358;

public interface InfoLoadCallback {
	
	void onLoaded(LoadedTrack track);
	
	void onError(String error, int reasonCode);

}
