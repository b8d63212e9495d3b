/*
 * Receives the ring tone service's RINGTONE_SET and ERROR broadcasts for the podcast list
 * activity; both actions are matched, and neither leads to any further work.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17341$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Podcast17341 activity;
	
	public Podcast17341$SetRingtoneReceiver(Podcast17341 context) {
		activity = context;
	}

	@Override
	public void onReceive(Context context, Intent i) {
		String action = i.getAction();
		if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
