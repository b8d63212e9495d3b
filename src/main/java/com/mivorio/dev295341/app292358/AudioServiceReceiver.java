/*
 * Mirrors audio service broadcasts in the podcast list activity, but only while the service holds
 * the same playlist this activity shows. State changes redraw the list rows, position updates move
 * the seek bar and the current-time label, and error broadcasts replace the status line text.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AudioServiceReceiver extends BroadcastReceiver {
    final Podcast17335 podcast;

    public AudioServiceReceiver(Podcast17335 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Tested before the action, so broadcasts about another list's playback are dropped
        // entirely.
        if (podcast.isPlayingThisPlaylist()) {	// update state only if this is the list that's playing
            if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
                BaseAdapter listAdapter = (BaseAdapter) podcast.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar and current time
                if (podcast.seekBar != null) {
                    // A missing position extra reads as 0; the same value drives both the seek bar
                    // progress and the formatted time label, and nothing runs once onStop has
                    // cleared the seek bar.
                    int pos = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                    podcast.seekBar.setProgress(pos);
                    String time = TimeFormatter.formatMillis(pos);
                    // The label is looked up once and cached on the activity for later broadcasts.
                    if (podcast.timeCurrentView == null) {
                        podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
                    }
                    if (podcast.timeCurrentView != null) {
                        podcast.timeCurrentView.setText(time);
                    }
                }
            } else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // A null message leaves the status line as it is; an empty one clears it.
                if (message != null) {
                    podcast.setStatusText(message);
                }
            }
        }
    }
}
