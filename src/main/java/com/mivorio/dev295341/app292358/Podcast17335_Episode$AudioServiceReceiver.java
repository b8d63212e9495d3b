/*
 * Keeps the episode screen in step with broadcasts from the audio player service. STATE_CHANGED
 * switches the play/pause buttons, the blinking elapsed time and the status line, but only when
 * the broadcast is for player type 2 and its current item is the one this screen shows; any other
 * state broadcast resets the screen to a stopped look. POSITION_CHANGED moves the seek bar and
 * stores the position in the cache service. TRACK_CHANGED switches the screen to the new track.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17335_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast17335_Episode episode;

	public Podcast17335_Episode$AudioServiceReceiver(Podcast17335_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
			String playerState = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
			AudioItem item = intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
			
			// All checks must pass: player type 2, a loaded playlist whose current index is the
			// shown track, and a broadcast item equal to that playlist's current item. Example:
			// the player is on track 3 while this screen shows track 5, so the else branch hides
			// the pause button and zeroes the seek bar.
			if (playerType == 2 && episode.playlist != null && (item != null) && episode.playlist.getCurrentIndex() == episode.trackIndex && item.isSameAs(episode.playlist.getCurrentItem())) {
				PlayerState state = PlayerState.valueOf(playerState);
				
				episode.setPlayingView((state == PlayerState.Playing));

				if (state == PlayerState.Playing) {
					episode.updateSeekBar();
				    episode.stopTimeBlink();

				    // statusOrDefault keeps a recorded cache status such as STREAMING and falls
				    // back to PLAYING only when the cache reports NONE or is unbound.
				    episode.showStatus(episode.statusOrDefault(episode.getCurrentUri(), CacheStatus.PLAYING));
				} else if (state == PlayerState.Paused) {
					// Paused starts the blinking of the elapsed time; the other states stop it.
					episode.startTimeBlink();
					episode.showStatus(CacheStatus.PAUSED);
				} else if (state == PlayerState.Stopped) {
					episode.resetProgress();
				    episode.stopTimeBlink();

				    episode.showStatus(episode.statusOrDefault(episode.getCurrentUri(), CacheStatus.STOPPED));
				} else if (state == PlayerState.Preparing) {
				    episode.stopTimeBlink();

				    if (episode.playlist != null) {
				    	AudioItem playItem = episode.playlist.getItem(episode.trackIndex);
				    	if (playItem != null) {
				    		// Buffering is shown only for a remote item that is not cached yet;
				    		// with the cache service unbound, a remote item counts as not cached.
				    		if (playItem.isRemote() && (episode.cacheService == null || !episode.cacheService.isCached(playItem.getUri()))) {
				    			episode.setStatusText(episode.getString(R.string.buffering));
				    		}
				    	}
				    }
				}

				if (state == PlayerState.Playing) {
					// The go-to-current-track item is rechecked only for Playing.
					episode.updateGotoMenuItem();
				}
			}
			else {
				episode.resetProgress();
				episode.setPlayingView(false);
				episode.stopTimeBlink();
			}
		} else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
			// isCurrentFile rejects null and empty values, so a broadcast without FILE changes
			// nothing.
			if (episode.isCurrentFile(fromUri)) {
				int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
				
				// getSeekBar finds the bar if needed, so the field is set for the lines below.
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
			    }
	        	if (episode.cacheService != null) {
	        		// The position is stored even when the layout has no seek bar, so
	        		// updateProgressFor can restore it later.
	        		episode.cacheService.setPosition(fromUri, position);
	        	}
			}
		} else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		} else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
			int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
			// Equal indexes are skipped so the same track is not redrawn; a missing extra gives
			// -1.
			if (trackIndex != episode.trackIndex) {
				episode.showTrack(trackIndex);
			}
		} else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
			// The error label is shown only while the player is bound.
			if (episode.audioService != null) {
			    episode.showStatus(CacheStatus.ERROR);
			}
		}
	}

}
