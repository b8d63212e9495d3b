/*
 * Keeps the episode screen in step with the audio cache service by reacting to its broadcasts.
 * Each handled action except LOADED first checks that the broadcast's URI or file extra equals the
 * screen's current file, so events for other episodes are ignored. Depending on the action, the
 * receiver refreshes the status text, hides the download bar and updates the options menu items.
 * When a finished download is marked for autoplay, it also records PLAYING in the cache and starts
 * the audio service. It reads and writes the episode's package-visible fields directly, and the
 * service fields may be null while unbound.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast17308_Episode$AudioCacheServiceReceiver extends BroadcastReceiver 
{
    /**
     * Activity whose views, cache and player fields this receiver reads and updates; the activity
     * registers the receiver in onStart and unregisters it in onStop.
     */
    final Podcast17308_Episode episode;

    public Podcast17308_Episode$AudioCacheServiceReceiver(Podcast17308_Episode episode) {
    	this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // LOADED is matched on a cache file name rather than a URI: the activity saves its cache
        // under "Podcast17308_cache.dat" in onStop, so only a load of that same file refreshes the
        // menu.
        if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
            String cacheFileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            if (cacheFileName != null && cacheFileName.equals("Podcast17308_cache.dat")) {
                episode.updateMenuItems();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // The length check keeps an empty URI from matching getCurrentFile, which returns an
            // empty string when no track is loaded.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
            	episode.updateMenuItems();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	        	// The download bar is looked up on first use and kept on the activity; if the
	        	// layout has no such view, the field stays null and the hide step is skipped.
	        	if (episode.downloadProgress == null) {
            		episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
            	}
            	if (episode.downloadProgress != null) {
        			episode.downloadProgress.setVisibility(View.GONE);
                }
	        	
	            episode.updateMenuItems();

	            // The AUTOPLAY key is the one the activity's download-and-play fallback intent
	            // sets to true; a missing extra means no autoplay, so the file is only marked
	            // DOWNLOADED.
	            boolean playWhenDownloaded = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
	            if (playWhenDownloaded) {
	            	Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
	            	
	            	episode.setStatus(CacheStatus.PLAYING);
	            	
	            	// Both branches write the status together with the player's position when the
	            	// audio service is bound, so the resume point follows the player; position
	            	// stays -1 when the service is unbound or reports -1, and then only the status
	            	// is written.
	            	if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
	            		int position = -1;
	            		if (episode.audioService != null) {
	            			position = episode.audioService.getPosition();
	            		}
		            	if (position != -1) {
		            		episode.audioCache.setPositionAndStatus(fromUri, position, CacheStatus.PLAYING);
		            	}
		            	else {
		            		episode.audioCache.setStatus(fromUri, CacheStatus.PLAYING);
		            	}
	            	}
	            	
	            	// The track index comes from the activity, not the broadcast, so playback
	            	// starts on the track the screen shows; player type 2 is the type the audio
	            	// service receiver filters on.
	            	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.currentTrack);
	    			playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
	            	episode.startAudioService(playIntent);
	            }
	            else {
	        		episode.setStatus(CacheStatus.DOWNLOADED);
	            	
	            	if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
	            		int position = -1;
	            		if (episode.audioService != null) {
	            			position = episode.audioService.getPosition();
	            		}
		            	if (position != -1) {
		            		episode.audioCache.setPositionAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
		            	}
		            	else {
		            		episode.audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
		            	}
	            	}
	            }
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
            	// The deleted notice is shown at once and a ReceiverStateRunnable built from this
            	// receiver is posted 4.5 seconds later; with no handler nothing is posted, but the
            	// toast still appears.
            	episode.setStatusText(context.getString(R.string.status_deleted));
        		if (episode.handler != null) {
			        episode.handler.postDelayed(new ReceiverStateRunnable
		        		(this), 4500L);
        		}

            	Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
            	episode.setStatus(CacheStatus.CANCELLED);

            	episode.updateMenuItems();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // An error with text is shown through the error_message format string; a null or
                // empty message falls back to the generic ERROR label.
                if (message != null && message.length() > 0) {
                	episode.setStatusText(context.getString(R.string.error_message, message));
                }
                else {
                	episode.setStatus(CacheStatus.ERROR);
                }
            	
                episode.updateMenuItems();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile())) {
            	String statusText = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
            	if (statusText != null) {
            		// CacheStatus.valueOf throws IllegalArgumentException unless the STATUS extra
            		// is exactly a constant name, so senders must use the enum names.
            		CacheStatus status = CacheStatus.valueOf(statusText);
                	episode.setStatus(status);
	            	episode.updateMenuItems();
            	}
            }
        }
    }
}
