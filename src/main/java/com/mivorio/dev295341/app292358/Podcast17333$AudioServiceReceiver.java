/*
 * Passes audio service broadcasts to the podcast list activity, but only while that activity's
 * playlist is the one the service holds. State changes redraw the list. Position updates move the
 * seek bar and the elapsed-time label. Errors replace the track title text. Now-playing-text and
 * track-changed broadcasts are accepted and ignored.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast17333$AudioServiceReceiver extends BroadcastReceiver {
final Podcast17333 podcast;

public Podcast17333$AudioServiceReceiver(Podcast17333 activity) {
podcast = activity;
}

@Override
public void onReceive(Context context, Intent intent) {
// This Activity is only interested in AudioService events when
// this IS the current playlist.
final String action = intent.getAction();
// isPlaylistPlaying is false when the service is unbound or no playlist is loaded, so every
// broadcast is dropped in those cases.
if (!podcast.isPlaylistPlaying()) {
return;
}
if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
String state = intent
.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
int playerType = intent.getIntExtra(
"com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
0);
BaseAdapter baseAdapter = (BaseAdapter) podcast.getListAdapter();
if (baseAdapter != null) {
baseAdapter.notifyDataSetChanged();
}
} else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
// Update the seekbar's progress
if (podcast.seekBar != null) {
// The same millisecond value drives the bar and the formatted label, so they stay in step. A
// missing extra sets both to 0.
int position = intent.getIntExtra(
"com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
podcast.seekBar.setProgress(position);
String currentTime = TimeFormatter.formatMillis(position);
podcast.setTimeCurrent(currentTime);

}

} else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED"
.equals(action)) {
} else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
} else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
final String message = intent
.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
if (message != null) {
// setTrackTitle also stores the text in statusText, so the error text is saved with the instance
// state and shown again after a restart.
podcast.setTrackTitle(message);
}
}
}
}
