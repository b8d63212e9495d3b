/*
 * Shows file-downloader progress on the episode screen. For the track currently shown, PROGRESS
 * updates the status text and the download progress bar, while CANCELLED and ERROR set a status
 * and hide the bar; all three refresh the option-menu items. Broadcasts whose FROM_URI differs
 * from the current track URI are ignored.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17335_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast17335_Episode episode;

	public Podcast17335_Episode$FileDownloaderReceiver(Podcast17335_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				// Both sizes default to 0 when absent; a total of 0 or less is treated as an
				// unknown size.
				long bytesDownloaded = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0);
				
				if (totalBytes > 0) {
					// With a known total the text shows the downloaded amount of the total, using
					// the downloading_x_of_y_bytesize pattern.
					episode.setStatusText(TimeFormatter.formatBytesOfTotal(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

					// Looked up on first use and kept in the episode field, which the cache
					// receiver shares.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						// Max and progress go through the same toProgressUnits conversion so that
						// they stay comparable.
						episode.downloadProgress.setMax(TimeFormatter.toProgressUnits(totalBytes));
						episode.downloadProgress.setProgress(TimeFormatter.toProgressUnits(bytesDownloaded));
						// The bar hides once the converted progress reaches the converted total,
						// so a completed download leaves no bar showing.
						episode.downloadProgress.setVisibility(TimeFormatter.toProgressUnits(bytesDownloaded) < TimeFormatter.toProgressUnits(totalBytes) ? View.VISIBLE : View.GONE);
					}
				} else {
					// With an unknown total only the downloaded amount is shown, and the bar is
					// left as it was.
					episode.setStatusText(TimeFormatter.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
	        	}
				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
		    	episode.showStatus(CacheStatus.CANCELLED);
		    	
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
				// A non-empty message from the downloader is shown in the error_message pattern;
				// otherwise the generic ERROR label appears.
				if (errorMsg != null && errorMsg.length() > 0) {
			    	episode.setStatusText((String)context.getString(R.string.error_message, errorMsg));
				}
				else {
					episode.showStatus(CacheStatus.ERROR);
				}
				
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
			}
		}
	}
}
