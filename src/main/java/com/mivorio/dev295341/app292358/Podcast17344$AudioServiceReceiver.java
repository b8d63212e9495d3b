/*
 * Updates the owning Podcast17344 activity from the audio service's playback broadcasts, but only
 * while the service is playing this activity's playlist, so broadcasts about another playlist
 * change nothing. State changes redraw the list, position changes move the seek bar and
 * elapsed-time text, and errors replace the status text.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast17344$AudioServiceReceiver extends BroadcastReceiver
{
	public Podcast17344$AudioServiceReceiver(Podcast17344 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// isPlayingPlaylist is false while the service reference or the playlist is missing, so
		// every action is dropped until both exist.
		if (podcast.isPlayingPlaylist()) {
			if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);

				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action))
			{
				if (podcast.seekBar != null) {
					// The same value sets the seek bar and is formatted by
					// TimeFormatter.formatMillis, so both must use one unit, as
					// ProgressUpdateRunnable does with the service position.
					int secs = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
					podcast.seekBar.setProgress(secs);

					String elapsedTime = TimeFormatter.formatMillis(secs);

					// Looked up once and kept in the activity's field, so later broadcasts reuse
					// the view.
					if (podcast.timeCurrentView == null) {
						podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
					}

					if (podcast.timeCurrentView != null) {
						podcast.timeCurrentView.setText(elapsedTime);
					}
				}
			}
			else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if  ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
				// A null message leaves the current status text in place.
				if (message != null) {
					podcast.setStatusText(message);
				}
			}
		}
	}

	final Podcast17344 podcast;
}
