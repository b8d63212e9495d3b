/*
 * Mirrors AudioService broadcasts onto the Podcast17352 screen, but only while the service is
 * playing the same playlist the activity shows. State changes redraw the rows. Position updates
 * move the seek bar and the current-time label. Errors replace the sub-title text. Text and track
 * change actions are accepted but do nothing.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Broadcast receiver for receiving status updates from the AudioService.
 */
public class Podcast17352$AudioServiceReceiver
        extends BroadcastReceiver {

    final Podcast17352 activity;

    /**
     * Construct an instance of the receiver.
     *
     * @param activity The activity this receiver works with.
     */
    public Podcast17352$AudioServiceReceiver(Podcast17352 activity) {
        super();
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every action is dropped unless isPlayingPlaylist is true, so updates from another
        // playlist never touch this screen's seek bar or rows.
        boolean isPlayingPlaylist = activity.isPlayingPlaylist();
        if (isPlayingPlaylist) {
            if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
                int audioPlayerType = intent.getIntExtra(
                        "com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
                        0);

                // Rows show the playlist's player state, so a redraw is enough to refresh play and
                // pause markers.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped entirely while the seek bar is null, which onStop
                // sets.
                if (activity.seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev295341.app292358.extra.SEEK_POSITION",
                            0);
                    // Position is in milliseconds and is used both as seek bar progress and for
                    // the time text; a missing extra gives 0.
                    activity.seekBar.setProgress(position);

                    final String time = TimeFormatter.formatMillis(position);

                    // The time view is looked up lazily and cached on the activity, where
                    // ScrollRunnable and ProgressCallback share it.
                    if (activity.currentTimeView == null) {
                        activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
                    }

                    if (activity.currentTimeView != null) {
                        activity.currentTimeView.setText(time);
                    }
                }
            } else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // The error text becomes the sub-title through setStatusText, which also keeps it
                // for onSaveInstanceState.
                if (msg != null) {
                    activity.setStatusText(msg);
                }
            }
        }
    }
}
