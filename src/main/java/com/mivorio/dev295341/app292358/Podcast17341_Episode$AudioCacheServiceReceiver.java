/*
 * Reacts to audio cache broadcasts for the episode screen it is built with, updating that
 * activity's status text, download progress bar and download menu items. Every action except
 * LOADED is first matched against the episode's current track URL, so events about other episodes
 * change nothing. When a download finishes, or the file was already cached, it writes the new
 * status into the bound cache, along with the player position when the audio service is bound. If
 * the broadcast asks for autoplay, it then starts playback through the activity's
 * startAudioService. It reads and writes the activity's package-visible fields directly rather
 * than through copies.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast17341_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose fields and views this receiver reads and changes; it is fixed at
	 * construction.
	 */
	final Podcast17341_Episode episode;
	public Podcast17341_Episode$AudioCacheServiceReceiver(Podcast17341_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED carries a file name instead of a URI. Only the name this screen saves its cache
		// under in onStop triggers a refresh, so loads of other cache files are ignored.
		if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
	    	String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
	    	if (filename != null && filename.equals("Podcast17341_cache.dat")) {
	    		// The cache was loaded, so refresh the download menu items
	    		episode.updateDownloadItems();
	    	}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	    	// The URI must be non-empty and equal to the current track's URL. Downloads of other
	    	// episodes therefore leave this screen alone.
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	if (fromUri != null && fromUri.length() > 0) {
	    		if (fromUri.equals(episode.getCurrentUrl())) {
	    			episode.updateDownloadItems();
	    		}
	    	}
	    } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	    		"com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	if (fromUri != null && fromUri.length() > 0) {
	    		if (fromUri.equals(episode.getCurrentUrl())) {
		    		// The progress bar is found lazily and kept in the activity field, so later
		    		// broadcasts reuse it. If the layout has no such view, hiding it is skipped.
		    		if (episode.downloadProgress == null)
		    			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		    		if (episode.downloadProgress != null)
		    			episode.downloadProgress.setVisibility(View.GONE);
		    		
		    		// Update UI first
		    		episode.updateDownloadItems();
		    			    		
		    		// Should be playing?
		    		if (intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", 
		    				false)) {
		    			// Submit the audio for play
        				Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", 
        						null, 			
        						episode.getApplicationContext(), 
        						AudioService.class);
        				// The PLAYING label is shown before the play intent is sent, so the status
        				// changes even before the service reports a state.
        				episode.showStatus(CacheStatus.PLAYING);
        				if (episode.audioCache != null && episode.playlist != null) {
        					// A position of -1 stands for "no bound service". In that case only
        					// the status is written to the cache. With a bound service, the status
        					// and the service's current position are stored together.
        					int currentPosition = 
								episode.audioService != null ? episode.audioService
										.getPosition() : -1;
        					if (currentPosition != -1) {
        						episode.audioCache.setPositionAndStatus(fromUri, currentPosition, CacheStatus.PLAYING);
        					} else {
        						episode.audioCache.setStatus(fromUri, CacheStatus.PLAYING);
        					}
        				}
    					// The track index is the one the screen shows. Player type 2 is the same
    					// value every play intent in the activity uses, and the audio service
    					// receiver tests for it.
    					playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.currentTrack);
    					playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
        				// This starts the service and binds it if it is not already bound. If it
        				// is bound, the seek bar is resynced instead.
        				episode.startAudioService(playIntent);
		    		} else {
        				// Without autoplay, the entry is marked DOWNLOADED both on screen and in
        				// the cache. The position is recorded in the same way as in the autoplay
        				// branch.
        				episode.showStatus(CacheStatus.DOWNLOADED);
        				if (episode.audioCache != null && episode.playlist != null) {
        					int currentPosition =
								episode.audioService != null ? episode.audioService
										.getPosition() : -1;
        					if (currentPosition != -1) {
        						episode.audioCache.setPositionAndStatus(fromUri, currentPosition, CacheStatus.DOWNLOADED);
        					} else {
        						episode.audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
        					}
        				}	    				
		    		}
	    		}
	    	}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
	            if (fromUri.equals(episode.getCurrentUrl())) {
	                // The deleted text appears at once. If the activity has a handler, an
	                // EpisodeCacheStateUpdater built from this receiver is run 4.5 seconds later.
	                episode.setStatusText(context.getString(R.string.status_deleted));	
	                if (episode.handler != null) {
	                	episode.handler.postDelayed(
	                			new EpisodeCacheStateUpdater(this), 
	                			4500);
	                }	            	
	                // The toast uses the activity as its context, so it is shown for this screen.
	                Toast.makeText(episode, 
	                		context.getString(R.string.downloaded_file_deleted), 
	                		Toast.LENGTH_LONG).show();
	            }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	if (fromUri != null && fromUri.length() > 0) {
	    		if (fromUri.equals(episode.getCurrentUrl())) {
	    			// The CANCELLED label is shown, then the menu items are recomputed so the
	    			// download actions match the cache's new state.
	    			episode.showStatus(CacheStatus.CANCELLED);
	    			episode.updateDownloadItems();
	    		}
	    	}
	    } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	if (fromUri != null && fromUri.length() > 0) {
	    		if (fromUri.equals(episode.getCurrentUrl())) {
	    			// A non-empty error text from the broadcast is put into the error string. When
	    			// it is missing or empty, the generic ERROR label is used instead.
	    			String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
	    			if (errorMessage != null && errorMessage.length() > 0) {
	    				episode.setStatusText(context.getString(R.string.error_message, errorMessage));
	    			} else {
	    				episode.showStatus(CacheStatus.ERROR);
	    			}
	    			episode.updateDownloadItems();
	    		}
	    	}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE identifies the track with the FILE extra rather than FROM_URI, but it
			// is still compared with the current URL.
			String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
			if (file != null && file.length() > 0) {
				if (file.equals(episode.getCurrentUrl())) {
					// Get the status
					String statusName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
					if (statusName != null) {
						// Enum.valueOf throws IllegalArgumentException for a name that is not a
						// CacheStatus constant, so the broadcast must carry an exact constant
						// name.
						CacheStatus status = CacheStatus.valueOf(statusName);
						episode.showStatus(status);
						
						episode.updateDownloadItems();
					}
				}				
			}			
		}				
	}
};
