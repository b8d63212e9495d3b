/*
 * Applies playlist-manager results to the Podcast17349 activity. On LOADED or EXPANDED it takes
 * the manager's current playlist, forces repeat off, keeps the activity's shuffle mode, hands the
 * playlist to the audio service, rebuilds the list and refreshes the options menu. LOADED also
 * saves the playlist again, while EXPANDED and an ERROR_EXPANDING status stop the refresh spinner.
 * NOT_LOADED calls expandPlaylist, so a failed load is followed by an expand whose reply comes
 * back here as EXPANDED or ERROR.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that listens for Intents from the PlayListManager and
 * updates the Activity accordingly.
 */
public class Podcast17349$PlaylistManagerReceiver extends
	BroadcastReceiver {

    final Podcast17349 podcast;

    public Podcast17349$PlaylistManagerReceiver(
	    Podcast17349 podcast) {
	this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	final String action = intent.getAction();

	if ("com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.broadcast.PLAYLIST_LOADED"
		.equals(action)) {
	    // Worked out before the activity's playlist is replaced, since it compares against the old
	    // one: the service counts as playing it when it has no playlist at all or has the same
	    // one.
	    boolean servicePlayingPlaylist = ((podcast.audioService != null) && ((podcast.audioService.getPlaylist() == null) || podcast.audioService
		    .getPlaylist().isSamePlaylist(podcast.playlist)));
	    // Repeat is reset to OFF here; the REPEAT_MODE preference that the repeat button cycles is
	    // not read.
	    final RepeatMode mode = RepeatMode.OFF;
	    // getShuffleMode reads the still-old playlist, then the service, then falls back to
	    // SEQUENTIAL, so the new playlist keeps the mode in use.
	    final ShuffleMode shuffleMode = podcast.getShuffleMode();
	    final Playlist playlist = Podcast17349_PlaylistManager
		    .getCurrentPlaylist();
	    // A null current playlist leaves the activity unchanged.
	    if (playlist != null) {
		podcast.playlist = playlist;
		podcast.playlist.setRepeatMode(mode);
		podcast.playlist.setShuffleMode(shuffleMode);
		// Update the playlist in the audio service if necessary
		podcast.updateServicePlaylist(podcast.playlist);
		podcast.refreshList(podcast.getListView());

		// Also save it, in case it differs from the saved version.
		podcast.savePlaylist();

		// When the service had this playlist or none, it is pointed at the new object again and
		// told to reread it, after updateServicePlaylist has carried over its index and state.
		if (servicePlayingPlaylist) {
		    podcast.audioService.setPlaylist(podcast.playlist);
		    podcast.audioService.refreshPlaylist();
		}

		// Rebuilding the options menu lets onPrepareOptionsMenu re-check the go-to-current-track
		// item against the new playlist.
		podcast.invalidateOptionsMenu();
	    }
	} else if ("com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
		.equals(action)) {
	    // Falling back to an expand means the activity still gets a playlist when no saved one was
	    // usable.
	    podcast.expandPlaylist();
	} else if ("com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
		.equals(action)) {
	    boolean servicePlayingPlaylist = ((podcast.audioService != null) && ((podcast.audioService.getPlaylist() == null) || podcast.audioService
		    .getPlaylist().isSamePlaylist(podcast.playlist)));

	    final RepeatMode repeatMode = RepeatMode.OFF;
	    final ShuffleMode shuffleMode = podcast.getShuffleMode();
	    final Playlist playlist = Podcast17349_PlaylistManager
		    .getCurrentPlaylist();
	    if (playlist != null) {
		podcast.playlist = playlist;
		podcast.playlist.setRepeatMode(repeatMode);
		podcast.playlist.setShuffleMode(shuffleMode);

		// Update the playlist in the audio service if necessary
		podcast.updateServicePlaylist(podcast.playlist);
		podcast.refreshList(podcast.getListView());

		if (servicePlayingPlaylist) {
		    podcast.audioService.setPlaylist(podcast.playlist);
		    podcast.audioService.refreshPlaylist();
		}

		podcast.invalidateOptionsMenu();
	    }

	    // This runs whether or not a playlist was available, so the spinner started by
	    // expandPlaylist always stops on an EXPANDED reply.
	    podcast.hideRefreshProgress();
	} else if ("com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.broadcast.PLAYLIST_SAVED"
		.equals(action)) {
	} else if ("com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.broadcast.ERROR"
		.equals(action)) {
	    final String statusString = intent
		    .getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
	    if (statusString != null) {
		// valueOf throws IllegalArgumentException for a name that is no PlaylistStatus constant.
		// Of the statuses, only ERROR_EXPANDING has an effect here.
		final PlaylistStatus status = PlaylistStatus
			.valueOf(statusString);
		switch (status) {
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
