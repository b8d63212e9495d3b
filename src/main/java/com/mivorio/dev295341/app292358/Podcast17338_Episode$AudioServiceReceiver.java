/*
 * Mirrors the audio player's broadcasts onto an episode screen. State changes drive the play and
 * pause buttons, the blinking elapsed time and the status text, but only when the player is
 * playing this podcast's playlist and its current item is the track being shown. Any other player
 * state makes the screen look idle. Position broadcasts move the seek bar and are also saved in
 * the cache service, so a later visit resumes there. Track changes switch the screen to the new
 * track index.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17338_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast17338_Episode episode;
			
	public Podcast17338_Episode$AudioServiceReceiver(Podcast17338_Episode _activity) {
		episode = _activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
			AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
			// Player type 2 is the type this activity puts on its own PLAY and START intents.
			// Together with the index and item checks, this makes sure the broadcast concerns the
			// very track on screen.
			if(playerType == 2 && this.episode.playlist != null && item != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrack && item.isSameAs(this.episode.playlist.getCurrentItem())) {
				PlayerState playerState = PlayerState.valueOf(state);
				
				this.episode.updateButtons(playerState == PlayerState.Playing);
				if(playerState == PlayerState.Playing) {
					this.episode.syncPlayback();
					this.episode.stopTimeBlink();

					// While playing, a cache status such as STREAMING or DOWNLOADED is kept if the
					// cache has one; PLAYING is shown only when the cache reports NONE.
					this.episode.setStatus(this.episode.statusOrDefault(this.episode.currentUri(), CacheStatus.PLAYING));
				}
				else if(playerState == PlayerState.Paused) {
					this.episode.startTimeBlink();

					this.episode.setStatus(CacheStatus.PAUSED);
				}
				else if(playerState == PlayerState.Stopped) {
					this.episode.resetProgress();
					this.episode.stopTimeBlink();

					this.episode.setStatus(this.episode.statusOrDefault(this.episode.currentUri(), CacheStatus.STOPPED));
				}
				else if(playerState == PlayerState.Preparing) {
					this.episode.stopTimeBlink();
					if(this.episode.playlist != null) {
						AudioItem item2 = this.episode.playlist.getItem(this.episode.currentTrack);
						if(item2 != null) {
							// Buffering is shown only for a remote item that is not in the cache.
							// A cached or local file starts without that message.
							if(item2.isRemote() && (this.episode.audioCacheService == null || !this.episode.audioCacheService.isCached(item2.getUri())))
								this.episode.setStatusText(this.episode.getString(R.string.buffering));
						}
					}
				}

				// Only the Playing state refreshes the go-to-current-track menu item.
				if(PlayerState.valueOf(state) == PlayerState.Playing)
					this.episode.updateMenuItems();
			}
			else {
				// A broadcast about another player, playlist or track leaves this screen idle: the
				// seek bar goes to 0, the play button is shown, and the time stops blinking.
				this.episode.resetProgress();
				this.episode.updateButtons(false);
				this.episode.stopTimeBlink();
			}
		}
		else if("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
			// isCurrentUri rejects null and empty file names, so only positions for the shown
			// episode get through.
			if(this.episode.isCurrentUri(file)) {
				int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
				
				if(this.episode.getSeekBar() != null)
				{
					this.episode.seekBar.setProgress(seekPosition);
					this.episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}

				if(this.episode.audioCacheService != null) {
					// The position is stored for the file as well, so the seek bar can be restored
					// from the cache when the player is no longer on this track.
					this.episode.audioCacheService.setPosition(file, seekPosition);
				}
			}
		}
		else if("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		}
		else if("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
			int currentTrack = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
			// A broadcast for the track already shown is ignored. A missing extra gives -1.
			if(currentTrack != this.episode.currentTrack)
				this.episode.showTrack(currentTrack);
		}
		else if("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
			if(this.episode.audioService != null) {
				this.episode.setStatus(CacheStatus.ERROR);
			}
		}
	}
}
