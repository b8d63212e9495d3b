/*
 * Turns cache-service broadcasts into updates on the episode screen it was built with. Every
 * branch except LOADED and STATUS_CHANGE first requires a non-empty FROM_URI equal to the screen's
 * current file, so news about other episodes is ignored. Depending on the action, it rewrites the
 * status text, hides the download progress bar, stores a cache status, refreshes the Download,
 * Cancel and Delete menu items, or starts playback after a download that asked for autoplay. The
 * episode registers this receiver in onStart and unregisters it in onStop, so it only acts while
 * the screen is started.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast17347_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Screen the broadcasts act on, set once by the constructor; every branch reads or writes its
	 * state.
	 */
	final Podcast17347_Episode episode;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
			// Only this podcast's cache file counts; a LOADED broadcast naming any other file name
			// leaves the menus as they are.
			if(file != null && file.equals("Podcast17347_cache.dat")) {
				// Cache file load completed
				episode.updateDownloadMenuItems();
			}
		}else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				// Other episodes send the same action while they download, so only the shown file
				// triggers a menu refresh.
				if(fromUri.equals(episode.getCurrentFile())) {
					episode.updateDownloadMenuItems();
				}
			}
		}else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					// DOWNLOADED and ALREADY_IN_CACHE share this path: either way the file is now
					// local, so the progress bar is hidden.
					Podcast17347_Episode.hideDownloadProgress(episode);
					episode.updateDownloadMenuItems();
					// Set by a "download and play" request; a missing extra reads as false and
					// takes the DOWNLOADED branch.
					boolean isAutoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
					if(isAutoPlay) {
						// Start playing the downloaded track
						Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
						Podcast17347_Episode.displayStatus(episode, CacheStatus.PLAYING);
						// Stores PLAYING in the cache, together with the player's position when an
						// audio service is bound (see updateCacheStatus).
						Podcast17347_Episode.updateCacheStatus(episode, fromUri, CacheStatus.PLAYING);
						playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.trackIndex);
						// Player type 2 is the value the audio-service receiver requires before it
						// applies state broadcasts to this screen.
						playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
						// Starts the service, and binds to it unless the screen is already bound.
						Podcast17347_Episode.startAudio(episode, playIntent);
					}else {
						Podcast17347_Episode.displayStatus(episode, CacheStatus.DOWNLOADED);
						Podcast17347_Episode.updateCacheStatus(episode, fromUri, CacheStatus.DOWNLOADED);
					}
				}
			}
		}else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
			// Downloaded file was DELETED
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					episode.setStatusText(context.getString(R.string.status_deleted));
					if(episode.handler != null) {
						// After 4500 ms a DeletedStatusReset built with this receiver runs on the
						// screen's handler.
						episode.handler.postDelayed(new DeletedStatusReset(this), 4500L);
					}
					// The toast shows even when the status text view is missing.
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		}else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					Podcast17347_Episode.displayStatus(episode, CacheStatus.CANCELLED);
					episode.updateDownloadMenuItems();
				}
			}
		}else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
					// A non-empty message from the service replaces the generic ERROR label; null
					// or "" falls back to it.
					if(message != null && message.length() > 0) {
						episode.setStatusText(context.getString(R.string.error_message, message));
					}else {
						Podcast17347_Episode.displayStatus(episode, CacheStatus.ERROR);
					}
					episode.updateDownloadMenuItems();
				}
			}
		}else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Podcast cache status has changed
			String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
			// STATUS_CHANGE names the file in the FILE extra, not FROM_URI, and it is checked
			// against the current file in the same way.
			if(file != null && file.length() > 0 && file.equals(episode.getCurrentFile())) {
				String statusKey = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
				if(statusKey != null) {
					// Enum.valueOf throws IllegalArgumentException for a key that names no
					// CacheStatus constant.
					CacheStatus status = CacheStatus.valueOf(statusKey);
					// Status changed and it's for the current podcast
					// Update the status text in the podcast episode page header
					Podcast17347_Episode.displayStatus(episode, status);
					// Update "Download"/"Cancel Download"/"Delete" menu items
					episode.updateDownloadMenuItems();
				}
			}
		}
	}

	public Podcast17347_Episode$AudioCacheServiceReceiver(Podcast17347_Episode episode) {
		super();
		this.episode = episode;
	}
}
