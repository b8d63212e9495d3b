/*
 * Reacts to broadcasts from the audio cache service on behalf of one episode screen, changing that
 * screen's status line, download progress bar and download menu items. The receiver holds the
 * screen and calls its helpers and fields directly. Each action except LOADED is ignored unless
 * the uri extra equals the file of the track currently shown. A finished download either starts
 * the audio service with a PLAY intent or only records the DOWNLOADED status, and in both cases
 * writes the player position into the cache when one is known. A deletion report shows a temporary
 * message that a delayed task later replaces with the live status.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Class that listens for broadcast messages from the audio cache service and 
 * updates the playlist data and visual feedback.
 * 
 * @see AudioCacheService
 */
public class Podcast17351_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * The screen whose views and service references every branch reads and writes; set once by the
	 * constructor.
	 */
	final Podcast17351_Episode episode;
	
	public Podcast17351_Episode$AudioCacheServiceReceiver(final Podcast17351_Episode e) {
		this.episode = e;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        
        if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
        	// Check if we have successfully loaded the cache.  If so, enable the Download menu item,
        	// if the current file is available for download.
        	String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
        	// Only the cache file that the screen requests when the cache service connects, and
        	// saves in onStop, counts here; a load of any other file leaves the menu alone.
        	if (filename != null && filename.equals("Podcast17351_cache.dat"))
        		episode.updateDownloadItems();
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	// The length check stops an empty uri from matching getCurrentFile, which returns an
	    	// empty string when no track is shown.
	    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	    		episode.updateDownloadItems();
	    	}
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	    		// The bar is looked up once and kept in the screen's field, which the file
	    		// downloader receiver also fills and uses.
	    		if (episode.downloadProgress == null)
	    			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	    		if (episode.downloadProgress != null)
		    		episode.downloadProgress.setVisibility(View.GONE);
	    		episode.updateDownloadItems();
            	// Autoplay is off when the extra is missing.
            	boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
            	if (autoplay) {
                	Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
            		episode.setStatus(CacheStatus.PLAYING);
            		// -1 means no position was read, for example when the audio service is not
            		// bound; then only setStatus is called on the cache, without a position.
            		int position = -1;
            		if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
            			if (episode.audioService != null)
            				position = episode.audioService.getPosition();
            			if (position != -1)
            				episode.audioCacheService.setPositionAndStatus(fromUri, position, CacheStatus.PLAYING);
                    	else
                    		episode.audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
            		}
    				playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.trackIndex);
    				// Player type 2 is the value the audio service receiver requires before it
    				// reacts to state changes, so this playback shows up on the screen.
    				playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
    				// Starts the service and binds to it if not yet bound; when already bound it
    				// refreshes the seek bar instead.
    				episode.startAudioService(playIntent);
            	} else {
            		episode.setStatus(CacheStatus.DOWNLOADED);
            		int position = -1;
            		if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
            			if (episode.audioService != null)
            				position = episode.audioService.getPosition();
            			if (position != -1)
            				episode.audioCacheService.setPositionAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
                    	else
                    		episode.audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
            		}
            	}
	    	}
	    } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	    		// The deleted message stays until the task posted below restores the live status
	    		// 4500 ms later.
	    		episode.setStatusText(context.getString(R.string.status_deleted));
		    	if (episode.handler != null)
		    		episode.handler.postDelayed(new StatusClearRunnable(this), 4500);
		    	Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	    	}
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	    		episode.setStatus(CacheStatus.CANCELLED);
	    		episode.updateDownloadItems();
	    	}
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	    		// A non-empty message is shown inside the error_message string; otherwise the
	    		// generic ERROR label is used.
	    		String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
	    		if (errorMessage != null && errorMessage.length() > 0)
	    			episode.setStatusText(context.getString(R.string.error_message, errorMessage));
	    		else 
	    			episode.setStatus(CacheStatus.ERROR);
	    		episode.updateDownloadItems();
	    	}
	    } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    	// This action carries the file in the FILE extra, not FROM_URI.
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
	    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	    		String status = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
	    		if (status != null) {
	    			// Enum.valueOf throws IllegalArgumentException for a name that is not a
	    			// CacheStatus.
	    			CacheStatus state = CacheStatus.valueOf(status);
		    		episode.setStatus(state);
		    		episode.updateDownloadItems();
	    		}
	    	} 
	    }
    }


	// Restores the status line some time after a deleted download was reported.
	static final class StatusClearRunnable implements Runnable {
		final Podcast17351_Episode$AudioCacheServiceReceiver receiver;

		StatusClearRunnable(Podcast17351_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		/**
		 * Precedence is playing, then paused, then whatever the cache reports for the current
		 * file; with neither service bound the deleted text stays, but the menu items are still
		 * refreshed.
		 */
		@Override
		public void run() {
			// The live player state wins; otherwise the cache status of the current uri is shown.
			if (receiver.episode.audioService != null && receiver.episode.audioService.isPlaying()) {
				receiver.episode.setStatus(CacheStatus.PLAYING);
			} else if (receiver.episode.audioService != null && receiver.episode.audioService.isPaused()) {
				receiver.episode.setStatus(CacheStatus.PAUSED);
			} else if (receiver.episode.audioCacheService != null) {
				receiver.episode.setStatus(receiver.episode.audioCacheService.getStatus(receiver.episode.getCurrentFile()));
			}
			receiver.episode.updateDownloadItems();
		}
	}
}
