/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the podcast list
 * activity is started. The activity registers it in onStart and unregisters it in onStop, and the
 * receiver keeps a reference to that activity in its podcast field.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17350$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast17350 podcast;

    public Podcast17350$SetRingtoneReceiver(Podcast17350 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
