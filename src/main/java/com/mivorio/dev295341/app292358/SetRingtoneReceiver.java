/*
 * Receives the ringtone service's success and error broadcasts for the podcast list activity,
 * which registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast17335 podcast;

    public SetRingtoneReceiver(Podcast17335 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
