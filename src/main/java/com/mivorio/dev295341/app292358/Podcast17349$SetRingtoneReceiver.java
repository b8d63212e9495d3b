/*
 * Receives the ringtone service's success and error broadcasts that the Podcast17349 activity
 * registers it for; it matches each by action and takes no further step on either.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that listens for Intents from the SetRingtoneService.
 */
public class Podcast17349$SetRingtoneReceiver extends
	BroadcastReceiver {

    final Podcast17349 podcast;

    public Podcast17349$SetRingtoneReceiver(
	    Podcast17349 podcast) {
	this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	final String action = intent.getAction();

	if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET"
		.equals(action)) {
	} else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR"
		.equals(action)) {
	}
    }

}
