/*
 * Mirrors audio-service broadcasts into the Podcast17349 activity, but only while the service
 * holds the same playlist as the activity; otherwise every broadcast is dropped. A state change
 * redraws the list. A position update moves the seek bar and writes the formatted time into a time
 * view that is looked up once and kept. An error message goes to the activity's status line
 * through showStatus.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A BroadcastReceiver that listens for Intents from the AudioService and
 * updates the Activity (e.g. list view) accordingly.
 */
public class Podcast17349$AudioServiceReceiver extends
	BroadcastReceiver {

    final Podcast17349 podcast;

    public Podcast17349$AudioServiceReceiver(
	    Podcast17349 podcast) {
	this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	final String action = intent.getAction();

	// Sameness is judged by isServicePlayingPlaylist, which is false whenever the service or the
	// playlist is missing.
	if (podcast.isServicePlayingPlaylist()) {
	    if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED"
		    .equals(action)) {
		intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
		intent.getIntExtra(
			"com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
		final BaseAdapter adapter = (BaseAdapter) podcast
			.getListAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED"
		    .equals(action)) {
		// onStop sets seekBar to null, so with no bar the update is dropped until a later
		// broadcast finds the views again.
		if (podcast.seekBar != null) {
		    // The same value feeds both the seek bar and TimeFormatter.formatMillis, so the bar's
		    // progress and the shown time use one unit; a missing extra reads as 0.
		    final int position = intent
			    .getIntExtra(
				    "com.mivorio.dev295341.app292358.extra.SEEK_POSITION",
				    0);
		    podcast.seekBar.setProgress(position);
		    final String text = TimeFormatter
			    .formatMillis(position);
		    if (podcast.timeView == null) {
			podcast.timeView = (TextView) podcast
				.findViewById(R.id.time_current);
		    }
		    if (podcast.timeView != null) {
			podcast.timeView.setText(text);
		    }
		} else {
		    // If the activity was restarted, we can expect another
		    // update in a
		    // few seconds.
		}
	    } else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED"
		    .equals(action)) {
	    } else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED"
		    .equals(action)) {
	    } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR"
		    .equals(action)) {
		// Show the error broadcast from the service as the status.
		final String message = intent
			.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
		// A null message leaves the status line as it was; an empty one is still shown.
		if (message != null) {
		    podcast.showStatus(message);
		}
	    }
	}
    }

}
