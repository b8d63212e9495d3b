/*
 * Keeps the podcast list's playback UI in step with broadcasts from the audio service, but only
 * while that service holds the same playlist as the activity. Broadcasts about another list's
 * playback, or any broadcast that arrives while the service is unbound, are dropped. A state
 * change redraws the rows, a position change moves the seek bar and the elapsed-time text, and an
 * error message goes to the status line.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast17346$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast17346 activity;

    public Podcast17346$AudioServiceReceiver(Podcast17346 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Podcast17346 activity = this.activity;

        String action = intent.getAction();

        // isPlayingPlaylist is false when the service is unbound, when there is no playlist, or
        // when the service holds a different playlist, so each of these cases falls through with
        // no UI change.
        if(activity.isPlayingPlaylist())
        {
            if("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so that the playing row's indicator follows the
                // service.
                BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
                if(baseAdapter != null)
                    baseAdapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action))
            {
                // onStop clears seekBar, so position updates that arrive after the screen stopped
                // are dropped.
                if(activity.seekBar != null)
                {
                    // The same value feeds the bar's progress and the formatted elapsed time, as
                    // PodcastUpdateRunnable does; a missing extra gives 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // A null message leaves the status line unchanged; an empty one clears it.
                if(errorMessage != null)
                {
                    // setStatusText also stores the text in statusText, so onSaveInstanceState
                    // keeps it across recreation.
                    activity.setStatusText(errorMessage);
                }
            }
        }
    }
}
