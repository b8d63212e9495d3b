package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for receiving status updates from the SetRingtoneService.
 */
public class Podcast17352$SetRingtoneReceiver
        extends BroadcastReceiver {

    /**
     * Registered in onStart and unregistered in onStop of Podcast17352, so SetRingtoneService
     * results sent while the activity is stopped never reach it.
     */
    final Podcast17352 activity;

    /**
     * Construct an instance of the receiver.
     *
     * @param activity The activity this receiver works with.
     */
    public Podcast17352$SetRingtoneReceiver(Podcast17352 activity) {
        super();
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
