/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, which
 * creates and registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17343$SetRingtoneReceiver extends BroadcastReceiver
{
  final Podcast17343 activity;

  public Podcast17343$SetRingtoneReceiver(Podcast17343 podcast)
  {
    this.activity = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (!"com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action))
    {
      "com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action);
    }
  }
}
