/*
 * Mirrors playback broadcasts from the audio service onto the podcast list screen. State changes
 * redraw the list, position updates move the seek bar and the current-time label, and errors
 * replace the status text. Every broadcast is dropped unless the service holds the same playlist
 * as the activity, so events from another list never touch this screen.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast17350$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast17350 podcast;

    public Podcast17350$AudioServiceReceiver(Podcast17350 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (this.podcast.isPlayingPlaylist()) {
            if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
                final BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar field is null, which is the case
                // after onStop clears it.
                if (this.podcast.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent, which puts the bar at its start.
                    // The same millisecond value feeds TimeFormatter for the label.
                    final int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                    this.podcast.seekBar.setProgress(position);
                    final String positionString = TimeFormatter.formatMillis(position);
                    // The time view is looked up once and cached in the activity field, so later
                    // updates skip findViewById.
                    if (this.podcast.timeCurrentView == null) {
                        this.podcast.timeCurrentView = (TextView) this.podcast.findViewById(R.id.time_current);
                    }
                    if (this.podcast.timeCurrentView != null) {
                        this.podcast.timeCurrentView.setText(positionString);
                    }
                } else {
                    final Podcast17350 activity = this.podcast;
                }
            } else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final Podcast17350 activity = this.podcast;
            } else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // A null message leaves the status text unchanged, while an empty one clears it,
                // because setStatusText stores and shows whatever it is given.
                if (error != null) {
                    this.podcast.setStatusText(error);
                }
            }
        }
    }
}
