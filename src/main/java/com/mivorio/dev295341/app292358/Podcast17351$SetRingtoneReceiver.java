/*
 * Receives the ringtone service's success and error broadcasts for the list screen and takes no
 * action on either, so setting a ringtone gives no feedback on this screen; the activity registers
 * it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public 	   class 									Podcast17351$SetRingtoneReceiver
		extends BroadcastReceiver {

	final Podcast17351									activity						/* no default */;

	public 			Podcast17351$SetRingtoneReceiver(Podcast17351 podcast) {
		super();
		activity = podcast;
	}//c

    @Override
    public 	 void 									onReceive(
    													Context context
    												  , Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// nothing to report
		} else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action)) {
			// errors are not reported
		}
	}//oR

}//aSRR
