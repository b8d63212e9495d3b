/*
 * Turns the cache service's broadcasts into work on the list screen passed to the constructor. A
 * status change or a load of the screen's own cache file redraws the list rows, and that load also
 * starts a cache-state sync task. A finished or already-cached download of an item in the current
 * playlist starts playback through the audio service when the broadcast asks for autoplay. A
 * deletion of a playlist item and an error message each show a toast. The receiver reads and
 * writes the activity's package-visible fields (playlist, audioService, metadataTask) directly.
 * The activity creates and registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public 	   class 									Podcast17351$AudioCacheServiceReceiver
		extends BroadcastReceiver {

	/**
	 * The screen every branch acts on; it is set once in the constructor and its list, playlist
	 * and services are read at each broadcast.
	 */
	final Podcast17351									activity						/* no default */;

	public 			Podcast17351$AudioCacheServiceReceiver(Podcast17351 podcast) {
		super();
		activity = podcast;
	}//c

    @Override
    public 	 void 									onReceive(
    													Context context
    												  , Intent intent) {
		final Podcast17351 app1 = activity;
		final String action = intent.getAction();
		// A status change names no item, so the whole list is redrawn; getListAdapter is null
		// until updateListAdapter first sets an adapter.
		if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			// A missing or empty FROM_URI is ignored, and so is a uri the current playlist does
			// not contain (indexOfUri gives -1), so a download outside this screen's playlist
			// never starts playback here.
			if (fromUri != null && fromUri.length() > 0) {
				final Playlist playlist = activity.playlist;
				int index = -1;
				if (playlist != null) {
					index = playlist.indexOfUri(fromUri);
				}
				if (index != -1) {
					boolean autoplay = 
						intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
					if (autoplay) {
						if (activity.audioService != null) {
							// This playlist is handed to a bound service before the PLAY intent
							// goes out, so the TRACK_INDEX below refers to it; with no bound
							// service the intent alone starts the service and bindAudioService
							// binds it afterwards.
							activity.audioService.setPlaylist(playlist);
					    	activity.audioService.refreshPlaylist();
					    	activity.audioService.setActive(true); 
						}
						Intent serviceIntent = new Intent(
								"com.mivorio.dev295341.app292358.audio.action.PLAY", null,
								activity, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
								index);
						serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
						activity.startService(serviceIntent);
						activity.bindAudioService();
					}
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				Playlist playlist = activity.playlist;
				int index = -1;
				if (playlist != null) {
					index = playlist.indexOfUri(fromUri);
				}
				if (index != -1) {
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
			// once the cache list is loaded, refresh the metadata and the list
			String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
			if (filename != null) {
				// Only the file that AudioCacheServiceConnection asked for with requestCache
				// triggers the sync; a LOADED broadcast for any other filename is ignored. The new
				// task replaces metadataTask, which onStop cancels.
				if (filename.equals("Podcast17351_cache.dat")) {
					activity.metadataTask = new CacheStateSyncTask(activity);
					if (activity.metadataTask != null) {
						activity.metadataTask.execute();
					}
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
			// nothing to do
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) { 
			String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
			// A null or empty message shows nothing.
			if (message != null && message.length() > 0) {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		}
	}//oR

}//aCSR
