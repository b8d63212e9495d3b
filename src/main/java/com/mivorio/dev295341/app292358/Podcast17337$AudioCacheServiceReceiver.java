/*
 * Reacts to audio cache broadcasts for the Podcast17337 activity it is built with, reading and
 * driving that activity's playlist, audio service and list adapter. Status changes repaint the
 * list. A finished or already cached download whose URI is in the current playlist starts playback
 * only when the AUTOPLAY extra is true. A deleted file from the playlist and any error message
 * produce a toast, and a LOADED broadcast for the activity's cache file reloads cache metadata.
 * The activity creates and registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast17337$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * Every broadcast reads state from this activity, so the receiver is only meaningful while
	 * that activity has it registered.
	 */
	final Podcast17337 activity;
	public Podcast17337$AudioCacheServiceReceiver(Podcast17337 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context rcvContext, Intent rcvIntent)
	{
		String action = rcvIntent.getAction();
		// Repainting makes the adapter redraw its rows, so they pick up the new per-track cache
		// status.
		if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
			if (ba != null)
			{
				ba.notifyDataSetChanged();
			}
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)||
				"com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String sourceUri = rcvIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			// A missing or empty URI is ignored, so indexOfUri is never asked about it.
			if (sourceUri != null && sourceUri.length() > 0)
			{
				// Stays -1 when there is no playlist, which the next check treats the same as a
				// URI that is not in the list.
				int index = -1;
				if (activity.playlist != null)
				{
					index = activity.playlist.indexOfUri(sourceUri);
				}
				if (index != -1)
				{
					// Only downloads started with AUTOPLAY true, such as the download-and-play
					// context action, begin playback here; plain downloads just finish.
					if (rcvIntent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false))
					{
						// start playing
						if (activity.audioService != null)
						{
							// Set the playlist and prepare to play it
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refreshPlaylist();
							AudioService service = activity.audioService;
							service.setActive(true);
						}
						// The PLAY intent is sent even while audioService is still null, because
						// startService reaches AudioService either way; for example, a URI found
						// at playlist position 3 sends TRACK_INDEX 3.
						Intent serviceIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null,
								this.activity, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

						activity.startService(serviceIntent);
						// Binds afterwards unless a bind is already done or pending, so the
						// activity ends up holding the service reference.
						activity.startAudioService();
					}
				}
			}
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
			String sourceUri = rcvIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (sourceUri != null && sourceUri.length() > 0)
			{
				if (activity.playlist != null)
				{
					// The toast appears only when the deleted file belongs to this activity's
					// playlist; deletions of other URIs pass silently.
					if (activity.playlist.indexOfUri(sourceUri) != -1)
					{
						Toast.makeText(activity,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = rcvIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
			// Only the cache file that CacheServiceConnection requests triggers the reload; LOADED
			// broadcasts for any other filename are ignored.
			if (filename != null && filename.equals
					("Podcast17337_cache.dat"))
			{
				// Starts a CacheStateSyncTask, then repaints the list so the rows show the
				// reloaded state.
				activity.loadMetadata();
				BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
				if (ba != null)
				{
					ba.notifyDataSetChanged();
				}
			}
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action))
		{
			// Nothing to do
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action))
		{
			String message = rcvIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
			// A null or empty message shows nothing.
			if (message != null && message.length() > 0)
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	}
}
