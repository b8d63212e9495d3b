/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the podcast list,
 * registered in onStart and unregistered in onStop, and neither branch changes any state.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17346$SetRingtoneReceiver extends BroadcastReceiver
{
    final Podcast17346 activity;

    public Podcast17346$SetRingtoneReceiver(Podcast17346 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
