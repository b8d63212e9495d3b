/*
 * Keeps the activity's rows, seek bar, time text and status line in step with audio service
 * broadcasts, but only while isPlaylistPlaying reports that the service holds this activity's
 * playlist. The activity registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast17343$AudioServiceReceiver extends BroadcastReceiver
{
  final Podcast17343 activity;

  public Podcast17343$AudioServiceReceiver(Podcast17343 podcast)
  {
    this.activity = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // Only react to broadcasts about this activity's playlist.
    if (this.activity.isPlaylistPlaying())
    {
      if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
        intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
        BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action))
      {
        // onStop clears positionBar, so position updates that arrive while there is no bar are
        // dropped.
        if (this.activity.positionBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
          this.activity.positionBar.setProgress(position);
          // The same millisecond position drives both the bar and the formatted time text beside
          // it.
          Podcast17343.setCurrentTimeText(this.activity, TimeFormatter.formatMillis(position));
        }
      }
      else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if ((!"com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action))
          && ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
        // Only a null message is skipped; an empty one still blanks the status line.
        if (errorMessage != null)
          this.activity.setStatusText(errorMessage);
      }
    }
  }
}
