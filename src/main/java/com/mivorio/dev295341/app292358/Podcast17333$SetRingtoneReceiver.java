/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the podcast list activity.
 * onReceive compares the action, but neither outcome changes the activity or shows anything.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17333$SetRingtoneReceiver extends BroadcastReceiver {
final Podcast17333 podcast;

public Podcast17333$SetRingtoneReceiver(Podcast17333 activity) {
podcast = activity;
}

@Override
public void onReceive(Context context, Intent intent) {
final String action = intent.getAction();
if (!"com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
"com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action);
}

}
}
