package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives AudioService broadcasts and mirrors player state, position and track changes onto the
 * episode screen.
 */
public class Podcast17349_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast17349_Episode activity;

	public Podcast17349_Episode$AudioServiceReceiver(Podcast17349_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
			String stateString = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
			final boolean isForCurrentTrack = currentItem != null;
			// Only type-2 broadcasts whose item matches the playlist's current item, while the
			// playlist's current index equals the shown track, update the state display. Any other
			// broadcast resets progress and shows Play.
			if (playerType == 2
						&& activity.playlist != null && isForCurrentTrack
							&& activity.playlist.getCurrentIndex() == activity.currentTrack
							&& currentItem.isSameAs(activity.playlist.getCurrentItem())) {
				// stateString must name a PlayerState constant, or valueOf throws.
				PlayerState state = PlayerState.valueOf(stateString);
				activity.updatePlayButtons(state == PlayerState.Playing);
				if (state == PlayerState.Playing) {
					activity.syncPlayerUi();
					activity.stopTimeBlink();
					activity.setStatus(activity.getStatusOr(activity.getCurrentUrl(), CacheStatus.PLAYING));
				}
				else if (state == PlayerState.Paused) {
					activity.startTimeBlink();
					activity.setStatus(CacheStatus.PAUSED);
				}
				else if (state == PlayerState.Stopped) {
					activity.resetProgress();
					activity.stopTimeBlink();
					activity.setStatus(activity.getStatusOr(activity.getCurrentUrl(), CacheStatus.STOPPED));
				}
				else if (state == PlayerState.Preparing) {
					activity.stopTimeBlink();
					if (activity.playlist != null) {
						AudioItem playingItem = activity.playlist.getItem(activity.currentTrack);
						if (playingItem != null && playingItem.isRemote()) {
							if (activity.cacheService == null || !activity.cacheService.isCached(playingItem.getUri()))
								activity.setStatusText(activity.getString(R.string.buffering));
						}
					}
				}
				if (PlayerState.valueOf(stateString) == PlayerState.Playing)
					activity.updateGotoItem();
			}
			else {
				activity.resetProgress();
				activity.updatePlayButtons(false);
				activity.stopTimeBlink();
			}
		}
		else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
			if (activity.isCurrentFile(filename)) {
				// Defaults to 0 when the extra is absent. The value is also stored as the resume
				// point for this file.
				int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
				if (activity.getSeekBar() != null) {
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.formatMillis(position));
				}
				if (activity.cacheService != null)
					activity.cacheService.setPosition(filename, position);
			}
		}
		// if audio service indicates that now playing text should be updated
		else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// nothing is updated on this screen
		}
		// if audio service indicates that it has changed to playing a different track
		else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
			// retrieve the index of the new current track
			int track = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
			// only alter display if it is not already in sync
			if (track != activity.currentTrack)
				activity.showTrack(track);
		}
		// if audio service indicates that an error occurred
		else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
			// Shown only while the audio service is bound.
			if (activity.audioService != null)
				activity.setStatus(CacheStatus.ERROR);
		}
	}
}
