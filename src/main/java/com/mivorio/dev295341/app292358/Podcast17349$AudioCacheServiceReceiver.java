/*
 * Reacts to cache-service broadcasts on behalf of the Podcast17349 activity it is built with. A
 * status change redraws the list through the list adapter. A load of the cache file starts a
 * CacheRefreshTask and also redraws the list. A finished or already-cached download of a track in
 * the current playlist that carries the autoplay extra hands the playlist to the audio service and
 * starts that track. Deleting a playlist track, or an error with text, shows a toast. The receiver
 * reads and writes the activity's package-private playlist, audioService and cacheLoader fields
 * directly, so it sees whatever state the activity holds at that moment.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * A BroadcastReceiver that listens for Intents from the AudioCacheService and
 * updates the Activity (e.g. list view) accordingly.
 */
public class Podcast17349$AudioCacheServiceReceiver extends
	BroadcastReceiver {

    /**
     * The activity whose list, playlist and services each broadcast acts on; it is fixed in the
     * constructor.
     */
    final Podcast17349 podcast;

    public Podcast17349$AudioCacheServiceReceiver(
	    Podcast17349 podcast) {
	this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	final Podcast17349 activity = podcast;

	final String action = intent.getAction();

	if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    final BaseAdapter adapter = (BaseAdapter) podcast
		    .getListAdapter();
	    // The adapter is still null until the activity's first refreshList, so a broadcast that
	    // arrives before then changes nothing.
	    if (adapter != null) {
		adapter.notifyDataSetChanged();
	    }
	} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)
		|| "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	    final String fromUri = intent
		    .getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    // A missing or empty FROM_URI is ignored. index stays -1 when no playlist is loaded, and
	    // that alone blocks autoplay.
	    if ((fromUri != null) && (fromUri.length() > 0)) {
		int index = -1;
		if (podcast.playlist != null) {
		    index = podcast.playlist.indexOfUri(fromUri);
		}
		// Playback needs both a track found in this playlist and AUTOPLAY set; the extra defaults
		// to false, so a broadcast without it only ends the download.
		if ((index != -1)
			&& intent
				.getBooleanExtra(
					"com.mivorio.dev295341.app292358.extra.AUTOPLAY",
					false)) {
		    // When the service is bound it gets this playlist first, so the TRACK_INDEX sent below
		    // points into the same list. When it is not bound, the PLAY intent still goes out and
		    // startAudioService binds afterwards.
		    if (podcast.audioService != null) {
			podcast.audioService
				.setPlaylist(podcast.playlist);
			podcast.audioService.refreshPlaylist();
			podcast.audioService.setActive(true);
		    }
		    final Intent startIntent = new Intent(
			    "com.mivorio.dev295341.app292358.audio.action.PLAY",
			    null, activity,
			    AudioService.class);
		    startIntent
			    .putExtra(
				    "com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
				    index);
		    startIntent
			    .putExtra(
				    "com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
				    2);
		    podcast.startService(startIntent);
		    podcast.startAudioService();
		}
	    }
	} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
	    final String cacheUri = intent
		    .getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");

	    if ((cacheUri != null) && (cacheUri.length() > 0)) {
		// The toast only appears for a URI in the current playlist; deletions of other files pass
		// silently.
		if ((podcast.playlist != null)
			&& (podcast.playlist
				.indexOfUri(cacheUri) != -1)) {
		    Toast.makeText(podcast,
			    R.string.downloaded_file_deleted,
			    Toast.LENGTH_LONG).show();
		}
	    }
	} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
	    final String filename = intent
		    .getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");

	    // If the cached service just loaded the cache file, then
	    // update the
	    // list.
	    if ((filename != null)
		    && filename
			    .equals("Podcast17349_cache.dat")) {
		// A new task replaces any earlier one held in cacheLoader, which onStop cancels. The
		// redraw below runs at once and does not wait for the task.
		podcast.cacheLoader = new CacheRefreshTask(
			activity);
		if (podcast.cacheLoader != null) {
		    podcast.cacheLoader
			    .execute();
		}

		final BaseAdapter adapter = (BaseAdapter) podcast
			.getListAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
	} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
	    final String message = intent
		    .getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");

	    // An error with a null or empty message shows nothing.
	    if ((message != null) && (message.length() > 0)) {
		Toast.makeText(podcast, message,
			Toast.LENGTH_LONG).show();
	    }
	}
    }

}
