/*
 * Mirrors playback broadcasts from the audio service onto the episode screen. State changes are
 * applied only when they come from the podcast player (type 2) and concern the track the screen
 * shows. Any other state change resets the seek bar and time, shows the play button and stops the
 * time blink. Position changes move the seek bar and store the position in the cache, and a track
 * change moves the screen to that track.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17347_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast17347_Episode episode;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
			// All five checks must pass: type 2, a playlist, an item in the broadcast, the
			// playlist's current index equal to the shown index, and the broadcast item matching
			// the playlist's current item.
			if (playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.trackIndex && currentItem.isSameAs(episode.playlist.getCurrentItem())) {
				PlayerState state = PlayerState.valueOf(stateName);
				Podcast17347_Episode.onPlayerStateChanged(episode, state);
				if (state == PlayerState.Playing) {
					// Update the "Goto ___ Track" menu item
					episode.updateGotoMenuItem();
				}
			} else {
				episode.resetProgress();
				Podcast17347_Episode.showPlayButton(episode);
				episode.stopTimeBlink();
			}
		} else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
			// isCurrentTrack rejects a null or empty file, so position broadcasts without FILE are
			// ignored.
			if (episode.isCurrentTrack(file)) {
				int seekTo = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekTo);
					episode.setCurrentTime(TimeFormatter.formatMillis(seekTo));
				}
				if (episode.cacheService != null) {
					// Keeping the cache's position current lets restoreSavedPosition put the bar
					// back here when the episode is opened again.
					episode.cacheService.setPosition(file, seekTo);
				}
			}
		} else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Not shown on this page
		} else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
			int track = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
			// A broadcast for the track already shown is skipped, so the views are not rebuilt.
			if (track != episode.trackIndex) {
				Podcast17347_Episode.displayTrack(episode, track);
			}
		} else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
			// The error label is shown only while the audio service is bound.
			if (episode.audioService != null) {
				// Show status text when the player fails
				Podcast17347_Episode.displayStatus(episode, CacheStatus.ERROR);
			}
		}
	}

	public Podcast17347_Episode$AudioServiceReceiver(Podcast17347_Episode episode) {
		super();
		this.episode = episode;
	}
}
