/*
 * Applies playlist manager results to the podcast list activity. A loaded or expanded playlist
 * replaces the activity's playlist, gets repeat off and the activity's current shuffle mode, goes
 * to the audio service when the service held the old one, and is shown in the list. A load that
 * finds nothing starts an expansion. An expansion result, or an expansion error, hides the refresh
 * spinner. Only the loaded branch saves the playlist again here; expansion is requested with
 * save-after-expanding set.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17333$PlaylistManagerReceiver extends BroadcastReceiver {
final Podcast17333 podcast;

public Podcast17333$PlaylistManagerReceiver(Podcast17333 activity) {
podcast = activity;
}

@Override
public void onReceive(Context context, Intent intent) {
final String action = intent.getAction();
if ("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_LOADED"
.equals(action)) {
// This is computed before podcast.playlist is replaced, so it compares the service with the old
// playlist. A bound service that holds no playlist counts as playing this one.
boolean playlistIsPlaying = podcast.audioService != null
&& (podcast.audioService.getPlaylist() == null || podcast.audioService
.getPlaylist().isSamePlaylist(podcast.playlist));
RepeatMode repeatMode = RepeatMode.OFF;
// getShuffleMode reads the old playlist's mode before the replacement, so the shuffle setting
// carries over to the new list.
ShuffleMode shuffleMode = podcast.getShuffleMode();
Playlist currentPlaylist = Podcast17333_PlaylistManager
.getCurrentPlaylist();
if (currentPlaylist != null) {
podcast.playlist = currentPlaylist;
podcast.playlist.setRepeatMode(repeatMode);
podcast.playlist.setShuffleMode(shuffleMode);
podcast.applyPlaylist(podcast.playlist);
podcast.updateListAdapter(podcast.getListView());
// This writes the loaded list back through the manager, using the same static hand-off as every
// other save.
podcast.savePlaylist();
if (playlistIsPlaying) {
podcast.audioService.setPlaylist(podcast.playlist);
podcast.audioService.refreshPlaylist();
}
// Rebuilds the options menu so the visibility of the current-track item follows the new playlist.
podcast.invalidateOptionsMenu();
}
} else if ("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
.equals(action)) {
// When no stored playlist is available, the list is built from the resource arrays by expansion.
// That shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR arrives.
podcast.expandPlaylist();
} else if ("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
.equals(action)) {
boolean playlistIsPlaying = podcast.audioService != null
&& (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
RepeatMode repeatMode = RepeatMode.OFF;
ShuffleMode shuffleMode = podcast.getShuffleMode();
Playlist currentPlaylist = Podcast17333_PlaylistManager
.getCurrentPlaylist();
if (currentPlaylist != null) {
podcast.playlist = currentPlaylist;
podcast.playlist.setRepeatMode(repeatMode);
podcast.playlist.setShuffleMode(shuffleMode);
podcast.applyPlaylist(podcast.playlist);
podcast.updateListAdapter(podcast.getListView());
if (playlistIsPlaying) {
podcast.audioService.setPlaylist(podcast.playlist);
podcast.audioService.refreshPlaylist();
}
podcast.invalidateOptionsMenu();
}
// The spinner is hidden even when getCurrentPlaylist returns null, so it does not stay up after an
// expansion ends.
podcast.hideRefreshProgress();
} else if ("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_SAVED"
.equals(action)) {
} else if ("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.ERROR"
.equals(action)) {
String status = intent
.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
if (status != null) {
// valueOf throws IllegalArgumentException for a status string that is not a PlaylistStatus
// constant name.
PlaylistStatus playlistStatus = PlaylistStatus
.valueOf(status);
switch (playlistStatus) {
// Only an expansion failure hides the spinner; other error statuses leave the screen unchanged.
case ERROR_EXPANDING:
podcast.hideRefreshProgress();
break;
default:
break;
}
}
}
}
}
