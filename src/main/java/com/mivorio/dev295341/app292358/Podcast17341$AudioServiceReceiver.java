/*
 * Updates the podcast list activity's rows, progress bar, time label and status text from audio
 * service broadcasts. This happens only while the service holds a playlist with the same tracks as
 * the one the activity shows. A state change redraws the list, a position change moves the
 * progress bar and the time label, and an error replaces the status text. No other action changes
 * anything here.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast17341$AudioServiceReceiver extends BroadcastReceiver
 {
	final Podcast17341 activity;
	
	public Podcast17341$AudioServiceReceiver(Podcast17341 context) {
		activity = context;
	}
	
	@Override
	public void onReceive(Context context, Intent i) {
		String action = i.getAction();
		
		// Broadcasts about another playlist are dropped entirely, errors included, so the controls
		// only reflect the list on screen.
		if (activity.isCurrentPlaylistPlaying()) {
			if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
				String state = i.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
				int playerType = i.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
				
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a progress bar the time label is not updated either. onStop sets the bar
				// to null.
				if (activity.progressBar != null) {
					int seekPosition = i.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
					activity.progressBar.setProgress(seekPosition);
					// SEEK_POSITION is treated as milliseconds. When the extra is absent it is 0,
					// and both the bar and the label show the start.
					String time = TimeFormatter.formatMillis(seekPosition);
					// The time view is looked up once and cached on the activity. If the layout
					// has no time_current view, the text is simply not set.
					if (activity.timeCurrentView == null) activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);
					if (activity.timeCurrentView != null)
						activity.timeCurrentView.setText(time);
				}
			}
			else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if (!"com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
				// A null message leaves the status text unchanged. setStatusText also stores the
				// text, so onSaveInstanceState can carry it across recreation.
				String message = i.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setStatusText(message);
				}
			}
		}
	}

}
