/*
 * Mirrors the audio service's broadcasts on the episode screen: the play and pause buttons, the
 * seek bar, the blinking elapsed time and the status line. State changes are applied only when
 * they concern the track this screen shows. Any other state change resets the progress and shows
 * the play button. Position reports move the seek bar and are also written to the cache service,
 * so the last position can be restored later.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class that listens for broadcast messages from the audio service and 
 * updates the playlist data and visual feedback.
 * 
 * @see AudioService
 */
public class Podcast17351_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast17351_Episode episode;
	
	public Podcast17351_Episode$AudioServiceReceiver(final Podcast17351_Episode e) {
		this.episode = e;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        
        if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
        	String stateName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
        	int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
        	// All four must hold: player type 2, a playlist, the playlist's current index equal to
        	// the shown track, and the broadcast item the same as that current item.
        	if (playerType == 2 && episode.playlist != null
        			&& currentItem != null && episode.playlist.getCurrentIndex() == episode.trackIndex
        		    && currentItem.isSameAs(episode.playlist.getCurrentItem())) {
        		// stateName must name a PlayerState; Enum.valueOf throws for null or unknown
        		// names.
        		PlayerState state = PlayerState.valueOf(stateName);
        		episode.updatePlayPauseButtons(state == PlayerState.Playing);
        		if (state == PlayerState.Playing) {
        			episode.updateSeekBar();
        			episode.stopTimeBlink();
        			// The cache status wins unless it is NONE, so a DOWNLOADED file shows
        			// DOWNLOADED rather than PLAYING.
        			episode.setStatus(episode.resolveStatus(episode.getCurrentFile(), CacheStatus.PLAYING));
        		} else if (state == PlayerState.Paused) {
        			episode.startTimeBlink();
        			episode.setStatus(CacheStatus.PAUSED);
        		} else if (state == PlayerState.Stopped) {
        			episode.resetProgress();
        			episode.stopTimeBlink();
        			
        			episode.setStatus(episode.resolveStatus(episode.getCurrentFile(), CacheStatus.STOPPED));
        		} else if (state == PlayerState.Preparing) {
        			episode.stopTimeBlink();
        			
	    			if (episode.playlist != null) {
	    				AudioItem item = episode.playlist.getItem(episode.trackIndex);
	    				// Buffering is shown only for a remote item the cache does not hold, or
	    				// when the cache service is not bound.
	    				if (item != null && item.isRemote() && 
	    						(episode.audioCacheService == null || !episode.audioCacheService.isCached(item.getUri())))
	    					episode.setStatusText(episode.getString(R.string.buffering));
	    			}
        		}
        		
        		if (PlayerState.valueOf(stateName) == PlayerState.Playing)
        			episode.updateGotoItem();
        	} else {
    			episode.resetProgress();
	        	episode.updatePlayPauseButtons(false);
    			episode.stopTimeBlink();
        	}
        } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
        	// Update the seek bar and record current playback position in the cache service.
        	String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
        	if (episode.isCurrentTrack(fileName)) {
	        	// A missing extra gives 0, which puts the bar at the start.
	        	int seekPos = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
	        	if (episode.getSeekBar() != null) {
		        	episode.seekBar.setProgress(seekPos);			
		        	episode.setCurrentTime(TimeFormatter.formatMillis(seekPos));
	        	}
	        	// Keeping the cached position current lets restoreCachedProgress show it when the
	        	// track is opened again.
	        	if (episode.audioCacheService != null)
	        		episode.audioCacheService.setPosition(fileName, seekPos);
	        }
        } else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        }  else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
        	// showTrack runs only when the service moved to another index; it returns early when
        	// the playlist has no item there.
        	int fromIndex = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
        	if (fromIndex != episode.trackIndex)
        		episode.showTrack(fromIndex);
        } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
			// The error status is shown only while the audio service is bound.
			if (episode.audioService != null)
				episode.setStatus(CacheStatus.ERROR);
		}
    }
}
