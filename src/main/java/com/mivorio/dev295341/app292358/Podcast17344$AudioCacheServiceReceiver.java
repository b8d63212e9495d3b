/*
 * Reflects the audio cache service's broadcasts in the owning Podcast17344 activity. Status
 * changes and a loaded cache file redraw the track list. A finished or already-cached download can
 * start playback. Deletions and errors show toasts. The activity creates and registers this
 * receiver in onStart and unregisters it in onStop, and the receiver reads and writes the
 * activity's playlist, audioService, loadCacheTask and list adapter directly.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast17344$AudioCacheServiceReceiver extends BroadcastReceiver
{
	public Podcast17344$AudioCacheServiceReceiver(Podcast17344 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Redrawing the rows is all a status change needs here; the adapter is null until
			// populateList has set one, so the check is required.
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			// Playback may start only when the broadcast names a non-empty URI that is also in the
			// current playlist; i stays -1 otherwise and later becomes the track index sent to the
			// player.
			boolean canStart = uri != null && uri.length() > 0;

			int i = -1;
			if (canStart) {
				i = podcast.playlist != null ?
						podcast.playlist.indexOfUri(uri) : -1;
				canStart = i != -1;
			}

			if (canStart) {
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				if (autoplay && i != -1) {
					// A bound service is given this playlist first, so that the TRACK_INDEX in the
					// PLAY intent refers to the same list the index was looked up in.
					if (podcast.audioService != null) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.refreshPlaylist();
						podcast.audioService.setActive(true);
					}
					// The PLAY intent carries the playlist index and player type 2, the same type
					// onClick and startAudioService send; startAudioService then binds only if no
					// binding exists or is pending.
					Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null,
							podcast, AudioService.class);

					playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", i);
					playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
					podcast.startService(playIntent);
					podcast.startAudioService();
				}
			}
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			// A deletion is announced only for tracks of this podcast's playlist; URIs the
			// playlist does not contain are ignored silently.
			if (uri != null && uri.length() > 0) {
				int i = podcast.playlist != null ?
						podcast.playlist.indexOfUri(uri) : -1;

				if (i != -1) {
					Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
			// Only the LOADED broadcast for this podcast's own cache file, the one
			// AudioCacheServiceConnection requests, starts a sync task; it is kept in
			// loadCacheTask so that onStop can cancel it.
			if (filename != null && filename.equals("Podcast17344_cache.dat")) {
				podcast.loadCacheTask = new CacheStateSyncTask(podcast);
				if (podcast.loadCacheTask != null) {
					podcast.loadCacheTask.execute();
				}

				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
			// Nothing to do when a download is cancelled.
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
			// A missing or empty message produces no toast.
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	final Podcast17344 podcast;
}
