/*
 * Keeps the episode screen's play controls, seek bar and status in step with audio-service
 * broadcasts. State changes are applied only when they come from player type 2 and concern the
 * playlist item the screen shows; anything else resets the controls to a stopped look. Position
 * changes move the seek bar and are written to the cache, and a track change switches the shown
 * episode.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17337_Episode$AudioServiceReceiver
	extends BroadcastReceiver {
	final Podcast17337_Episode episode;
	
	public Podcast17337_Episode$AudioServiceReceiver(Podcast17337_Episode episode1) {
		super();
		episode = episode1;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
			// Defaults to 0, so a broadcast without the extra never passes the type-2 check.
			int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
			// Requires the playlist's current index to be the shown track and the broadcast item
			// to match it, so state from another episode never drives this screen.
			if (playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.trackIndex && currentItem.isSameAs(episode.playlist.getCurrentItem())) {
				PlayerState state = PlayerState.valueOf(stateName);
				episode.setPlayPauseVisible(state == PlayerState.Playing);
				
				if (state == PlayerState.Playing) {
					episode.updateSeekBar();
					episode.stopTimeBlink();
					// resolveStatus lets a cache status such as DOWNLOADED override PLAYING;
					// PLAYING shows only when the cache reports NONE or is unbound.
					episode.updateStatus(episode.resolveStatus(episode.getCurrentFile(), CacheStatus.PLAYING));
				} else if (state == PlayerState.Paused) {
					episode.startTimeBlink();
					episode.updateStatus(CacheStatus.PAUSED);
				} else if (state == PlayerState.Stopped) {
					episode.resetProgress();
					episode.stopTimeBlink();
					episode.updateStatus(episode.resolveStatus(episode.getCurrentFile(), CacheStatus.STOPPED));
				} else if (state == PlayerState.Preparing) {
					episode.stopTimeBlink();
					// Check if file is in cache
					if (episode.playlist != null) {
						AudioItem ci = episode.playlist.getItem(episode.trackIndex);
						// Buffering is shown only for a remote item that is not already cached;
						// with no cache service the item counts as uncached.
						if (ci != null && ci.isRemote() && (episode.cacheService == null || !episode.cacheService.isCached(ci.getUri())))
							episode.setStatusText(episode.getString(R.string.buffering));
					}
				}

				if (PlayerState.valueOf(stateName) == PlayerState.Playing)
					episode.updateOptionsMenu();
			} else {
				// Another player or track owns playback, so this screen shows the play button and
				// a zero position.
				episode.resetProgress();
				episode.setPlayPauseVisible(false);
				episode.stopTimeBlink();
			}
		} else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
			if (episode.isCurrentFile(fileName)) {
				// The position arrives in milliseconds, matching the seek bar's range; it is saved
				// to the cache even when no seek bar is found.
				int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekPosition);
					episode.setTimeCurrent(TimeFormatter.formatMillis(seekPosition));
				}
				if (episode.cacheService != null)
					episode.cacheService.setPosition(fileName, seekPosition);
			}
		} else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		} else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
			int newTrackIndex = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
			// Skipping the already shown index avoids refilling every view and sending another
			// analytics event.
			if (newTrackIndex != episode.trackIndex) {
				episode.showTrack(newTrackIndex);
			}
		} else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
			// The error status is shown only while the audio service is bound to this screen.
			if (episode.audioService != null) {
				episode.updateStatus(CacheStatus.ERROR);
			}
		}
	}

}
