/*
 * Receives the ringtone service's success and error broadcasts while the activity is between
 * onStart and onStop. Both actions are matched, but neither changes any state or shows feedback,
 * and any other action is ignored.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17342$SetRingtoneReceiver extends BroadcastReceiver
{
    final Podcast17342 activity;

    public Podcast17342$SetRingtoneReceiver(Podcast17342 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // No feedback is shown
        } else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action)) {
            // No feedback is shown
        }
    }
}
