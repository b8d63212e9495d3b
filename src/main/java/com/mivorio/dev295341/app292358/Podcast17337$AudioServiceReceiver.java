/*
 * Passes playback broadcasts from the audio service on to the activity's views, but only while
 * isPlayingPlaylist reports that the service holds the activity's own playlist. A state change
 * repaints the list, a position change moves the seek bar and the time label, and an error
 * replaces the track title. The other registered actions are accepted and have no effect.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast17337$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast17337 activity;
	public Podcast17337$AudioServiceReceiver(Podcast17337 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context rcvContext, Intent rcvIntent)
	{
		String action = rcvIntent.getAction();
		// Only worry about it if we might be playing
		if (activity.isPlayingPlaylist())
		{
			if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED"
					.equals(action))
			{
				rcvIntent
						.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
				rcvIntent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
				// The adapter re-reads each row's player state when it is notified.
				BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
				if (ba != null)
				{
					ba.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED"
					.equals(action))
			{
				// Update the song position
				if (activity.seekBar != null)
				{
					// One millisecond value drives both the bar and the label. seekBar is null
					// after onStop, so position updates that arrive then are dropped.
					int seekPosition = rcvIntent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION",
							0);
					activity.seekBar.setProgress(seekPosition);

					activity.setCurrentTimeText(TimeFormatter
							.formatMillis(seekPosition));
				}
			}
			else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED"
					.equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action))
			{
				// Display an error
				String error = rcvIntent
						.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
				// A null message leaves the title as it is; otherwise the error text becomes the
				// visible title and, through setTrackTitle, the saved statusText.
				if (error != null)
				{
					activity.setTrackTitle(error);
				}
			}

		}
	}
}
