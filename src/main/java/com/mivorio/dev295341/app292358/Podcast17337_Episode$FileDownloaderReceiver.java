/*
 * Shows file-downloader progress, cancellation and errors on the episode screen, but only for its
 * current file. Progress updates the status text and, when the total size is known, the download
 * bar; cancel and error hide the bar. Each handled broadcast ends by refreshing the options menu,
 * and other actions are ignored.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17337_Episode$FileDownloaderReceiver
	extends BroadcastReceiver {
	final Podcast17337_Episode episode;
	
	public Podcast17337_Episode$FileDownloaderReceiver(Podcast17337_Episode arg) {
		super();
		episode = arg;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0) {
				if (fileName.equals(episode.getCurrentFile())) {
					// Both sizes default to 0; a total of 0 means the size is unknown and leads to
					// the plain byte-count text below.
					long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0);
					if (totalBytes > 0) {
						episode.setStatusText(TimeFormatter.formatBytesOfTotal(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both values go through the same conversion before reaching the
						// int-valued ProgressBar.
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int total = TimeFormatter.toProgressUnits(totalBytes);
						if (episode.downloadProgress == null) episode.downloadProgress = ((ProgressBar) episode.findViewById(R.id.download_progress));
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(total);
							episode.downloadProgress.setProgress(progress);
							// The bar disappears once converted progress reaches the converted
							// total: 40 of 100 units stays visible, 100 of 100 hides it.
							episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					} else {
						// Without a total only the bytes received so far are shown, and the bar is
						// left untouched.
						episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					episode.updateMenuItems();
				}
			}
		} else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0) {
				if (fileName.equals(episode.getCurrentFile())) {
					episode.updateStatus(CacheStatus.CANCELLED);
					if (episode.downloadProgress == null) episode.downloadProgress = ((ProgressBar) episode.findViewById(R.id.download_progress));
					if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
					episode.updateMenuItems();
				}
			}
		} else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0) {
				if (fileName.equals(episode.getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						// Without a message the generic ERROR label replaces the status text.
						episode.updateStatus(CacheStatus.ERROR);
					}
					// The bar is hidden after an error just as after a cancel.
					if (episode.downloadProgress == null) episode.downloadProgress = ((ProgressBar) episode.findViewById(R.id.download_progress));
					if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
					episode.updateMenuItems();
				}
			}
		}
	}

}
