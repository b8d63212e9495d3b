/*
 * Turns audio service broadcasts into changes on the episode screen: the play/pause buttons, seek
 * bar, blinking elapsed time and status text. A state change is applied only if it comes from
 * player type 2 and names the same track and item the screen shows; any other state change resets
 * the display. Position updates also write the position into the cache, and a track change loads
 * the new index into the activity. NOW_PLAYING_TEXT_CHANGED is accepted but leaves the screen
 * unchanged.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A {@link BroadcastReceiver receiver} for handling the state broadcasts from the {@link AudioService service}.
 */
public class Podcast17341_Episode$AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * The activity whose controls and cache this receiver updates.
		 */
		final Podcast17341_Episode episode;
		public Podcast17341_Episode$AudioServiceReceiver(Podcast17341_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
				// For example, the screen shows track 3, and the broadcast has type 2 and an item
				// that matches the playlist's current item at index 3: the state is applied. If
				// the playlist's current index is 4, the else branch resets the display.
				boolean currentTrack = (type == 2 && 
						episode.playlist != null &&
						currentItem != null &&
						(episode.playlist.getCurrentIndex() == episode.currentTrack && currentItem.isSameAs(episode.playlist.getCurrentItem())));
				if (currentTrack) {
					// Enum.valueOf throws for a null name or an unknown one, so STATE must hold a
					// PlayerState constant name.
					PlayerState playerState = PlayerState.valueOf(state);
					boolean playing = (playerState == PlayerState.Playing);
					episode.setPlayPauseVisible(playing);
					if (playerState == PlayerState.Playing) {
						episode.syncSeekBar();
						episode.stopTimeBlink();
						
						// The cache's stored status for the URL takes priority. PLAYING is shown
						// only when the cache reports NONE or no cache is bound.
						episode.showStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.PLAYING));
						
					} else if (playerState == PlayerState.Paused) {
						// A pause leaves the elapsed time blinking through the progress ticker
						// until a later state stops it.
						episode.startTimeBlink();
						
						episode.showStatus(CacheStatus.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						episode.resetProgress();
						episode.stopTimeBlink();
						
						episode.showStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.STOPPED));

					} else if (playerState == PlayerState.Preparing) {
						episode.stopTimeBlink();
						
						// Show buffering status
						if (episode.playlist != null) {
							// Buffering is shown only for remote items that are not in the cache.
							// When no cache is bound, every remote item counts as uncached.
							AudioItem currentItem2 = episode.playlist.getItem(episode.currentTrack);
							if (currentItem2 != null && currentItem2.isRemote() && 
									(episode.audioCache == null || !episode.audioCache.isCached(currentItem2.getUri())))
								episode.setStatusText(episode.getString(R.string.buffering));
						}
					}
							
					// The goto-track menu item is refreshed only on Playing. Other states leave
					// its visibility as it was.
					if (PlayerState.valueOf(state) == PlayerState.Playing) {
						episode.updateGotoTrackItem();
					}
				} else {
					// Not this track: reset the display
					episode.resetProgress();
					episode.setPlayPauseVisible(false);
					episode.stopTimeBlink();					
				}
				
			} else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
		    	String fileUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
		    	// isCurrentTrack rejects null and empty URIs, so position broadcasts without a
		    	// FILE extra are dropped.
		    	if (episode.isCurrentTrack(fileUri)) {
		    		int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
		    		// The seek bar and time text both use milliseconds, the same unit setMax uses
		    		// in loadTrack and syncSeekBar.
		    		if (episode.getSeekBar() != null) {
						episode.seekBar.setProgress(seekPosition);
						
						String currentText = TimeFormatter.formatMillis(seekPosition);
						episode.setCurrentTime(currentText);
					}
					if (episode.audioCache != null) {
						// The position is saved even when the seek bar view is missing, so
						// reopening the track can restore it.
						episode.audioCache.setPosition(fileUri, seekPosition);
					}
		    	}
			} else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
		    	// A missing extra gives -1. loadTrack ignores any index for which the playlist
		    	// returns no item.
		    	int newTrack = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
		    	if (newTrack != episode.currentTrack) {
		    		episode.loadTrack(newTrack);
		    	}
			} else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
		        // An error is shown only while the activity holds a bound service.
		        if (episode.audioService != null) {
		        	episode.showStatus(CacheStatus.ERROR);
		        }				
			}
		}
		
	}
