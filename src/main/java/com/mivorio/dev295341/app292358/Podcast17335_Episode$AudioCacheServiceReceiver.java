/*
 * Turns cache-service broadcasts into updates on the episode screen it was built with. Each action
 * is matched by its string, and every action except LOADED is ignored unless its URI extra equals
 * the screen's current track URI, so news about other episodes changes nothing here. Handlers read
 * and write the episode's package-visible fields (downloadProgress, cacheService, audioService,
 * handler) directly. Most of them end with updateMenuItems, so option-menu visibility follows the
 * new cache state.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast17335_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose views and services every handler updates; ClearStatusTask reaches it
	 * through this field.
	 */
	final Podcast17335_Episode episode;

	public Podcast17335_Episode$AudioCacheServiceReceiver(Podcast17335_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED names a cache file rather than a track, and only the file this screen saves in
		// onStop and requests in CacheConnection refreshes the menu.
		if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
			if (filename != null && filename.equals("Podcast17335_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				// The bar is looked up on first use and kept in the episode field; if the layout
				// has none it stays null and only the hiding is skipped.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
				
				// AUTOPLAY defaults to false, so a broadcast without it only marks the track as
				// downloaded.
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				
				if (autoPlay) {
			    	Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
			    	episode.showStatus(CacheStatus.PLAYING);

		        	if (fromUri != null && episode.cacheService != null && episode.playlist != null) {
	                    // -1 stands for no bound player; then only the status is stored and the
	                    // saved position is left as it was.
	                    int progress = -1;
	                    if (episode.audioService != null) {
	                    	progress = episode.audioService.getPosition();
	                    }
	                	if (progress != -1) {
	                		episode.cacheService.setPositionAndStatus(fromUri, progress, CacheStatus.PLAYING);
	                	} else {
		                	episode.cacheService.setStatus(fromUri, CacheStatus.PLAYING);
	                	}
        			}
				    	// The PLAY intent carries this screen's track index and player type 2, the
				    	// same type the audio receiver requires before it reacts to STATE_CHANGED.
				    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.trackIndex);
				    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
				 
				    	// startPlaybackService also binds to the player when it is not bound yet.
				    	episode.startPlaybackService(playIntent);
				} else {
			    	episode.showStatus(CacheStatus.DOWNLOADED);

		        	if (fromUri != null && episode.cacheService != null && episode.playlist != null) {
	                    int progress = -1;
	                    if (episode.audioService != null) {
	                    	progress = episode.audioService.getPosition();
	                    }
	                	if (progress != -1) {
	                		episode.cacheService.setPositionAndStatus(fromUri, progress, CacheStatus.DOWNLOADED);
	                	} else {
		                	episode.cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
	                	}
        			}
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
		    	episode.setStatusText((String)context.getString(R.string.status_deleted));
		    	
		    	if (episode.handler != null) {
		    		// After 4500 ms ClearStatusTask replaces the deleted message with the current
		    		// player or cache state and refreshes the menu.
		    		episode.handler.postDelayed(new ClearStatusTask(this), 4500);
		    	}
		    	Toast.makeText(episode, (String)context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
		    	episode.showStatus(CacheStatus.CANCELLED);
				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
				// A non-empty message is shown inside the error_message pattern; a missing or
				// empty one falls back to the generic ERROR label.
				if (errorMsg != null && errorMsg.length() > 0) {
			    	episode.setStatusText((String)context.getString(R.string.error_message, errorMsg));
				}
				else {
					episode.showStatus(CacheStatus.ERROR);
				}
				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE carries the track URI under the FILE extra, not FROM_URI.
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				String statusStr = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a name that is not a CacheStatus
					// constant.
					CacheStatus status = CacheStatus.valueOf(statusStr);
			    	episode.showStatus(status);
			    	
				    episode.updateMenuItems();
				}
			}
		}
	}

    // Replaces the "deleted" text with the player's state, or else the cache status.
    static class ClearStatusTask implements Runnable {
        final Podcast17335_Episode$AudioCacheServiceReceiver receiver;

        ClearStatusTask(Podcast17335_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        public void run() {
            Podcast17335_Episode episode = receiver.episode;
            // Player state wins over cache state: playing first, then paused, then whatever the
            // cache service records for the current URI. With neither service bound, only the menu
            // is refreshed.
            if (episode.audioService != null && episode.audioService.isPlaying()) {
                episode.showStatus(CacheStatus.PLAYING);
            } else if (episode.audioService != null && episode.audioService.isPaused()) {
                episode.showStatus(CacheStatus.PAUSED);
            } else if (episode.cacheService != null) {
                episode.showStatus(episode.cacheService.getStatus(episode.getCurrentUri()));
            }
            episode.updateMenuItems();
        }
    }
}
