/*
 * Mirrors the audio player's broadcasts onto the episode screen: the play/pause buttons, the seek
 * bar, the blinking elapsed time and the status text. A state change is applied in full only for
 * player type 2, and only when the playlist's current item is the track on screen. Any other state
 * broadcast resets progress, shows the play button and stops the blink. Position updates move the
 * seek bar and are stored in the cache as the resume point. A track change loads the new index
 * onto the screen.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17308_Episode$AudioServiceReceiver extends BroadcastReceiver 
{
    /**
     * Activity whose fields and helpers this receiver drives; registered in the activity's onStart
     * and unregistered in its onStop.
     */
    final Podcast17308_Episode episode;

    public Podcast17308_Episode$AudioServiceReceiver(Podcast17308_Episode episode) {
    	this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
			AudioItem item = intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");

            // All conditions must hold: type 2 is the type the episode's play intents carry, and
            // the index and isSameAs checks keep the screen from reacting to playback of a
            // different track.
            if (playerType == 2 && episode.playlist != null && item != null
            		&& episode.playlist.getCurrentIndex() == episode.currentTrack && item.isSameAs(episode.playlist.getCurrentItem())) {
				// PlayerState.valueOf throws if the STATE extra is null or not a constant name, so
				// every state broadcast must carry one.
				PlayerState playerState = PlayerState.valueOf(state);
				
    			episode.updatePlayButtons(playerState == PlayerState.Playing);
    			
    			if (playerState == PlayerState.Playing) {
    			    episode.refreshSeekBar();
                    episode.stopTimeBlink();
    			    
                    String currentFile = episode.getCurrentFile();
                	// resolveStatus prefers the cache's own status for the file, such as STREAMING
                	// or DOWNLOADED, and uses PLAYING only when the cache reports NONE or is
                	// unbound.
                	episode.setStatus(episode.resolveStatus(currentFile, CacheStatus.PLAYING));
    			}
    			else if (playerState == PlayerState.Paused) {
		    		episode.startTimeBlink();
                	episode.setStatus(CacheStatus.PAUSED);
    			}
    			else if (playerState == PlayerState.Stopped) {
    			    episode.resetProgress();
                    episode.stopTimeBlink();
    			    
                    String currentFile = episode.getCurrentFile();
                	episode.setStatus(episode.resolveStatus(currentFile, CacheStatus.STOPPED));
    			}
    			else if (playerState == PlayerState.Preparing) {
	    			episode.stopTimeBlink();
	    			
	    			// Buffering text is shown only for a remote item the cache does not already
	    			// hold; local, asset and cached items prepare without a message.
	    			boolean buffering = false;
	    			
					if (episode.playlist != null) {
						AudioItem currentItem = episode.playlist.getItem(episode.currentTrack);
						if (currentItem != null) {
							buffering = currentItem.isRemote();
							if (buffering && episode.audioCache != null && episode.audioCache.isCached(currentItem.getUri())) {
								buffering = false;
							}
						}
					}
                    
                    if (buffering) {
                    	episode.setStatusText(episode.getString(R.string.buffering));
                    }
    			}

				// The goto menu item is re-evaluated only for Playing, after the status has been
				// set.
				if (PlayerState.valueOf(state) == PlayerState.Playing) {
					episode.updateGotoMenuItem();
				}
            }
        	else {
    			// Another player type or another track now owns playback, so the screen drops to a
    			// stopped look without writing any cache status.
    			episode.resetProgress();
    			episode.updatePlayButtons(false);
                episode.stopTimeBlink();
        	}
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            
			// isCurrentFile rejects null and empty names, so positions for other episodes are
			// ignored.
			if (episode.isCurrentFile(file)) {
	            int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
	            // The time text follows the bar only when the bar exists, but the cache position
	            // below is written either way.
	            if (episode.getSeekBar() != null) {
	                episode.seekBar.setProgress(position);
	            	episode.setCurrentTime(TimeFormatter.formatMillis(position));
	            }
	            
	            if (episode.audioCache != null) {
	            	episode.audioCache.setPosition(file, position);
	            }
            }
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
			int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
			// Reloading only on a changed index avoids redrawing the views, and resending the Show
			// Track analytics event, for the track already shown.
			if (trackIndex != episode.currentTrack) {
				episode.loadTrack(trackIndex);
			}
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
	    	// ERROR is shown only while the player service is bound.
	    	if (episode.audioService != null) {
	            episode.setStatus(CacheStatus.ERROR);
	    	}
        }
    }
}
