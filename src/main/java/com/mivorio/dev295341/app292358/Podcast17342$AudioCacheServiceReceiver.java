/*
 * Relays audio-cache broadcasts to the list activity it was built with. Status changes and a load
 * of this screen's cache file redraw the list. A finished or already-cached download of a track in
 * the activity's playlist can start playback, deleting such a track shows a toast, and errors show
 * their message. The receiver reads and writes the activity's package-visible fields (playlist,
 * audioService, cacheLoadTask) directly, so it is only useful while the activity is between
 * onStart, which registers it, and onStop, which unregisters it. An action that matches no branch
 * has no effect.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast17342$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * The activity whose list, playlist and services this receiver updates; it is set once at
	 * construction.
	 */
	final Podcast17342 activity;
	
	public Podcast17342$AudioCacheServiceReceiver(Podcast17342 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Update list view
			final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			// getListAdapter stays null until refreshList has attached an adapter, so a status
			// change that arrives before the first list load is ignored.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// Autoplay if needed
			final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			// Only a non-empty source URI can be matched. indexOfUri returns -1 for a URI that is
			// not in the playlist, so downloads of other tracks never trigger playback.
			if (fromUri != null && fromUri.length() > 0) {
				int index = -1;
				if (activity.playlist != null) {
					index = activity.playlist.indexOfUri(fromUri);
				}
				if (index != -1) {
					// This item is in our playlist
					if (intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false)) {
						// Autoplay is enabled
						if (activity.audioService != null) {
							// The service is given this playlist first so that the index sent
							// below is a position in it; e.g. index 3 means the fourth track of
							// activity.playlist, not of the playlist the service held before.
							activity.audioService.setPlaylist(activity.playlist);
	                        activity.audioService.refreshPlaylist();
	                        activity.audioService.setActive(true);
						}
						// Player type 2 is the same value that the activity's play button and
						// startAudioService send.
						final Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null,
		                		activity, AudioService.class);
		                playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
		                playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
		        		activity.startService(playIntent);
		        		// startAudioService binds only when the activity is neither bound nor
		        		// binding, so calling it after startService does not open a second
		        		// connection.
		        		activity.startAudioService();
					}
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				int index = -1;
				if (activity.playlist != null) {
					index = activity.playlist.indexOfUri(fromUri);
				}
				if (index != -1) {
					// This item is in our playlist
					final String message = activity.getString(R.string.downloaded_file_deleted);
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
			final String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
			// Only the load of this screen's own cache file triggers a resync, and other file
			// names are ignored. Each load stores a new sync task in cacheLoadTask, replacing the
			// earlier one; onStop cancels whichever is stored.
			if (fileName != null && fileName.equals("Podcast17342_cache.dat")) {
				activity.cacheLoadTask = new PlaylistCacheSyncTask(activity);
				if (activity.cacheLoadTask != null) {
					activity.cacheLoadTask.execute();
				}
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
			// Cancelling needs no feedback
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
			// A missing or empty message produces no toast.
			final String error = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
			if (error != null && error.length() > 0) {
				Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
