/*
 * Applies the playlist manager service's results to the list screen. A loaded or expanded playlist
 * is taken from the manager's static holder and replaces the screen's playlist with repeat off and
 * the screen's shuffle mode. It is then synced into the audio service and shown in the list. A
 * load that found nothing requests an expansion. The expansion result and an ERROR_EXPANDING error
 * take the refresh spinner down. Only the loaded case saves the playlist back. Both cases give the
 * playlist to the service again when the service was already on this screen's playlist.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public 	   class 									Podcast17351$PlaylistManagerReceiver
		extends BroadcastReceiver {

	final Podcast17351									activity						/* no default */;
	
	public 			Podcast17351$PlaylistManagerReceiver(Podcast17351 podcast) {
		super();
		activity = podcast;
	}//c

    @Override
    public 	 void 									onReceive(
    													Context context
    												  , Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean isPlayerThisPlaylist = true;
			// The check runs against the old playlist before it is replaced, so it tells whether
			// the service was on this screen's list; a bound service with no playlist counts as
			// being on it, a missing service does not.
			if (activity.audioService == null
					|| (activity.audioService.getPlaylist() != null
							&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				isPlayerThisPlaylist = false;
			}
			final RepeatMode repeat = RepeatMode.OFF;
			final ShuffleMode shuffle = activity.getShuffleMode();
			// The result comes through the manager's static getter, not the intent; null leaves
			// the screen unchanged.
			Playlist playlist = Podcast17351_PlaylistManager.getPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setShuffleMode(shuffle);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				// Only a loaded playlist is saved here; the expansion path asks the manager to
				// save after expanding (SAVE_AFTER_EXPANDING in expandPlaylist).
				activity.savePlaylist();
				// isPlayerThisPlaylist is only true when audioService is non-null, so these calls
				// cannot hit a missing service.
				if (isPlayerThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
			    	activity.audioService.refreshPlaylist();
				}
				// Rebuilding the menu lets onPrepareOptionsMenu show or hide the
				// go-to-current-track item for the new playlist.
				activity.invalidateOptionsMenu();
			}
		} else if ("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// The load found no playlist, so an expansion is requested; expandPlaylist shows the
			// spinner and the EXPANDED or ERROR broadcast takes it down.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {			
			boolean isPlayerThisPlaylist = true;
			if (activity.audioService == null
					|| (activity.audioService.getPlaylist() != null
							&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				isPlayerThisPlaylist = false;
			}
			final RepeatMode repeat = RepeatMode.OFF;
			final ShuffleMode shuffle = activity.getShuffleMode();
			Playlist playlist = Podcast17351_PlaylistManager.getPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setShuffleMode(shuffle);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				if (isPlayerThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
			    	activity.audioService.refreshPlaylist();
				}
				activity.invalidateOptionsMenu();
			}
			// This runs even when the manager returned no playlist, so the spinner does not stay
			// up.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to do
		} else if ("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a status that is not a
				// PlaylistStatus name; only ERROR_EXPANDING needs action, because it ends a
				// refresh.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}//oR

}//aPMR
