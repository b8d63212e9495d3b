/*
 * Relays the audio service's player broadcasts to the list screen, but only while the service
 * holds this screen's own playlist (isPlayingOwnPlaylist), so playback of another playlist never
 * moves this screen's rows or seek bar. A state change redraws the rows, a position change moves
 * the seek bar and the current-time label, and an error replaces the track title text.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public 	   class 									Podcast17351$AudioServiceReceiver
		extends BroadcastReceiver {

	final Podcast17351									activity						/* no default */;

	public 			Podcast17351$AudioServiceReceiver(Podcast17351 podcast) {
		super();
		activity = podcast;
	}//c

    @Override
    public 	 void 									onReceive(
    													Context context
    												  , Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingOwnPlaylist()) {
			if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
				 BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				 if (adapter != null) {
					 adapter.notifyDataSetChanged();
				 }
			} else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
				// Nothing happens while the activity has no seek bar; the time label is looked up
				// once and kept in timeView for later updates.
				if (activity.seekBar != null) {
					// SEEK_POSITION is in milliseconds.
					int seekSecs = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);

					// The bar gets the raw millisecond value, the same unit UpdateRunnable takes
					// from the service's getPosition, so the bar's range must be in milliseconds
					// as well.
					activity.seekBar.setProgress(seekSecs);
					String currentTimeString = TimeFormatter.formatMillis(seekSecs);
					if (activity.timeView == null) {
						activity.timeView = (TextView) activity
								.findViewById(R.id.time_current);

					}
					if (activity.timeView != null) {
						activity.timeView.setText(currentTimeString);
					}
				}
			} else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
				// setTrackTitle also stores the text in statusText, which onSaveInstanceState
				// keeps across recreation.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}//oR

}//aSR
