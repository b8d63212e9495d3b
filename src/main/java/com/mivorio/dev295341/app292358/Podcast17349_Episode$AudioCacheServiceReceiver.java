package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Receives AudioCacheService broadcasts for the episode screen. Every branch except LOADED acts
 * only when the broadcast URL equals the shown track's URL.
 */
public class Podcast17349_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	final Podcast17349_Episode activity;

	public Podcast17349_Episode$AudioCacheServiceReceiver(Podcast17349_Episode activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// if cache service broadcasts that it has loaded a cache file
		if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
			// update the menu items to reflect the loaded file
			String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
			// Only the cache file this screen saves to triggers a menu refresh.
			if (filename != null && filename.equals(Podcast17349_Episode.CACHE_FILE))
				activity.updateMenuItems();
		}
		// if cache service is downloading a file in response to a request from this activity
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(activity.getCurrentUrl())) {
				activity.updateMenuItems();
			}
		}
		// if cache service has downloaded a file in response to a request from this activity
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)
				// or if cache service indicates that a file that this activity has requested to be downloaded is already in its cache
				|| "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// get the URI of the requested file
			String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(activity.getCurrentUrl())) {
				// hide download progress bar, if applicable
				if (activity.downloadProgress == null)
					activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
				if (activity.downloadProgress != null)
					activity.downloadProgress.setVisibility(View.GONE);
				// update menu items to reflect the new cache status
				activity.updateMenuItems();
				// AUTOPLAY from the broadcast decides between starting playback and only marking
				// the file downloaded.
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				if (autoplay) {
					// begin playing the downloaded file, as autoplay was requested
					Intent startIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, activity.getApplicationContext(),
							AudioService.class);
					activity.setStatus(CacheStatus.PLAYING);
					if (url != null && activity.cacheService != null && activity.playlist != null) {
						// -1 stands for an unbound audio service. In that case the status is
						// stored without a position.
						int position = activity.audioService != null ? activity.audioService.getPosition() : -1;
						if (position != -1)
							activity.cacheService.setPositionAndStatus(url, position, CacheStatus.PLAYING);
						else
							activity.cacheService.setStatus(url, CacheStatus.PLAYING);
					}
					startIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", activity.currentTrack);
					startIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
					// Starts the service, then binds if needed or resyncs the UI at once.
					activity.startAudioService(startIntent);
				}
				else {
					// update status to reflect the downloaded file
					activity.setStatus(CacheStatus.DOWNLOADED);
					if (url != null && activity.cacheService != null && activity.playlist != null) {
						int position = activity.audioService != null ? activity.audioService.getPosition() : -1;
						if (position != -1)
							activity.cacheService.setPositionAndStatus(url, position, CacheStatus.DOWNLOADED);
						else
							activity.cacheService.setStatus(url, CacheStatus.DOWNLOADED);
					}
				}
			}
		}
		// if cache service indicates that this activity has requested the deletion of a file
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(activity.getCurrentUrl())) {
				// display deleted status
				activity.setStatusText(context.getString(R.string.status_deleted));
				if (activity.handler != null) {
					// prepare to clear status after a delay
					activity.handler.postDelayed(new EpisodeCacheStateRunnable(this), 4500L);
				}
				Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		// if cache service indicates that this activity's download request has been cancelled
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(activity.getCurrentUrl())) {
				activity.setStatus(CacheStatus.CANCELLED);
				activity.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(activity.getCurrentUrl())) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					activity.setStatusText(context.getString(R.string.error_message, errorMessage));
				else
					activity.setStatus(CacheStatus.ERROR);
				activity.updateMenuItems();
			}			
		}
		else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// This broadcast names the file in the FILE extra, not FROM_URI.
			String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
			if (url != null && url.length() > 0 && url.equals(activity.getCurrentUrl())) {
				String statusString = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a CacheStatus
					// constant.
					CacheStatus status = CacheStatus.valueOf(statusString);
					activity.setStatus(status);
					activity.updateMenuItems();
				}
			}
		}
	}
}
