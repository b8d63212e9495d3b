/*
 * Listens for the ringtone service's success and error broadcasts; the activity registers it in
 * onStart and unregisters it in onStop, and both actions are accepted without any effect.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17337$SetRingtoneReceiver extends BroadcastReceiver
{
	final Podcast17337 activity;
	public Podcast17337$SetRingtoneReceiver(Podcast17337 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context rcvContext, Intent rcvIntent)
	{
		String action = rcvIntent.getAction();
		if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			// Nothing to do
		}
		else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action))
		{
			// Nothing to do
		}
	}
}
