/*
 * Applies the playlist manager service's results to the owning Podcast17344 activity. A loaded or
 * expanded playlist is read from the manager's static slot, given the activity's shuffle mode with
 * repeat off, synced to the audio service and shown in the list. A failed load triggers an
 * expansion, and an expansion that finishes, or fails with ERROR_EXPANDING, hides the refresh
 * progress.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17344$PlaylistManagerReceiver extends BroadcastReceiver
{
	public Podcast17344$PlaylistManagerReceiver(Podcast17344 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist field is replaced, so it compares the service's
			// playlist with the old one; the service is handed the new playlist below only if it
			// held none or held the same playlist as before.
			boolean verifyPlaylist = podcast.audioService != null &&
					(podcast.audioService.getPlaylist() == null
					|| podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
			
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			
			// The manager leaves its result in a static slot; the broadcast itself carries no
			// playlist.
			Playlist playlist = Podcast17344_PlaylistManager.getPlaylist();

			if (playlist != null) {
				podcast.playlist = playlist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);

				podcast.syncServicePlaylist(podcast.playlist);

				podcast.populateList(podcast.getListView());

				// Only the load path saves here; the expand request already asks the manager to
				// save after expanding.
				podcast.savePlaylist();

				if (verifyPlaylist) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refreshPlaylist();
				}
				
				podcast.invalidateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No saved playlist was usable, so the playlist is rebuilt from the track resource
			// arrays.
			podcast.expandPlaylist();
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean verifyPlaylist = podcast.audioService != null &&
					(podcast.audioService.getPlaylist() == null
					|| podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
			
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			
			Playlist playlist = Podcast17344_PlaylistManager.getPlaylist();

			if (playlist != null) {
				podcast.playlist = playlist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);

				podcast.syncServicePlaylist(podcast.playlist);

				podcast.populateList(podcast.getListView());

				if (verifyPlaylist) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refreshPlaylist();
				}

				podcast.invalidateOptionsMenu();
			}

			// Runs even when no playlist came back, so the spinner never outlives the expansion.
			podcast.hideRefreshProgress();
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			// Nothing to do once the playlist is saved.
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusStr = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
			if (statusStr != null) {
				// valueOf throws IllegalArgumentException if the status string names no
				// PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

	final Podcast17344 podcast;
}
