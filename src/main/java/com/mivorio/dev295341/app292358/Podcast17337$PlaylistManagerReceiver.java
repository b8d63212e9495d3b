/*
 * Handles replies from the playlist manager service. A loaded or expanded playlist becomes the
 * activity's playlist, is handed to the audio service and is shown in the list. A failed load
 * triggers a fresh expansion, and an expansion error hides the refresh spinner. The manager passes
 * the list through its static current playlist rather than inside the intent.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17337$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Podcast17337 activity;
	public Podcast17337$PlaylistManagerReceiver(Podcast17337 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context rcvContext, Intent rcvIntent)
	{
		final String action = rcvIntent.getAction();
		if ("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			boolean samePlaylist = true;

			AudioService ap = activity.audioService;
			// samePlaylist turns false when no service is bound, or when the service holds a
			// different playlist. A bound service whose playlist is null still counts as the same,
			// because the && part is then false.
			if (ap == null || ap.getPlaylist() != null && !ap.getPlaylist().isSamePlaylist(activity.playlist))
			{
				samePlaylist = false;
			}

			// Get shuffle and repeat modes
			RepeatMode repeatMode = RepeatMode.OFF;
			// Repeat is always reset to OFF for the fresh list, while shuffle keeps whatever
			// getShuffleMode reports for the playlist being replaced.
			ShuffleMode shuffleMode = activity.getShuffleMode();

			// A null result leaves the current playlist, the list and the spinner untouched.
			Playlist list = Podcast17337_PlaylistManager.getCurrentPlaylist();
			if (list != null)
			{
				activity.playlist = list;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.adoptPlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				// Saved here right after loading; the expanded branch skips this because
				// expandPlaylist already asks the manager to save after expanding.
				activity.savePlaylist();
				if (samePlaylist)
				{
					// audioService is non-null here, because samePlaylist stays true only when a
					// service was bound.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}

				// Rebuilds the options menu so the visibility of the go-to-current-track item
				// follows the new list.
				activity.invalidateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// A load that produced nothing falls back to a fresh expansion, which also shows the
			// refresh progress.
			activity.expandPlaylist();
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean samePlaylist = true;

			AudioService ap = activity.audioService;
			if (ap == null || ap.getPlaylist() != null && !ap.getPlaylist().isSamePlaylist(activity.playlist))
			{
				samePlaylist = false;
			}

			// Get shuffle and repeat modes
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getShuffleMode();

			Playlist list = Podcast17337_PlaylistManager.getCurrentPlaylist();
			if (list != null)
			{
				activity.playlist = list;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.adoptPlaylist(activity.playlist);
				activity.refreshList(activity.getListView());

				if (samePlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}

				activity.invalidateOptionsMenu();
			}
			// The spinner is hidden whether or not a list came back.
			activity.hideRefreshProgress();
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to do
		}
		else if ("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String chunk = rcvIntent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
			if (chunk != null)
			{
				// valueOf throws IllegalArgumentException for a string that is not a
				// PlaylistStatus name.
				PlaylistStatus status = PlaylistStatus.valueOf(chunk);
				switch (status)
				{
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
