/*
 * Shows the progress, cancellation and errors of file downloads on the episode screen. Each branch
 * acts only when the broadcast's FROM_URI is non-empty and equals the current file. It then
 * updates the status text and the download progress bar and refreshes the Download, Cancel and
 * Delete menu items. The episode registers the receiver in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17347_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast17347_Episode episode;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					// Progress update for current cache file download
					long progress = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0);
					// A total of 0 (or a missing extra) means the size is unknown: only the
					// downloaded byte count is shown and the progress bar is left unchanged.
					if(totalBytes > 0) {
						episode.setStatusText(TimeFormatter.formatBytesOfTotal(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Update progress bar
						Podcast17347_Episode.setDownloadProgress(episode, TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(totalBytes));
					}else {
						episode.setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					episode.updateDownloadMenuItems();
				}
			}
		}else if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					Podcast17347_Episode.displayStatus(episode, CacheStatus.CANCELLED);
					Podcast17347_Episode.hideDownloadProgress(episode);
					episode.updateDownloadMenuItems();
				}
			}
		}else if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
					// A non-empty message replaces the generic ERROR label; null or "" falls back
					// to it.
					if(message != null && message.length() > 0) {
						episode.setStatusText(context.getString(R.string.error_message, message));
					}else {
						Podcast17347_Episode.displayStatus(episode, CacheStatus.ERROR);
					}
					// Errors and cancellations both hide the progress bar, so a stale partial bar
					// is not left on screen.
					Podcast17347_Episode.hideDownloadProgress(episode);
					episode.updateDownloadMenuItems();
				}
			}
		}
	}

	public Podcast17347_Episode$FileDownloaderReceiver(Podcast17347_Episode episode) {
		super();
		this.episode = episode;
	}
}
