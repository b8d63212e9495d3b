/*
 * Reacts to the audio cache service's broadcasts for the podcast list activity. Status changes,
 * and the load of the list's own cache file, redraw the list. A finished or already-cached
 * download of a track in the current playlist starts playback through the audio service when the
 * broadcast carries the autoplay flag. Deletions of playlist tracks and non-empty error messages
 * appear as long toasts. The receiver only reads and calls into the activity's package-private
 * fields. The activity registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast17333$AudioCacheServiceReceiver extends BroadcastReceiver {
/**
 * The activity whose playlist, services and list this receiver reads and updates; set once in the
 * constructor.
 */
final Podcast17333 podcast;

public Podcast17333$AudioCacheServiceReceiver(Podcast17333 activity) {
podcast = activity;
}

@Override
public void onReceive(Context context, Intent intent) {
final String action = intent.getAction();
if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
BaseAdapter baseAdapter = (BaseAdapter) podcast.getListAdapter();
if (baseAdapter != null) {
baseAdapter.notifyDataSetChanged();
}
} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)
|| "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE"
.equals(action)) {
final String fromUri = intent
.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
if (fromUri != null && fromUri.length() > 0) {
// The index stays -1 when no playlist is loaded, so a URI outside the current playlist, or the
// lack of a playlist, never starts playback.
int index = -1;
if (podcast.playlist != null) {
index = podcast.playlist.indexOfUri(fromUri);
}
if (index != -1) {
final boolean autoPlay = intent
.getBooleanExtra(
"com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
if (autoPlay) {
final int requestedTrack = index;
// When the service is bound, it is first pointed at this playlist so that the PLAY intent's track
// index refers to the same list. Without a bound service the intent is still sent, and
// startAudioService binds afterwards.
if (podcast.audioService != null) {
podcast.audioService.setPlaylist(podcast.playlist);
podcast.audioService.refreshPlaylist();
podcast.audioService.setActive(true);
}
Intent playIntent = new Intent(
"com.mivorio.dev295341.app292358.audio.action.PLAY", null, podcast,
AudioService.class);
playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
requestedTrack);
// This is the same player-type value the activity sends from startAudioService and from its play
// button.
playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
2);
podcast.startService(playIntent);
// This does nothing when the audio service is already bound or a bind is in progress, so calling
// it after each autoplay does not bind twice.
podcast.startAudioService();
}
}
}
} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
final String fromUri = intent
.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
// Only deletions of tracks in the current playlist are announced; deletions of other URIs are
// ignored.
if (fromUri != null && fromUri.length() > 0 && podcast.playlist != null &&
podcast.playlist.indexOfUri(fromUri) != -1) {
Toast.makeText(podcast, R.string.downloaded_file_deleted,
Toast.LENGTH_LONG).show();
}
} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
final String filename = intent
.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
// Only the load of this list's own cache file restarts the cache-state sync task and redraws the
// list.
if (filename != null && filename.equals("Podcast17333_cache.dat")) {
podcast.startCacheTask();
BaseAdapter baseAdapter = (BaseAdapter) podcast.getListAdapter();
if (baseAdapter != null) {
baseAdapter.notifyDataSetChanged();
}
}
} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
// (do nothing)
} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
String message = intent
.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
// A missing or empty message produces no toast.
if (message != null && message.length() > 0) {
Toast.makeText(podcast, message, Toast.LENGTH_LONG)
.show();
}
}
}
}
