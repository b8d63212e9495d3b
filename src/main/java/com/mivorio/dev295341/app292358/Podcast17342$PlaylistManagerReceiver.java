/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is taken
 * from the manager's static current-playlist slot, set to repeat off and the activity's shuffle
 * mode, handed to the audio service and shown in the list. The loaded case also saves it back, and
 * the expanded case hides the refresh spinner. A playlist that could not be loaded starts an
 * expansion instead, and an expansion error also clears the spinner.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17342$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Podcast17342 activity;
	
	public Podcast17342$PlaylistManagerReceiver(Podcast17342 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// isPlaylist ends true when the service exists and either holds no playlist or holds
			// one that matches the activity's playlist. It is computed before activity.playlist is
			// replaced, so the comparison uses the old playlist.
			boolean isPlaylist = activity.audioService != null;
			if (isPlaylist) {
				final Playlist activePlaylist = activity.audioService.getPlaylist();
				isPlaylist = activePlaylist == null || activePlaylist.isSamePlaylist(activity.playlist);
			}
			final RepeatMode repeatMode = RepeatMode.OFF;
	    	final ShuffleMode shuffleMode = activity.getShuffleMode();
			// The result comes through the manager's static slot, not the intent. A null slot
			// leaves the activity's playlist and the list unchanged.
			final Playlist newPlaylist = Podcast17342_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				
				// syncServicePlaylist carries the service's current track and player state over to
				// the new playlist before handing it to the service.
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				// Saving sends the manager a SAVE request for the same playlist file.
				activity.savePlaylist();
				
				if (isPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
		            activity.audioService.refreshPlaylist();
				}
	            // Rebuilding the options menu re-runs onPrepareOptionsMenu, whose
	            // go-to-current-track item depends on the playlist.
	            activity.invalidateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Not available or expired, so expand
			activity.expandPlaylist();
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlaylist = activity.audioService != null;
			if (isPlaylist) {
				final Playlist activePlaylist = activity.audioService.getPlaylist();
				isPlaylist = activePlaylist == null || activePlaylist.isSamePlaylist(activity.playlist);
			}
			final RepeatMode repeatMode = RepeatMode.OFF;
	    	final ShuffleMode shuffleMode = activity.getShuffleMode();
			final Playlist newPlaylist = Podcast17342_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				if (isPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
		            activity.audioService.refreshPlaylist();
				}
				activity.invalidateOptionsMenu();
			}
			// The spinner is hidden even when the manager produced no playlist, so the refresh
			// item does not keep spinning after an empty expansion.
			activity.hideRefreshProgress();
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once saved
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String code = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
			if (code != null) {
				// valueOf throws IllegalArgumentException for a code that names no PlaylistStatus
				// constant. Of the valid codes, only ERROR_EXPANDING has a visible effect.
				final PlaylistStatus status = PlaylistStatus.valueOf(code);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
