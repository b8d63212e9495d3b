/*
 * Mirrors audio-service broadcasts into the activity's player widgets, but only while the service
 * is playing this activity's own playlist; otherwise every broadcast is dropped. State changes
 * redraw the list so the rows follow the player. Position updates move the seek bar and the
 * elapsed-time label, and errors become the activity's status text.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast17342$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast17342 activity;
	
	public Podcast17342$AudioServiceReceiver(Podcast17342 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// isPlayingPlaylist compares the activity's playlist with the service's, so broadcasts
		// about a playlist started on another screen leave this one untouched.
		if (!activity.isPlayingPlaylist()) {
			return;
		}
		
		if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
			final String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
			final int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
            final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
		} else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
			// onStop sets seekBar to null, so position updates are skipped while it is null. The
			// time label is looked up on first use and cached on the activity.
			if (activity.seekBar != null) {
				final int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(position);
				if (activity.timeCurrentView == null) {
					activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);
				}
				if (activity.timeCurrentView != null) {
					activity.timeCurrentView.setText(TimeFormatter.formatMillis(position));
				}
			}
		} else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Not handled here
		} else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
			// Not handled here
		} else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
			final String error = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
			// setStatusText also stores the text, which lets it survive a configuration change
			// through onSaveInstanceState.
			if (error != null) {
				activity.setStatusText(error);
			}
		}
	}
}
