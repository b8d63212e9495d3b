/*
 * Turns cache-service broadcasts into updates of the episode screen it was built with. Every
 * branch except LOADED reads a file URI from an extra and acts only when it equals the screen's
 * current file, so broadcasts about other episodes are ignored. Depending on the action, it
 * refreshes the options menu, rewrites the status text, hides the download bar or records status
 * and position in the cache service. For a finished download flagged AUTOPLAY, it starts playback
 * through the screen's audio-service path. A deletion notice is replaced after a delay by a small
 * runnable that reads the live player and cache state.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast17337_Episode$AudioCacheServiceReceiver
	extends BroadcastReceiver {
	/**
	 * Screen whose views and service fields each branch reads and writes; set once by the
	 * constructor.
	 */
	final Podcast17337_Episode episode;
	
	public Podcast17337_Episode$AudioCacheServiceReceiver(Podcast17337_Episode arg) {
		super();
		episode = arg;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED is matched by cache file name rather than by URI. The name is the one the screen
		// requests on connection and saves in onStop, so only this podcast's cache loading
		// refreshes the menu.
		if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
			if (fileName != null && fileName.equals("Podcast17337_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0) {
				// The length check above keeps an empty URI from matching the empty string that
				// getCurrentFile returns when no track is shown.
				if (fileName.equals(episode.getCurrentFile())) {
					episode.updateMenuItems();
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0) {
				if (fileName.equals(episode.getCurrentFile())) {
					// The bar is looked up lazily and stored on the screen so later broadcasts
					// reuse it; it is hidden because the file is now complete.
					if (episode.downloadProgress == null) episode.downloadProgress = ((ProgressBar) episode.findViewById(R.id.download_progress));
					if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);

					episode.updateMenuItems();

					// AUTOPLAY defaults to false, so a broadcast without it only marks the file as
					// downloaded.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
						episode.updateStatus(CacheStatus.PLAYING);
						
						if (fileName != null && episode.cacheService != null && episode.playlist != null) {
							// -1 stands for no bound audio service; then only the status is
							// written and the saved position is left as it was.
							int seekPosition = episode.audioService != null ? episode.audioService.getPosition() : -1;
							if (seekPosition != -1)
								episode.cacheService.setPositionAndStatus(fileName, seekPosition, CacheStatus.PLAYING);
							else
								episode.cacheService.setStatus(fileName, CacheStatus.PLAYING);
						}
						
						// Player type 2 is the value the audio-service receiver requires before it
						// reacts to state changes for this screen.
						playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.trackIndex);
						playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
						episode.startAudioService(playIntent);
					} else {
						episode.updateStatus(CacheStatus.DOWNLOADED);

						if (fileName != null && episode.cacheService != null && episode.playlist != null) {
							int seekPosition = episode.audioService != null ? episode.audioService.getPosition() : -1;
							if (seekPosition != -1)
								episode.cacheService.setPositionAndStatus(fileName, seekPosition, CacheStatus.DOWNLOADED);
							else
								episode.cacheService.setStatus(fileName, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0) {
				if (fileName.equals(episode.getCurrentFile())) {
					episode.setStatusText(context.getString(R.string.status_deleted));
					if (episode.handler != null) {
						// After 4500 ms the runnable swaps the deleted message for the live player
						// or cache state; with no handler the message stays.
						episode.handler.postDelayed(new EpisodeStatusResetRunnable(this), 4500);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0) {
				if (fileName.equals(episode.getCurrentFile())) {
					episode.updateStatus(CacheStatus.CANCELLED);
					episode.updateMenuItems();
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0) {
				if (fileName.equals(episode.getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
					// A non-empty message is shown through the error_message format; otherwise the
					// generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						episode.updateStatus(CacheStatus.ERROR);
					}
					episode.updateMenuItems();
				}
			}
		} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
			if (fileName != null && fileName.length() > 0) {
				if (fileName.equals(episode.getCurrentFile())) {
					String stateName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
					if (stateName != null) {
						// valueOf needs the exact enum constant name and throws
						// IllegalArgumentException for any other string.
						CacheStatus newState = CacheStatus.valueOf(stateName);
						episode.updateStatus(newState);
						episode.updateMenuItems();
					}
				}
			}
		}
	}

    // Replaces the "deleted" text with the player's state, or else the cache status.
    static class EpisodeStatusResetRunnable implements Runnable {
        final Podcast17337_Episode$AudioCacheServiceReceiver receiver;

        EpisodeStatusResetRunnable(Podcast17337_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        public void run() {
            Podcast17337_Episode episode = receiver.episode;
            // Playing is tested before paused, and the cache status is the fallback. With neither
            // service bound the deleted text stays, though the menu is still refreshed.
            if (episode.audioService != null && episode.audioService.isPlaying()) {
                episode.updateStatus(CacheStatus.PLAYING);
            } else if (episode.audioService != null && episode.audioService.isPaused()) {
                episode.updateStatus(CacheStatus.PAUSED);
            } else if (episode.cacheService != null) {
                episode.updateStatus(episode.cacheService.getStatus(episode.getCurrentFile()));
            }
            episode.updateMenuItems();
        }
    }
}
