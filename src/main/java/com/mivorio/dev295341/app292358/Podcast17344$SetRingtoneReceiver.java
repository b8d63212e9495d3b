/*
 * Listens for the ringtone service's success and error broadcasts while Podcast17344 is started;
 * both actions are accepted and nothing is done with either.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17344$SetRingtoneReceiver extends BroadcastReceiver
{
	public Podcast17344$SetRingtoneReceiver(Podcast17344 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do.
		}
		else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do.
		}
	}

	final Podcast17344 podcast;
}
