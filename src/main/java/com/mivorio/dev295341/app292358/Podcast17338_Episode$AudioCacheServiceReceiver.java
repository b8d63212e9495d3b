/*
 * Keeps an episode screen in step with broadcasts from the audio cache service. Each branch of
 * onReceive matches one action, then checks that the broadcast's URI or file name refers to the
 * episode being shown. If it does, the branch changes the activity's status text, progress bar,
 * download menu or cache record through its fields and methods. A finished download that carries
 * the autoplay extra goes on to send a PLAY intent to AudioService for the shown track. A deletion
 * shows a notice and posts DeletedRunnable2, which after a delay puts back a status taken from the
 * player or the cache.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast17338_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity this receiver reads and changes directly; onReceive uses its fields, such as
	 * downloadProgress, playlist and the two service references, as well as its methods.
	 */
	final Podcast17338_Episode episode;

	public Podcast17338_Episode$AudioCacheServiceReceiver(Podcast17338_Episode _activity) {
		episode = _activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// LOADED is matched against the cache file name rather than an episode URI. When the file
		// is this podcast's CACHE_FILE, the download menu is rebuilt from the cache's current
		// entries.
		if("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
			if(fromUri != null && fromUri.equals(Podcast17338_Episode.CACHE_FILE))
				this.episode.updateDownloadMenu();
		}
		else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			// Absent or empty URIs are dropped before the comparison. currentUri() itself returns
			// "" when no track is shown, so an empty extra would otherwise match a screen that
			// shows no episode.
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(this.episode.currentUri()))
					this.episode.updateDownloadMenu();
			}
		}
		else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(this.episode.currentUri())) {
					// The progress bar is looked up lazily and kept in the activity field.
					// FileDownloaderReceiver shares the same field, so whichever receiver runs
					// first finds the view.
					if(this.episode.downloadProgress == null)
						this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);

					if(this.episode.downloadProgress != null) {
						// The download has finished, so the bar that progress broadcasts made
						// visible is hidden again.
						this.episode.downloadProgress.setVisibility(View.GONE);
					}

					this.episode.updateDownloadMenu();

					// If the extra is absent, autoplay defaults to false, and the finished
					// download is only marked as DOWNLOADED.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
					if(autoplay)
					{
						Intent service = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);

						this.episode.setStatus(CacheStatus.PLAYING);

						if(fromUri != null && this.episode.audioCacheService != null && this.episode.playlist != null)
						{
							// -1 means no live player position. The value stays -1 while
							// AudioService is not bound, and then only the status is written, so
							// the position already stored in the cache is kept.
							int seekPosition = -1;
							if(this.episode.audioService != null)
								seekPosition = this.episode.audioService.getPosition();

							if(seekPosition != -1)
								this.episode.audioCacheService.setPositionAndStatus(fromUri, seekPosition, CacheStatus.PLAYING);
							else
								this.episode.audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
						}

						// Track index and player type 2 tie the PLAY request to this screen's
						// track. startAudioIntent also binds the player service if it is not bound
						// yet.
						service.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", this.episode.currentTrack);
						service.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
						this.episode.startAudioIntent(service);
					}
					else
					{
						this.episode.setStatus(CacheStatus.DOWNLOADED);

						// Same cache bookkeeping as in the autoplay branch, but the episode is
						// recorded as DOWNLOADED instead of PLAYING.
						if(fromUri != null && this.episode.audioCacheService != null && this.episode.playlist != null)
						{
							int seekPosition = -1;
							if(this.episode.audioService != null)
								seekPosition = this.episode.audioService.getPosition();

							if(seekPosition != -1)
								this.episode.audioCacheService.setPositionAndStatus(fromUri, seekPosition, CacheStatus.DOWNLOADED);
							else
								this.episode.audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		}
		else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(this.episode.currentUri())) {
					// The "deleted" text stays for 4500 ms. After that, DeletedRunnable2 replaces
					// it with the real player or cache status and refreshes the menu.
					this.episode.setStatusText(context.getString(R.string.status_deleted));
					if(this.episode.handler != null)
						this.episode.handler.postDelayed(new DeletedRunnable2(this), 4500);
					Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		}
		else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(this.episode.currentUri())) {
					this.episode.setStatus(CacheStatus.CANCELLED);
					this.episode.updateDownloadMenu();
				}
			}
		}
		else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(this.episode.currentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
					// A non-empty error message from the service is shown inside the error_message
					// string. Otherwise the generic ERROR label is used.
					if(errorMessage != null && errorMessage.length() > 0)
						this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						this.episode.setStatus(CacheStatus.ERROR);

					this.episode.updateDownloadMenu();
				}
			}
		}
		else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
			if(file != null && file.length() > 0) {
				if(file.equals(this.episode.currentUri())) {
					String status = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
					if(status != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant;
						// valueOf throws IllegalArgumentException for any other string.
						CacheStatus newStatus = CacheStatus.valueOf(status);

						this.episode.setStatus(newStatus);
						this.episode.updateDownloadMenu();
					}
				}
			}
		}
		
	}

    // Replaces the "deleted" text with the player's state, or else the cache status.
    static class DeletedRunnable2 implements Runnable {
        final Podcast17338_Episode$AudioCacheServiceReceiver receiver;

        DeletedRunnable2(Podcast17338_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        public void run() {
            // The checks run in order: playing wins over paused, and the cache status is used only
            // when the player is neither playing nor paused. If no service is bound, the deleted
            // text stays.
            Podcast17338_Episode episode = receiver.episode;
            if (episode.audioService != null && episode.audioService.isPlaying()) {
                episode.setStatus(CacheStatus.PLAYING);
            } else if (episode.audioService != null && episode.audioService.isPaused()) {
                episode.setStatus(CacheStatus.PAUSED);
            } else if (episode.audioCacheService != null) {
                episode.setStatus(episode.audioCacheService.getStatus(episode.currentUri()));
            }
            // The menu is refreshed so that it reflects the file no longer being in the cache.
            episode.updateDownloadMenu();
        }
    }
}
